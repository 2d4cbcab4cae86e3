/*
 * Builds an _id IN (...) selection with the given text placed unchanged between the parentheses,
 * so 4,9 yields _id IN (4,9).
 */
package com.priralor.android.contacts.specifications;

import com.priralor.android.essentialpim.Specification;

public class ContactByIdList implements Specification {
    private final String idList;

    public ContactByIdList(String idList) {
        this.idList = idList;
    }

    @Override
    public String getSelection() {
        return "_id" + " IN (" + idList + ")";
    }
}
