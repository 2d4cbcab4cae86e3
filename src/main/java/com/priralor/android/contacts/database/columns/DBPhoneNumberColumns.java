/*
 * Column names for the phone-number table, including two default flags.
 */
package com.priralor.android.contacts.database.columns;

import android.provider.BaseColumns;

public class DBPhoneNumberColumns implements BaseColumns
{
    public static final String ID_CONTACT = "id_contact";
    public static final String ID_TYPE = "id_type";
    public static final String PHONE = "phone";

    /**
     * The constants say PRIMARY, but the stored columns are default_for_call and default_for_sms,
     * which match the flags in PhoneNumberJson.
     */
    public static final String IS_PRIMARY_FOR_CALL = "default_for_call";
    public static final String IS_PRIMARY_FOR_SMS = "default_for_sms";
}
