package com.priralor.android.contacts.models;

import com.priralor.android.essentialpim.EPIMBaseObject;

/**
 * Represent link object between contact and task or event
 *
 */
public class ContactRef extends EPIMBaseObject {
    /**
     * module is kept as a plain int, and setModule and the constructors accept any value, not only
     * these two.
     */
    public static final int CALENDAR_MODULE = 0;
    public static final int TODO_MODULE = 1;

    private long targetId;
    private long contactId;
    private int module;

    public ContactRef() {
        init(null, 0, 0, CALENDAR_MODULE);
    }

    public ContactRef(Long id, long targetId, long contactId, int module) {
        init(id, targetId, contactId, module);
    }

    public long getContactId() {
        return contactId;
    }

    public int getModule() {
        return module;
    }

    public long getTargetId() {
        return targetId;
    }

    protected void init(Long id, long targetId, long contactId, int module) {
        init(id);

        this.targetId = targetId;
        this.contactId = contactId;
        this.module = module;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public void setModule(int module) {
        this.module = module;
    }

    public void setTargetId(long targetId) {
        this.targetId = targetId;
    }
}
