package com.priralor.android.contacts.database;

import android.provider.BaseColumns;

/**
 * Column names of the contact additional field table. Each row belongs to one contact through
 * ID_CONTACT, and _ID comes from BaseColumns.
 */
public class DBAdditionalFieldsColumns implements BaseColumns {

	/**
	 * AdditionalField type for each AdditionalField
     * <p>Type: INTEGER</p>
	 */	
	public static final String ID_TYPE = "id_type";
	
	/**
	 * String value of field
     * <p>Type: TEXT</p>
	 */	
	public static final String VALUE = "value";
	
	/**
	 * String representation of AdditionalField type
     * <p>Type: TEXT</p>
	 */
	public static final String TYPE_NAME = "type_name";	
	
	/**
	 * id of contact which AdditionalField belongs to
     * <p>Type: INTEGER</p>
	 */	
	public static final String ID_CONTACT = "id_contact";
	
	/**
	 * Last AdditionalField change timestamp
     *<p>Type: INTEGER</p>
	 */
	public static final String LAST_CHANGED = "last_changed";
}
