package com.priralor.android.essentialpim.models;

import com.priralor.android.essentialpim.EPIMBaseObject;

/**
 * AttachmentRef links an attachment to the object it belongs to. It uses the attachment's local
 * id, the attachment's global id and the owning object's global id.
 */
public class AttachmentRef extends EPIMBaseObject {
    private long attachmentId;
    private long attachmentGlobalId;
    private long objectGlobalId;


    public AttachmentRef() {
        super();
        // The defaults are a null local id and 0 for all three ids.
        init(null, 0, 0, 0);
    }

    /**
     * The attachmentIdment parameter is the attachment's local id.
     */
    public AttachmentRef(Long localID, long attachmentIdment, long attachmentGlobalId, long objectGlobalId) {
        super();
        init(localID, attachmentIdment, attachmentGlobalId, objectGlobalId);
    }

    /**
     * In the constructors we will initialize all our variables.  Since this is a sub-class, we should call super();
     * to do the base constructor first.
     */
    protected void init(Long localID, long attachmentId, long attachmentGlobalId, long objectGlobalId) {
        init(localID);
        this.attachmentId = attachmentId;
        this.attachmentGlobalId = attachmentGlobalId;
        this.objectGlobalId = objectGlobalId;
    }

    /**
     * returns Attachment ID
     */
    public long getAttachmentId() {
        return attachmentId;
    }

    /**
     * returns global Attachment ID
     */
    public long getAttachmentGlobalId() {
        return attachmentGlobalId;
    }

    /**
     * returns object global ID
     *
     */
    public long getRefObjectGlobalId() {
        return objectGlobalId;
    }

    /**
     * Only the owning object's global id can change after construction.
     */
    public void setObjectGlobalId(long parentId) {
        this.objectGlobalId = parentId;
    }

    /**
     * Whether one of the refs already links the attachment with this local id.
     */
    public static boolean links(java.util.List<AttachmentRef> refs, Long attachmentId) {
        for (AttachmentRef ref : refs) {
            if (attachmentId != null && attachmentId.equals(ref.getAttachmentId()))
                return true;
        }
        return false;
    }

}
