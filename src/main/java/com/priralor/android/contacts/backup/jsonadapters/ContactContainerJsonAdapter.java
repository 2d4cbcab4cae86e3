/*
 * Moshi adapters converting a whole contact to and from one backup JSON record. The record covers
 * the contact's phone numbers, internet fields, addresses, additional fields, group ids, tags and
 * attachments. Each list is converted element by element through its own adapter, created only
 * when the list is non-empty, and the core contact goes through ContactJsonAdapter. Tags travel as
 * plain strings. fromJson builds the container first and sets tags and attachments afterwards,
 * because the constructor takes neither.
 */
package com.priralor.android.contacts.backup.jsonadapters;

import com.priralor.android.contacts.backup.models.AdditionalFieldJson;
import com.priralor.android.contacts.backup.models.AddressJson;
import com.priralor.android.contacts.backup.models.ContactContainerJson;
import com.priralor.android.contacts.backup.models.InternetFieldJson;
import com.priralor.android.contacts.backup.models.PhoneNumberJson;
import com.priralor.android.contacts.models.AdditionalField;
import com.priralor.android.contacts.models.Address;
import com.priralor.android.contacts.models.ContactContainer;
import com.priralor.android.contacts.models.InternetField;
import com.priralor.android.contacts.models.PhoneNumber;
import com.priralor.android.essentialpim.backup.jsonadapters.AttachmentJsonAdapter;
import com.priralor.android.essentialpim.backup.models.AttachmentJson;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.Tag;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.util.ArrayList;
import java.util.List;

/**
 * Json Adapter to and from ContactContainer Java-object (ContactContainerJson - JSON-object).
 */

public class ContactContainerJsonAdapter {
    @FromJson
    ContactContainer fromJson(ContactContainerJson json) {
        // Tags and attachments are null-checked on read, so a backup without them still loads, and
        // both come back as empty lists.
        ArrayList<Tag> tagList = new ArrayList<>();
        List<String> oldTags = json.tags;
        if (oldTags != null) {
            for (String stringTag : oldTags) {
                // Only the tag text is restored; the remaining constructor arguments are null,
                // null and 0.
                tagList.add(new Tag(null, null, stringTag, 0));
            }
        }

        ArrayList<PhoneNumber> phoneNumberList = new ArrayList<>();
        // The phoneNumbers, internetFields, addresses and additionalFields lists are read without
        // null checks, so a backup lacking any of them throws NullPointerException here or in the
        // blocks below.
        if (json.phoneNumbers.size() > 0) {
            // The size check only avoids creating an adapter for an empty list. The result is an
            // empty list either way, and the same holds for the three lists that follow.
            PhoneNumberJsonAdapter phoneNumberJsonAdapter = new PhoneNumberJsonAdapter();
            for (PhoneNumberJson phoneNumberJson : json.phoneNumbers) {
                phoneNumberList.add(phoneNumberJsonAdapter.fromJson(phoneNumberJson));
            }
        }

        ArrayList<InternetField> internetFieldList = new ArrayList<>();
        if (json.internetFields.size() > 0) {
            InternetFieldJsonAdapter internetFieldJsonAdapter = new InternetFieldJsonAdapter();
            for (InternetFieldJson internetFieldJson : json.internetFields) {
                internetFieldList.add(internetFieldJsonAdapter.fromJson(internetFieldJson));
            }
        }

        ArrayList<Address> addressList = new ArrayList<>();
        if (json.addresses.size() > 0) {
            AddressJsonAdapter addressJsonAdapter = new AddressJsonAdapter();
            for (AddressJson addressJson : json.addresses) {
                // Each address brings its nested additional address fields through
                // AddressJsonAdapter.
                addressList.add(addressJsonAdapter.fromJson(addressJson));
            }
        }

        ArrayList<AdditionalField> additionalFieldList = new ArrayList<>();
        if (json.additionalFields.size() > 0) {
            AdditionalFieldJsonAdapter additionalFieldJsonAdapter = new AdditionalFieldJsonAdapter();
            for (AdditionalFieldJson additionalFieldJson : json.additionalFields) {
                additionalFieldList.add(additionalFieldJsonAdapter.fromJson(additionalFieldJson));
            }
        }

        ArrayList<Attachment> attachmentList = new ArrayList<>();
        List<AttachmentJson> oldAttachments = json.attachments;
        if (oldAttachments != null && oldAttachments.size() > 0) {
            AttachmentJsonAdapter attachmentJsonAdapter = new AttachmentJsonAdapter();
            // The loop iterates json.attachments, the same list that was just checked through
            // oldAttachments.
            for (AttachmentJson attachmentJson : json.attachments) {
                attachmentList.add(attachmentJsonAdapter.fromJson(attachmentJson));
            }
        }

        // The core contact is converted first and passed along with the four converted lists.
        // json.groupsID is handed to the constructor directly.
        ContactContainer contactContainer = new ContactContainer(new ContactJsonAdapter()
                .fromJson(json.contact),
                phoneNumberList, internetFieldList, addressList, additionalFieldList, json.groupsID);
        // Tags and attachments are set only after construction, since the constructor has no
        // parameters for them.
        contactContainer.setTagList(tagList);
        contactContainer.setAttachment(attachmentList);
        return contactContainer;
    }

