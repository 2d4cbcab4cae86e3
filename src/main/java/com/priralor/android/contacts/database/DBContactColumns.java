package com.priralor.android.contacts.database;

import android.provider.BaseColumns;

/**
 * Column names of the contact table. THUMBNAIL maps to the "picture" blob column, while
 * PICTURE_URI holds a uri string, so queries must use the constants rather than guess names from
 * them.
 */
public class DBContactColumns implements BaseColumns {
	/**
	 * First name of contact
     * <P>Type: TEXT</P>
	 */
	public static final String FIRST_NAME = "first_name";
	/**
	 * Last name of contact
     * <P>Type: TEXT</P>
	 */
	public static final String LAST_NAME = "last_name";
	/**
	 * Middle name of contact
     * <P>Type: TEXT</P>
	 */
	public static final String MIDDLE_NAME = "middle_name";
	/**
	 * Company of contact
     * <P>Type: TEXT</P>
	 */
	public static final String COMPANY = "company";	
	/**
	 * Contact picture value
     * <P>Type: Blob (image bytes)</P>
	 */
	public static final String THUMBNAIL = "picture";
	/**
	 * Contact picture uri
     * <P>Type: TEXT</P>
	 */	
	public static final String PICTURE_URI = "picture_uri";
	/**
	 * Contact notes
     * <P>Type: TEXT</P>
	 */	
	public static final String NOTES = "notes";
	/**
	 * Google ID for contact
     * <P>Type: TEXT</P>
	 */	
	public static final String GOOGLE_ID = "google_id";
	
    /**
     * The last single contact change timestamp
     * <P>Type: INTEGER</P>
     */
    public static final String LAST_CHANGED = "last_changed";
    
    /**
     * is contact deleted?
     * <P>Type: INTEGER</P>
     */
    public static final String DELETED = "deleted";
}
