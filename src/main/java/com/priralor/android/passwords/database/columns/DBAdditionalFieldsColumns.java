/*
 * Column names for stored extra field values: the owning password id, a field type id, and the
 * value.
 */
package com.priralor.android.passwords.database.columns;

import com.priralor.android.essentialpim.EPIMBaseColumns;

public class DBAdditionalFieldsColumns implements EPIMBaseColumns {
    public static final String ID_PASSWORD = "id_password";
    public static final String ID_TYPE = "id_type";
    public static final String VALUE = "value";
}
