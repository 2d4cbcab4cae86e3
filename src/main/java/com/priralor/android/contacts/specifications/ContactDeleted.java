/*
 * Builds a deleted-flag selection that stores the boolean as 1 or 0, so false yields deleted=0 and
 * true yields deleted=1.
 */
package com.priralor.android.contacts.specifications;

import com.priralor.android.essentialpim.Specification;

public class ContactDeleted implements Specification {

    private final int deleted;

    public ContactDeleted(boolean deleted) {
        this.deleted = deleted ? 1 : 0;
    }

    @Override
    public String getSelection() {
        return "deleted" + "=" + String.valueOf(deleted);
    }
}
