/*
 * Selects rows whose last_changed is strictly greater than the given value, so 1000 yields
 * last_changed>1000 and excludes a row at exactly 1000.
 */
package com.priralor.android.contacts.specifications;

import com.priralor.android.essentialpim.Specification;

public class GroupByLastChanged implements Specification{
    private final long lastChanged;

    public GroupByLastChanged(long changed) {
        this.lastChanged = changed;
    }

    @Override
    public String getSelection() {
        return "last_changed" + ">" + Long.toString(lastChanged);
    }
}
