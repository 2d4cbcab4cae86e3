/*
 * Selects only the row whose _id is 1, the row that CategoryWithNone(false) leaves out.
 */
package com.priralor.android.essentialpim.specifications;

import com.priralor.android.essentialpim.Specification;

/**
 * The "None" category
 */
public final class CategoryNone implements Specification {
    @Override
    public String getSelection() {
        return "_id=1";
    }
}
