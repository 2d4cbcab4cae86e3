/*
 * Builds a selection that pairs a fixed module value of 0 with the targetId column, so an id of 8
 * yields module=0 AND targetId=8.
 */
package com.priralor.android.contacts.specifications;

import com.priralor.android.essentialpim.Specification;

public class ContactRefByEventId implements Specification {

    private final long eventId;

    public ContactRefByEventId(long taskId) {
        this.eventId = taskId;
    }

    @Override
    public String getSelection() {
        return "module" + "=" + "0" +
                " AND " + "targetId" + "=" + Long.toString(eventId);
    }
}
