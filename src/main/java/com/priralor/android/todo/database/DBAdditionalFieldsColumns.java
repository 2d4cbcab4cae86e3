/*
 * Names the columns of the per-task additional-field rows: the owning task id, the field type id
 * and the value. The base columns come from EPIMBaseColumns.
 */
package com.priralor.android.todo.database;

import com.priralor.android.essentialpim.EPIMBaseColumns;

public class DBAdditionalFieldsColumns implements EPIMBaseColumns {

    public static final String ID_TODO = "id_todo";
    public static final String VALUE = "value";
    public static final String ID_TYPE = "id_type";
}
