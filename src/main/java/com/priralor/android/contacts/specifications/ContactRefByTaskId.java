/*
 * Builds a selection that pairs a fixed module value of 1 with the targetId column, so an id of 8
 * yields module=1 AND targetId=8.
 */
package com.priralor.android.contacts.specifications;

import com.priralor.android.essentialpim.Specification;

public class ContactRefByTaskId implements Specification {

    private final long taskId;

    public ContactRefByTaskId(long taskId) {
        this.taskId = taskId;
    }

    @Override
    public String getSelection() {
        return "module" + "=" + "1" +
                " AND " + "targetId" + "=" + Long.toString(taskId);
    }
}
