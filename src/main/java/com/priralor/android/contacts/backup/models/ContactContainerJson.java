/*
 * Bundles one contact with all of its related rows (phone numbers, internet fields, addresses,
 * additional fields, group ids, tags and attachments) into a single object, so a whole contact
 * moves as one unit.
 */
package com.priralor.android.contacts.backup.models;

import com.priralor.android.essentialpim.backup.models.AttachmentJson;

import java.util.List;

public class ContactContainerJson {
    public ContactJson contact;
    public List<PhoneNumberJson> phoneNumbers;
    public List<InternetFieldJson> internetFields;
    public List<AddressJson> addresses;
    public List<AdditionalFieldJson> additionalFields;
    /**
     * Groups are referenced only by their Long ids here, not as full group objects.
     */
    public List<Long> groupsID;
    public List<String> tags;
    public List<AttachmentJson> attachments;

    public ContactContainerJson(ContactJson contact, List<PhoneNumberJson> phoneNumbers,
                                List<InternetFieldJson> internetFields, List<AddressJson> addresses, List<AdditionalFieldJson> additionalFields,
                                List<Long> groupsID, List<String> tags, List<AttachmentJson> attachments)
    {
        // Each argument is stored as given, with no null checks and no copying, so a null list
        // stays null and the caller's list objects are shared.
        this.contact = contact;
        this.phoneNumbers = phoneNumbers;
        this.internetFields = internetFields;
        this.addresses = addresses;
        this.additionalFields = additionalFields;
        this.groupsID = groupsID;
        this.tags = tags;
        this.attachments = attachments;
    }
}
