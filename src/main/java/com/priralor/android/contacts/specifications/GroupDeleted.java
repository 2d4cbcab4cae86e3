/*
 * Builds a deleted-flag selection that converts the boolean to 1 or 0, so GroupDeleted(true)
 * yields deleted=1 and false yields deleted=0.
 */
package com.priralor.android.contacts.specifications;

import com.priralor.android.essentialpim.Specification;

public class GroupDeleted implements Specification {

    private final int deleted;

    public GroupDeleted(boolean deleted) {
        this.deleted = deleted ? 1 : 0;
    }

    @Override
    public String getSelection() {
        return "deleted" + "=" + String.valueOf(deleted);
    }
}
