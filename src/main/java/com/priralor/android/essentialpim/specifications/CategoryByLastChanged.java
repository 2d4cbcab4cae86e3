/*
 * Builds an SQL selection for categories changed strictly after the given value, e.g. 1000 gives
 * last_changed>1000, excluding rows equal to it.
 */
package com.priralor.android.essentialpim.specifications;

import com.priralor.android.essentialpim.Specification;

public class CategoryByLastChanged implements Specification {
    private final long lastChanged;

    public CategoryByLastChanged(long lastChanged) {
        this.lastChanged = lastChanged;
    }

    @Override
    public String getSelection() {
        return "last_changed>" + lastChanged;
    }
}
