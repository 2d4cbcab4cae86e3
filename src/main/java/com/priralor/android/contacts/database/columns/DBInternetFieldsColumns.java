/*
 * Column names for the internet-fields table: contact id, type id and value, plus the standard _ID
 * from BaseColumns.
 */
package com.priralor.android.contacts.database.columns;

import android.provider.BaseColumns;

public class DBInternetFieldsColumns implements BaseColumns
{
    public static final String ID_CONTACT = "id_contact";
    public static final String ID_TYPE = "id_type";
    public static final String VALUE = "value";
}
