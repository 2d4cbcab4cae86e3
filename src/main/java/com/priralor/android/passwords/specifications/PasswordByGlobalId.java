/*
 * Builds a selection clause that matches the row with the given global_id; for example, 7 gives
 * "global_id=7".
 */
package com.priralor.android.passwords.specifications;

import com.priralor.android.essentialpim.Specification;

public class PasswordByGlobalId implements Specification {
    private final long globalId;

    public PasswordByGlobalId(long globalId) {
        this.globalId = globalId;
    }

    @Override
    public String getSelection() {
        return "global_id=" + String.valueOf(globalId);
    }
}
