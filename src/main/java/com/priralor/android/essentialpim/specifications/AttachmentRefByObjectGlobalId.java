/*
 * Builds an SQL selection matching attachment references by the owning object's global id, e.g. 15
 * gives objectGlobalId=15.
 */
package com.priralor.android.essentialpim.specifications;

import com.priralor.android.essentialpim.Specification;

public final class AttachmentRefByObjectGlobalId implements Specification {
    private final long objectGlobalId;

    public AttachmentRefByObjectGlobalId(long objectGlobalId) {
        this.objectGlobalId = objectGlobalId;
    }

    @Override
    public String getSelection() {
        return "objectGlobalId=" + Long.toString(objectGlobalId);
    }
}
