/*
 * Public-field record of the attachment fields that Moshi writes to and reads from a backup.
 */
package com.priralor.android.essentialpim.backup.models;

public class AttachmentJson {
    public Long id;
    public Long globalId;
    public String fileName;
    public String filePath;


    public AttachmentJson(Long id, Long globalId, String fileName, String filePath) {
        this.id = id;
        this.globalId = globalId;
        this.fileName = fileName;
        this.filePath = filePath;
    }
}
