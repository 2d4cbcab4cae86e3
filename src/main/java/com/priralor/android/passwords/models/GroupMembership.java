/*
 * Plain mapped row linking one password entry to one group by their ids.
 */
package com.priralor.android.passwords.models;

import nl.qbusict.cupboard.annotation.Column;

public class GroupMembership {

    @Column("_id")
    public Long id;

    @Column("id_password")
    public long passwordId;

    @Column("id_group")
    public long groupId;

    public GroupMembership() {
    }

    /**
     * Takes the group id first, the reverse of the field order.
     */
    public GroupMembership(long groupId, long passwordId) {
        this.groupId = groupId;
        this.passwordId = passwordId;
    }

}
