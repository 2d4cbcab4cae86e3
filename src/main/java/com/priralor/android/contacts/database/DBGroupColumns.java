package com.priralor.android.contacts.database;

import android.provider.BaseColumns;

/**
 * Column names of the contact group table. As in the contact table, THUMBNAIL maps to the
 * "picture" blob column. ID_PARENT holds the id of the parent group.
 */
public class DBGroupColumns implements BaseColumns {
	/**
	 * Group Name
     * <P>Type: TEXT</P>
	 */		
	public static final String NAME = "name";
	
	/**
	 * Group Picture 
     * <P>Type: Blob (image bytes)</P>
	 */		
	public static final String THUMBNAIL = "picture";
	
	/**
	 * Group Notes
     * <P>Type: TEXT</P>
	 */	
	public static final String NOTES = "notes";
	
	/**
	 * Is group expanded?
     * <P>Type: INTEGER</P>
	 */	
	public static final String EXPANDED = "expanded";
	
	/**
	 * Parental group ID
     * <P>Type: INTEGER</P>
	 */	
	public static final String ID_PARENT = "id_parent";
	
	/**
	 * Google ID for group
     * <P>Type: TEXT</P>
	 */	
	public static final String GOOGLE_ID = "google_id";
	
	/**
	 * Group picture uri
     * <P>Type: TEXT</P>
	 */
	public static final String PICTURE_URI = "picture_uri";	
	
	/**
     * The last single group change timestamp
     * <P>Type: INTEGER</P>
     */
    public static final String LAST_CHANGED = "last_changed";
    
    /**
     * is group deleted?
     * <P>Type: INTEGER</P>
     */
    public static final String DELETED = "deleted";

	/**
	 * Column names of the table that links groups and contacts by id. Membership holds only
	 * constants, and it also inherits _ID.
	 */
	public class Membership implements BaseColumns {
		/**
		 * ID of group, which contact belong to
	     * <P>Type: INTEGER</P>
		 */
		public static final String ID_GROUP = "id_group";
		
		/**
		 * ID of contact, which belongs to group
	     * <P>Type: INTEGER</P>
		 */
		public static final String ID_CONTACT = "id_contact";
	}
}
