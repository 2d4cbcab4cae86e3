/*
 * Returns the always-true selection 1 to include every category, or _id>1 to drop the row
 * CategoryNone selects.
 */
package com.priralor.android.essentialpim.specifications;

import com.priralor.android.essentialpim.Specification;

public final class CategoryWithNone implements Specification {
    private final boolean withNone;

    public CategoryWithNone(boolean withNone) {
        this.withNone = withNone;
    }

    @Override
    public String getSelection() {
        return (withNone) ? "1" : "_id>1";
    }
}
