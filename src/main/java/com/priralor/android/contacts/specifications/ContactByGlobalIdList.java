/*
 * Builds a global_id IN (...) selection from text placed unchanged inside the parentheses, so the
 * caller must pass a comma-separated list such as 1,2,3.
 */
package com.priralor.android.contacts.specifications;

import com.priralor.android.essentialpim.Specification;

public class ContactByGlobalIdList implements Specification {
    private final String globalIdList;

    public ContactByGlobalIdList(String globalIdList) {
        this.globalIdList = globalIdList;
    }

    @Override
    public String getSelection() {
        return "global_id" + " IN (" + globalIdList + ")";
    }
}
