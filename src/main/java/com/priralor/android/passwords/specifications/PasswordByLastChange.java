/*
 * Builds a selection clause that matches rows updated at or before the given value; for example,
 * 1000 gives "updated<=1000".
 */
package com.priralor.android.passwords.specifications;

import com.priralor.android.essentialpim.Specification;

public class PasswordByLastChange implements Specification {
    private final long lastChanged;

    public PasswordByLastChange(long lastChanged) {
        this.lastChanged = lastChanged;
    }

    @Override
    public String getSelection() {
        return "updated<=" + String.valueOf(lastChanged);
    }
}
