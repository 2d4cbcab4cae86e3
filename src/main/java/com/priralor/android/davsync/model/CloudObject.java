package com.priralor.android.davsync.model;

/**
 * A local object that the cloud sync keeps as one file on the WebDAV server: its file name (and
 * the MD5 of it), the server's ETag, and whether the server holds it.
 */
public interface CloudObject {
    /**
     * Gives the object its cloud file name and UID if it has none yet.
     */
    void assignNameAndUID();

    String getCloudFileName();

    String getCloudFileNameMd5();

    String getETag();

    void setETag(String eTag);

    boolean isRemotelyPresent();

    /**
     * Marks the object as present on the server.
     */
    void setRemotelyPresent();
}
