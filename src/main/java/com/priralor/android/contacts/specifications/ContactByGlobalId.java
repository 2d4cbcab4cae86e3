/*
 * Builds a selection matching the global_id column to one numeric value written unquoted, so 123
 * yields global_id=123.
 */
package com.priralor.android.contacts.specifications;

import com.priralor.android.essentialpim.Specification;

public class ContactByGlobalId implements Specification{
    private final long globalId;

    public ContactByGlobalId(long globalId) {
        this.globalId = globalId;
    }

    @Override
    public String getSelection() {
        return "global_id" + "=" + String.valueOf(globalId);
    }
}
