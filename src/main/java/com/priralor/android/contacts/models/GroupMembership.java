package com.priralor.android.contacts.models;

import nl.qbusict.cupboard.annotation.Column;

/**
 * treated as internal junction (link) table for the group membership in groups
 */
public class GroupMembership {
    @Column("_id")
    public Long id;
    @Column("id_group")
    public long groupId;
    @Column("id_contact")
    public long contactId;

    /**
     * Empty constructor; fields are assigned after creation, as the Column mappings allow.
     */
    public GroupMembership() {
    }

    /**
     * Leaves id null and sets only the group and contact links.
     */
    public GroupMembership(long groupId, long contactId) {
        this.groupId = groupId;
        this.contactId = contactId;
    }
}
