/*
 * Column names shared by synced tables: a global id and cloud-sync fields added to BaseColumns'
 * _ID.
 */
package com.priralor.android.essentialpim;

import android.provider.BaseColumns;

public interface EPIMBaseColumns extends BaseColumns {
    String GLOBAL_ID = "global_id";
    String CLOUD_EXIST = "cloud_exist";
    String CLOUD_FILENAME = "cloud_filename";
	String CLOUD_FILENAME_MD5 = "cloud_filename_md5";
	String CLOUD_OBJECT_TYPE = "cloud_object_type";
	String CLOUD_ETAG = "cloud_etag";
    String CLOUD_UID = "cloud_uid";
}
