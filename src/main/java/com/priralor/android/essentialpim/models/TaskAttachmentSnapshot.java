/*
 * Attachment subtype that only forwards: each constructor passes its arguments to the Attachment
 * constructor of the same shape, which supplies the defaults and checks.
 */
package com.priralor.android.essentialpim.models;

public class TaskAttachmentSnapshot extends Attachment {
    public TaskAttachmentSnapshot() {
        super();
    }
    
    public TaskAttachmentSnapshot(Long localId, Long globalId) {
        super(localId, globalId);
    }

    public TaskAttachmentSnapshot(Long localId, Long globalId, String fileName, String filePath, long lastChanged, String attachmentId) {
        super(localId, globalId, fileName, filePath, lastChanged, attachmentId);
    }

    /**
     * Sole form carrying cloud name, ETag, UID and presence flag; the rest leave them null and
     * false.
     */
    public TaskAttachmentSnapshot(Long localId, Long globalId, String fileName, String filePath, long lastChanged, String attachmentId,
                                   String carddavFileName, String eTag, String uid, boolean remotelyPresent) {
        super(localId, globalId, fileName, filePath, lastChanged, attachmentId, carddavFileName, eTag, uid, remotelyPresent);
    }
}
