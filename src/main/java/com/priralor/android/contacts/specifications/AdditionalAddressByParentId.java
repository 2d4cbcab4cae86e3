/*
 * Builds a SQL WHERE fragment matching rows whose id_address column equals the given parent id;
 * for example, 42 yields id_address=42.
 */
package com.priralor.android.contacts.specifications;

import com.priralor.android.essentialpim.Specification;

public class AdditionalAddressByParentId implements Specification {
    private final long parentId;

    public AdditionalAddressByParentId(long parentId) {
        this.parentId = parentId;
    }

    @Override
    public String getSelection() {
        return "id_address" + "=" + String.valueOf(parentId);
    }
}
