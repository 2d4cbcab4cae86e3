/*
 * Column names for the field-type table, mirroring TypeJson's name, content type, parent id and
 * parent section.
 */
package com.priralor.android.contacts.database.columns;

import com.priralor.android.essentialpim.EPIMBaseColumns;

public class DBTypeColumns implements EPIMBaseColumns
{
    public static final String TYPE_NAME = "type_name";

    public static final String CONTENT_TYPE = "content_type";

    /**
     * The hidden column has no matching field in TypeJson.
     */
    public static final String HIDDEN = "hidden";

    public static final String PARENT_ID = "parent_id";

    public static final String PARENT_SECTION = "parent_section";
    
    public static final String LAST_CHANGED = "last_changed";
}
