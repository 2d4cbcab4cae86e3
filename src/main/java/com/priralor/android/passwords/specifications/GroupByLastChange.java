/*
 * Builds a selection clause that matches rows updated at or before the given value; for example,
 * 1000 gives "updated<=1000".
 */
package com.priralor.android.passwords.specifications;

import com.priralor.android.essentialpim.Specification;

public class GroupByLastChange implements Specification {
    private final long lastChanged;

    public GroupByLastChange(long lastChanged) {
        this.lastChanged = lastChanged;
    }

    @Override
    public String getSelection() {
        return "updated<=" + String.valueOf(lastChanged);
    }
}
