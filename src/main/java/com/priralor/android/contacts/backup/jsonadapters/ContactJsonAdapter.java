/*
 * Moshi adapters converting a contact's id, global id, names, company, notes, picture and nickname
 * to and from backup JSON.
 */
package com.priralor.android.contacts.backup.jsonadapters;

import com.priralor.android.contacts.backup.models.ContactJson;
import com.priralor.android.contacts.models.Contact;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class ContactJsonAdapter {
    @FromJson
    public Contact fromJson(ContactJson json) {
        // Constructor arguments with no JSON counterpart are filled with null, 0 or false.
        Contact contact = new Contact(json.id, json.globalId, json.firstName, json.lastName, json.middleName, json.company, null,
                json.pictureUri, json.notes, null, 0, false, 0, 0, null, json.nickName,
                null, null, null, false, null);
        return contact;
    }


    @ToJson
    public ContactJson toJson(Contact contact) {
        // Only these nine values are saved; everything else on the contact is left out of the
        // backup.
        return new ContactJson(contact.getId(), contact.getGlobalId(), contact.getFirstName(), contact.getLastName(),
                contact.getMiddleName(), contact.getCompany(),
                contact.getNotes(), contact.getFullSizePicturePath(),
                contact.getNickName());
    }
}
