/*
 * Column names for the additional-fields table: contact id, address id, type id and value.
 * BaseColumns adds the standard _ID column.
 */
package com.priralor.android.contacts.database.columns;

import android.provider.BaseColumns;

public class DBAdditionalFieldsColumns implements BaseColumns
{
    public static final String ID_CONTACT = "id_contact";
    public static final String ID_ADDRESS = "id_address";
    public static final String ID_TYPE = "id_type";
    public static final String VALUE = "value";
}
