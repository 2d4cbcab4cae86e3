/*
 * Column names for the group table and, through the nested class, for the table linking passwords
 * to groups; the repositories build their SQL from these constants.
 */
package com.priralor.android.passwords.database.columns;

import android.provider.BaseColumns;

public class DBGroupColumns implements BaseColumns {
    public static final String ID_PARENT = "id_parent";
    public static final String NAME = "name";
    public static final String POSITION = "position";
    public static final String EXPANDED = "expanded";
    public static final String GLOBAL_ID = "global_id";
    /**
     * Set to the current time in milliseconds by the expanded, position and membership updates.
     */
    public static final String LAST_CHANGED = "updated";

    /**
     * Each row pairs one password id with one group id, so a password can be listed under several
     * groups and a group can hold several passwords.
     */
    public class Membership implements BaseColumns {
        public static final String ID_PASSWORD = "id_password";
        public static final String ID_GROUP = "id_group";
    }
}
