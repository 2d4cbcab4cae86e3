/*
 * Builds a selection matching a group's global_id to one numeric value, so 123 yields
 * global_id=123, the same text ContactByGlobalId produces.
 */
package com.priralor.android.contacts.specifications;

import com.priralor.android.essentialpim.Specification;

public class GroupByGlobalId implements Specification{
    private final long globalId;

    public GroupByGlobalId(long globalId) {
        this.globalId = globalId;
    }

    @Override
    public String getSelection() {
        return "global_id" + "=" + String.valueOf(globalId);
    }
}
