package com.priralor.android.calendar.database;

import android.provider.BaseColumns;

/**
 * Column names of the calendar category table
 */
public class DBCategoryColumns implements BaseColumns {

	/**
	 * The category text
	 * <P>Type: TEXT</P>
	 */
    public static final String TEXT = "text";
    
    /**
     * The category color in hex string
     * <P>Type: TEXT</P>
     */
    public static final String COLOR = "color";
    
    /**
     * Google id for category
     * <P>Type: TEXT</P>
     */
    public static final String GOOGLE_ID = "google_id";
    
    /**
     * is category deleted?
     * <P>Type: INTEGER</P>
     */
    public static final String DELETED = "deleted";
    
    /**
     * is category read only?
     * <P>Type: INTEGER</P>
     */
    public static final String READ_ONLY = "read_only";
    
    /**
     * is task from category visible?
     * <P>Type: INTEGER</P>
     */
    public static final String SHOW_TASK = "show_task";
    
    /**
     * The last single calendar category change timestamp
     * <P>Type: INTEGER</P>
     */
    public static final String LAST_CHANGED = "last_changed";
	
}
