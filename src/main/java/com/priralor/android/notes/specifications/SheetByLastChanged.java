/*
 * Selects rows updated strictly after the given value: lastChanged 1000 gives updated>1000, so a
 * row updated at exactly 1000 is excluded.
 */
package com.priralor.android.notes.specifications;

import com.priralor.android.essentialpim.Specification;

public class SheetByLastChanged implements Specification {

    private final long lastChanged;

    public SheetByLastChanged(long lastChanged) {
        this.lastChanged = lastChanged;
    }

    @Override
    public String getSelection() {
        return "updated>" + Long.toString(lastChanged);
    }
}
