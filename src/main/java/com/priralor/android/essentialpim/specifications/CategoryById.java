/*
 * Builds an SQL selection matching a category by numeric global_id, appended unquoted, e.g. 7
 * gives global_id=7.
 */
package com.priralor.android.essentialpim.specifications;

import androidx.annotation.NonNull;

import com.priralor.android.essentialpim.Specification;

public final class CategoryById implements Specification {
    private final long globalId;

    public CategoryById(@NonNull long globalId) {
        this.globalId = globalId;
    }

    @Override
    public String getSelection() {
        return "global_id=" + globalId;
    }
}
