/*
 * Builds an SQL selection on the deleted column, storing the flag as 1 or 0, so true gives
 * deleted=1 and false gives deleted=0.
 */
package com.priralor.android.essentialpim.specifications;

import com.priralor.android.essentialpim.Specification;

/**
 * Categories marked as being deleted
 */
public final class CategoryDeleted implements Specification {
    private final int deleted;

    public CategoryDeleted(boolean deleted) {
        this.deleted = (deleted) ? 1 : 0;
    }

    @Override
    public String getSelection() {
        return "deleted=" + String.valueOf(deleted);
    }
}
