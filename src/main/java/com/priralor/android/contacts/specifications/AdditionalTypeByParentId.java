/*
 * Builds a SQL WHERE fragment matching rows whose parent_id column equals the given id, for
 * example parent_id=7 for an id of 7.
 */
package com.priralor.android.contacts.specifications;

import com.priralor.android.essentialpim.Specification;

public class AdditionalTypeByParentId implements Specification {
    private final long parentId;

    public AdditionalTypeByParentId(long id) {
        parentId = id;
    }

    @Override
    public String getSelection() {
        return "parent_id" + "=" + String.valueOf(parentId);
    }
}
