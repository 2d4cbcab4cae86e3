/*
 * Builds a selection matching the id_contact column to one contact id written unquoted, so a
 * contact id of 5 yields id_contact=5.
 */
package com.priralor.android.contacts.specifications;

import com.priralor.android.essentialpim.Specification;

public final class FieldByContactId implements Specification {

    private final long contactId;

    public FieldByContactId(long contactId) {
        this.contactId = contactId;
    }

    @Override
    public String getSelection() {

        return "id_contact" +
                "=" +
                Long.toString(contactId);
    }
}
