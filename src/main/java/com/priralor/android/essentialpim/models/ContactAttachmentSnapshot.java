/*
 * Attachment subtype with no fields or behaviour of its own; each constructor passes its arguments
 * unchanged to the matching Attachment constructor, so defaults and checks come from there.
 */
package com.priralor.android.essentialpim.models;

public class ContactAttachmentSnapshot extends Attachment {
    public ContactAttachmentSnapshot() {
        super();
    }

    public ContactAttachmentSnapshot(Long localId, Long globalId) {
        super(localId, globalId);
    }

    public ContactAttachmentSnapshot(Long localId, Long globalId, String fileName, String filePath, long lastChanged, String attachmentId) {
        super(localId, globalId, fileName, filePath, lastChanged, attachmentId);
    }

    /**
     * Only this form sets cloud name, ETag, UID and presence flag; the shorter ones leave them
     * null and false.
     */
    public ContactAttachmentSnapshot(Long localId, Long globalId, String fileName, String filePath, long lastChanged, String attachmentId,
                                     String carddavFileName, String eTag, String uid, boolean remotelyPresent) {
        super(localId, globalId, fileName, filePath, lastChanged, attachmentId, carddavFileName, eTag, uid, remotelyPresent);
    }
}
