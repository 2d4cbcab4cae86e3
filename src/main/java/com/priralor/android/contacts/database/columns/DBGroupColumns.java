/*
 * Column names for the groups table. The nested Membership class holds the join columns that pair
 * a group id with a contact id.
 */
package com.priralor.android.contacts.database.columns;

import android.provider.BaseColumns;

import com.priralor.android.essentialpim.EPIMBaseColumns;

public class DBGroupColumns implements EPIMBaseColumns
{
    public static final String NAME = "name";

    public static final String SYSTEM = "system";

    public static final String NOTES = "notes";

    public static final String ID_PARENT = "id_parent";
    
    public static final String DELETED = "deleted";
    
    public static final String SYSTEM_ID = "system_id";

    public static final String EXPANDED = "expanded";

    public static final String POSITION = "position";

    public static final String GOOGLE_ID = "google_id";
    
    public static final String LAST_CHANGED = "last_changed";

    /**
     * Membership holds only compile-time constants, so code reads them as
     * DBGroupColumns.Membership.ID_GROUP without any instance, even though the class is not
     * static.
     */
    public class Membership implements BaseColumns
    {
        public static final String ID_GROUP = "id_group";

        public static final String ID_CONTACT = "id_contact";
    }
}