    @ToJson
    ContactContainerJson toJson(ContactContainer contactContainer) {
        // A null tag list writes an empty list rather than null, so reading that backup back
        // restores no tags.
        List<String> tagList = new ArrayList<>();
        if (contactContainer.getTagList() != null) {
            for (Tag tag : contactContainer.getTagList()) {
                // Only each tag's value is written. This matches fromJson, which rebuilds a tag
                // from its text alone.
                tagList.add(tag.getValue());
            }
        }

        List<PhoneNumberJson> phoneNumberJsonList = new ArrayList<>();
        // Unlike the tag list, the phone, internet, address, additional-field and attachment lists
        // are accessed without null checks, so the container must hold each of them, even if
        // empty.
        if (contactContainer.phoneNumbers.size() > 0) {
            PhoneNumberJsonAdapter phoneNumberJsonAdapter = new PhoneNumberJsonAdapter();
            for (PhoneNumber phoneNumber : contactContainer.phoneNumbers) {
                phoneNumberJsonList.add(phoneNumberJsonAdapter.toJson(phoneNumber));
            }
        }

        List<InternetFieldJson> internetFieldJsonList = new ArrayList<>();
        if (contactContainer.internetFields.size() > 0) {
            InternetFieldJsonAdapter internetFieldJsonAdapter = new InternetFieldJsonAdapter();
            for (InternetField internetField : contactContainer.internetFields) {
                internetFieldJsonList.add(internetFieldJsonAdapter.toJson(internetField));
            }
        }

        List<AddressJson> addressJsonList = new ArrayList<>();
        if (contactContainer.addresses.size() > 0) {
            AddressJsonAdapter addressJsonAdapter = new AddressJsonAdapter();
            for (Address address : contactContainer.addresses) {
                addressJsonList.add(addressJsonAdapter.toJson(address));
            }
        }

        List<AdditionalFieldJson> additionalFieldJsonList = new ArrayList<>();
        if (contactContainer.additionalFields.size() > 0) {
            AdditionalFieldJsonAdapter additionalFieldJsonAdapter = new AdditionalFieldJsonAdapter();
            for (AdditionalField additionalField : contactContainer.additionalFields) {
                additionalFieldJsonList.add(additionalFieldJsonAdapter.toJson(additionalField));
            }
        }

        List<AttachmentJson> attachmentJsonList = new ArrayList<>();
        // Attachments are written with the same adapter fromJson uses, so they round-trip through
        // AttachmentJsonAdapter both ways.
        if (contactContainer.attachments.size() > 0) {
            AttachmentJsonAdapter attachmentJsonAdapter = new AttachmentJsonAdapter();
            for (Attachment attachment : contactContainer.attachments) {
                attachmentJsonList.add(attachmentJsonAdapter.toJson(attachment));
            }
        }

        // The record nests the converted contact, the five converted lists, the group ids as held,
        // and the tag strings.
        return new ContactContainerJson(new ContactJsonAdapter().toJson(contactContainer.contact),
                phoneNumberJsonList, internetFieldJsonList, addressJsonList, additionalFieldJsonList,
                contactContainer.groupsID, tagList, attachmentJsonList);
    }
}
