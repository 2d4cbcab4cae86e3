/*
 * Builds an SQL selection matching an object by global_id; the int constructor widens its argument
 * to long, so both overloads give the same text, e.g. global_id=12.
 */
package com.priralor.android.essentialpim.specifications;

import androidx.annotation.NonNull;

import com.priralor.android.essentialpim.Specification;

public final class EPIMObjectByGlobalId implements Specification {
    private final long globalId;

    public EPIMObjectByGlobalId(@NonNull int globalId) {
        this.globalId = globalId;
    }

    public EPIMObjectByGlobalId(@NonNull long globalId) {
        this.globalId = globalId;
    }

    @Override
    public String getSelection() {
        return "global_id=" + globalId;
    }
}
