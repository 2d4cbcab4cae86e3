package com.priralor.android.contacts.database;

import android.provider.BaseColumns;

/**
 * Column names of the phone number table. IS_PRIMARY_FOR_CALL and IS_PRIMARY_FOR_SMS map to
 * "default_for_call" and "default_for_sms", so queries must use the constants, not names built
 * from them.
 */
public class DBPhoneNumberColumns implements BaseColumns {
	
	/**
	 * Phone number itself
     * <P>Type: TEXT</P>
	 */
	public static final String PHONE = "phone";	
	
	/**
	 * Phone type ID
     * <P>Type:INTEGER</P>
	 */
	public static final String ID_TYPE = "id_type";
	
	/**
	 * Phone type string representation
     * <P>Type:TEXT</P>
	 */
	public static final String TYPE_NAME = "type_name";	
	
	/**
	 * ID of contact which belongs to phone number
     * <P>Type:INTEGER</P>
	 */
	public static final String ID_CONTACT = "id_contact";
	
	/**
	 * flag related to using phone number to make call
     * <P>Type:INTEGER</P>
	 */
	public static final String IS_PRIMARY_FOR_CALL = "default_for_call";
	
	/**
	 * flag related to using phone number to send sms
     * <P>Type:INTEGER</P>
	 */
	public static final String IS_PRIMARY_FOR_SMS = "default_for_sms";

	/**
	 * Last phoneNumber change timestamp
     * <P>Type: INTEGER</P>
	 */
	public static final String LAST_CHANGED = "last_changed";
}
