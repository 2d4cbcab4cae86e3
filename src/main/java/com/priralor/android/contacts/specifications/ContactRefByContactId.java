/*
 * Builds a selection matching the contactId column against one id written as decimal text, so an
 * id of 15 yields contactId=15.
 */
package com.priralor.android.contacts.specifications;

import com.priralor.android.essentialpim.Specification;

public class ContactRefByContactId implements Specification {

    private final long contactId;

    public ContactRefByContactId(long contactId) {
        this.contactId = contactId;
    }

    @Override
    public String getSelection() {
        return "contactId" + "=" + Long.toString(contactId);
    }
}
