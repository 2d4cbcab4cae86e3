/*
 * Column-name constants for the contacts table. It also inherits whatever constants
 * EPIMBaseColumns declares.
 */
package com.priralor.android.contacts.database.columns;

import com.priralor.android.essentialpim.EPIMBaseColumns;

public class DBContactColumns implements EPIMBaseColumns
{
    public static final String LAST_NAME = "last_name";

    public static final String FIRST_NAME = "first_name";

    public static final String MIDDLE_NAME = "middle_name";

    public static final String NICK_NAME = "nick_name";

    /**
     * PHONE and EMAIL are columns on the contact row itself, apart from the separate phone-number
     * and internet-field tables.
     */
    public static final String PHONE = "phone";

    public static final String EMAIL = "email";

    public static final String COMPANY = "company";

    public static final String EVENT_IDS = "event_ids";

    public static final String NOTES = "notes";

    public static final String PICTURE_URI = "picture_uri";
    
    /**
     * The constant is THUMBNAIL, but the stored column is named picture, while the picture URI has
     * its own picture_uri column.
     */
    public static final String THUMBNAIL = "picture";

    public static final String DELETED = "deleted";
    
    /**
     * EVENT_ID and EVENT_ID2 are two single-valued columns, distinct from the plural event_ids
     * column above.
     */
    public static final String EVENT_ID = "event_id";
    
    public static final String EVENT_ID2 = "event_id2";

	public static final String GOOGLE_ID = "google_id";

	public static final String RAW_CONTACT_ID = "raw_contact_id";
	
	public static final String LAST_CHANGED = "last_changed";
}
