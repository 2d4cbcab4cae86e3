/*
 * Bundles one contact with its phone numbers, internet fields, addresses, additional fields, group
 * ids, groups, attachments and tags so they can be passed, cloned and parcelled as one unit.
 * Identity and cloud-sync state belong to the wrapped contact: getId, setId, getUid and the eTag
 * and file-name accessors delegate to it, and equals compares only the contacts. The regular
 * constructors go through init, which replaces null lists with empty ones. The Parcel constructor
 * skips init and fills only what writeToParcel wrote, in the same order. Adding an additional
 * field first drops any non-empty field of the same type.
 */
package com.priralor.android.contacts.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.priralor.android.davsync.model.CloudObject;
import com.priralor.android.essentialpim.EPIMBaseObject;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This object containe one contact and all related datas(all related addresses, numbers and descriptions)
 *
 */
public class ContactContainer extends EPIMBaseObject implements Parcelable, Cloneable, CloudObject {

    /**
     * Changes only the wrapped contact's id; the id field inherited from the base class is set
     * once in init from the contact, and getId reads the contact rather than that field.
     */
    @Override
    public void setId(Long id) {
        contact.setId(id);
    }

    /**
     * Rebuilds through the Parcel constructor, which must read in the order writeToParcel writes.
     */
    public static final Parcelable.Creator<ContactContainer> CREATOR = new Parcelable.Creator<ContactContainer>() {

        @Override
        public ContactContainer createFromParcel(Parcel in) {
            return new ContactContainer(in);
        }

        @Override
        public ContactContainer[] newArray(int size) {
            return new ContactContainer[size];
        }
    };

    /**
     * Not set by any constructor, not cloned and not parcelled; it stays null until setTagList is
     * called.
     */
    private List<Tag> tagList;
    public Contact contact;
    public List<PhoneNumber> phoneNumbers;
    public List<InternetField> internetFields;
    public List<AdditionalField> additionalFields;
    public List<Address> addresses;

    /**
     * groups and attachments are reset to empty lists by init and are not parcelled; groupsID
     * holds ids only and is what clone and writeToParcel carry.
     */
    public List<Group> groups;
    public List<Long> groupsID;
    public List<Attachment> attachments;

    public ContactContainer() {
        init(null, null, null, null, null, null);
    }

    public ContactContainer(Contact contact, List<PhoneNumber> phoneNumbers, List<InternetField> internetFields,
                            List<Address> addresses, List<AdditionalField> additionalFields, List<Long> groupsID) {
        init(contact, phoneNumbers, internetFields, addresses, additionalFields, groupsID);
    }

    public ContactContainer(Contact contact) {
        init(contact, null, null, null, null, null);
    }

    /**
     * Does not call init: a list whose array was written as null stays null, and groups,
     * attachments and tagList are left null. Each Parcelable[] is copied with Arrays.copyOf into a
     * typed array, then wrapped in a new ArrayList because Arrays.asList alone gives a fixed-size
     * list that add would reject.
     */
    public ContactContainer(Parcel source) {

        contact = source.readParcelable(Contact.class.getClassLoader());

        Parcelable[] phones = source.readParcelableArray(PhoneNumber.class.getClassLoader());
        if (phones != null) {
            phoneNumbers = new ArrayList<PhoneNumber>(Arrays.asList(Arrays.copyOf(phones, phones.length, PhoneNumber[].class)));
        }

        Parcelable[] internets = source.readParcelableArray(InternetField.class.getClassLoader());
        if (internets != null) {
            internetFields = new ArrayList<InternetField>(Arrays.asList(Arrays.copyOf(internets, internets.length, InternetField[].class)));
        }

        Parcelable[] addrs = source.readParcelableArray(Address.class.getClassLoader());
        if (addrs != null) {
            addresses = new ArrayList<Address>(Arrays.asList(Arrays.copyOf(addrs, addrs.length, Address[].class)));
        }

        Parcelable[] adds = source.readParcelableArray(AdditionalField.class.getClassLoader());
        if (adds != null) {
            additionalFields = new ArrayList<AdditionalField>(Arrays.asList(Arrays.copyOf(adds, adds.length, AdditionalField[].class)));
        }

        // createLongArray pairs with writeLongArray and yields null when null was written; the
        // values are boxed one by one into a mutable list.
        long[] groupsID = source.createLongArray();
        if (groupsID != null) {
            this.groupsID = new ArrayList<Long>(groupsID.length);
            for (long gId : groupsID) {
                this.groupsID.add(gId);
            }
        }
    }

    /**
     * Delete all non-empty additional datas with idType from object
     *
     * @param typeID - you want to delete extra data by id type
     */
    private void removeAllAdditionalFieldByType(long typeID) {
        // Matches are collected first and removed afterwards, because removing from
        // additionalFields inside the for-each would throw ConcurrentModificationException.
        // remove(Object) uses equals, so it drops the first element equal to each match.
        List<AdditionalField> removeList = new ArrayList<AdditionalField>();
        if (this.getAdditionalFields() != null && this.getAdditionalFields().size() > 0) {
            for (AdditionalField field : this.getAdditionalFields()) {
                // Fields with an empty value are kept even when their type matches. getTypeId maps
                // non-positive types to 1, so a field stored with type 0 is removed when typeID is
                // 1.
                if (field.getValue().length() > 0 && field.getTypeId() == typeID) {
                    removeList.add(field);
                }
            }
        }
        for (AdditionalField field : removeList) {
            additionalFields.remove(field);
        }
    }

    /**
     * Keeps at most one non-empty field per type: with fields of types 2 ("x"), 2 ("") and 3
     * ("y"), adding a type-2 field removes the "x" entry, keeps the empty one and appends the new
     * field at the end.
     */
    public void addAdditionalField(AdditionalField additionalField) {

        removeAllAdditionalFieldByType(additionalField.getTypeId());

        this.additionalFields.add(additionalField);
    }

    /**
     * The add methods append to the stored list itself, so a list handed to the constructor or a
     * setter changes too; each needs its list to be non-null and mutable.
     */
    public void addAddress(Address address) {
        addresses.add(address);
    }

    public void addGroup(Group group) {
        groups.add(group);
    }

    public void addGroupID(long group_id) {
        groupsID.add(group_id);
    }

    public void addInternetField(InternetField internetField) {
        this.internetFields.add(internetField);
    }

    public void addPhoneNumber(PhoneNumber phoneNumber) {
        this.phoneNumbers.add(phoneNumber);
    }

    /**
     * Builds a deep copy through each child's clone; a child whose clone throws
     * CloneNotSupportedException is logged and left out, so the copy can be shorter. Group ids are
     * copied as values, tagList is not copied, and the new container gets fresh empty groups and
     * attachments from init. The contact and all five lists read here must be non-null.
     */
    @Override
    public Object clone() {
        ArrayList<PhoneNumber> phones = new ArrayList<PhoneNumber>(this.getPhoneNumbers().size());
        for (int i = 0; i < this.getPhoneNumbers().size(); i++) {
            try {
                phones.add((PhoneNumber) this.getPhoneNumbers().get(i).clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        ArrayList<InternetField> internets = new ArrayList<InternetField>(this.getInternetFields().size());
        for (int i = 0; i < this.getInternetFields().size(); i++) {
            try {
                internets.add((InternetField) this.getInternetFields().get(i).clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        ArrayList<Address> addresses = new ArrayList<Address>(this.getAddresses().size());
        for (int i = 0; i < this.getAddresses().size(); i++) {
            try {
                addresses.add((Address) this.getAddresses().get(i).clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        ArrayList<AdditionalField> additionalFields = new ArrayList<AdditionalField>(this.getAdditionalFields().size());
        for (int i = 0; i < this.getAdditionalFields().size(); i++) {
            try {
                additionalFields.add((AdditionalField) this.getAdditionalFields().get(i).clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        ArrayList<Long> groupIds = new ArrayList<Long>(this.getGroupsID().size());
        groupIds.addAll(this.getGroupsID());

        return new ContactContainer((Contact) this.contact.clone(), phones, internets, addresses, additionalFields, groupIds);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the wrapped contacts are compared; containers with equal contacts are equal even when
     * their phone numbers or other lists differ.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof ContactContainer)) return false;
        ContactContainer c = (ContactContainer) object;

        return this.contact.equals(c.contact);
    }

    public List<AdditionalField> getAdditionalFields() {
        return additionalFields;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    public List<Attachment> getAttachment() {
        return attachments;
    }

    /**
     * Returns the first phone flagged as default for calls, or null when the list is null, empty
     * or has no flagged entry.
     */
    public PhoneNumber getDefaultPhoneForCall() {
        if (this.phoneNumbers == null || this.phoneNumbers.size() == 0) {
            return null;
        }
        for (PhoneNumber phoneNumber : this.phoneNumbers) {
            if (phoneNumber.isDefaultForCall()) {
                return phoneNumber;
            }
        }
        return null;
    }

    /**
     * Same search as getDefaultPhoneForCall, using the SMS flag.
     */
    public PhoneNumber getDefaultPhoneForSMS() {
        if (this.phoneNumbers == null || this.phoneNumbers.size() == 0) {
            return null;
        }
        for (PhoneNumber phoneNumber : this.phoneNumbers) {
            if (phoneNumber.isDefaultForSMS()) {
                return phoneNumber;
            }
        }
        return null;
    }

    public long getGlobalId() {
        return contact.getGlobalId();
    }

    public List<Long> getGroupsID() {
        return groupsID;
    }

    @Override
    public Long getId() {
        return contact.getId();
    }

    public List<InternetField> getInternetFields() {
        return internetFields;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    public List<Tag> getTagList() {
        return tagList;
    }

    public String getUid() {
        return contact.getUid();
    }

    /**
     * Stops at the first internet field with a non-empty value and one of the listed types; fields
     * with an empty value never count.
     */
    public boolean hasEmailAddresses() {
        if (this.getInternetFields() != null && this.getInternetFields().size() > 0) {
            for (InternetField internetField : this.getInternetFields()) {
                // internet field types 1, 5, 3 and 6 are e-mail addresses
                if (internetField.getValue().length() > 0
                        && (internetField.getTypeId() == 1L
                        || internetField.getTypeId() == 5L
                        || internetField.getTypeId() == 3L
                        || internetField.getTypeId() == 6L)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A list holding only empty values gives false, the same as an empty or null list.
     */
    public boolean hasInternetFields() {
        if (this.getInternetFields() != null && this.getInternetFields().size() > 0) {
            for (InternetField internetField : this.getInternetFields()) {
                if (internetField.getValue().length() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only numbers with non-empty text count; the first one ends the search.
     */
    public boolean hasPhoneNumbers() {
        if (this.getPhoneNumbers() != null && this.getPhoneNumbers().size() > 0) {
            for (PhoneNumber phoneNumber : this.getPhoneNumbers()) {
                if (phoneNumber.getPhoneNumber().length() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each null list argument becomes a new empty list and a null contact becomes a new Contact
     * built with null arguments, while non-null lists are stored by reference rather than copied.
     * groups and attachments are always replaced with empty lists, and the inherited id is copied
     * from the contact last, after a null contact has been replaced.
     */
    protected void init(Contact contact, List<PhoneNumber> phoneNumbers, List<InternetField> internetFields,
                        List<Address> addresses, List<AdditionalField> additionalFields, List<Long> groupsID) {
        this.contact = contact;
        if (contact == null) {
            this.contact = new Contact(null, null);
        }
        this.phoneNumbers = phoneNumbers;
        if (phoneNumbers == null) {
            this.phoneNumbers = new ArrayList<PhoneNumber>();
        }
        this.internetFields = internetFields;
        if (internetFields == null) {
            this.internetFields = new ArrayList<InternetField>();
        }
        this.addresses = addresses;
        if (addresses == null) {
            this.addresses = new ArrayList<Address>();
        }
        this.additionalFields = additionalFields;
        if (additionalFields == null) {
            this.additionalFields = new ArrayList<AdditionalField>();
        }
        this.groupsID = groupsID;
        if (groupsID == null) {
            this.groupsID = new ArrayList<Long>();
        }
        this.groups = new ArrayList<Group>();
        this.attachments = new ArrayList<Attachment>();
        this.id = this.contact.getId();
    }

    /**
     * Like every list setter except setGroupsID, this stores the caller's list itself, so later
     * changes on either side are shared.
     */
    public void setAdditionalFields(ArrayList<AdditionalField> additionalFields) {
        this.additionalFields = additionalFields;
    }

    public void setAddresses(ArrayList<Address> addresses) {
        this.addresses = addresses;
    }

    public void setAttachment(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    /**
     * Stores a shallow copy, so later changes to the caller's list do not reach this container.
     */
    public void setGroupsID(ArrayList<Long> groupsID) {
        this.groupsID = (ArrayList<Long>) groupsID.clone();
    }

    public void setInternetFields(ArrayList<InternetField> internetFields) {
        this.internetFields = internetFields;
    }

    public void setPhoneNumbers(ArrayList<PhoneNumber> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public void setTagList(List<Tag> tagList) {
        this.tagList = tagList;
    }

    /**
     * Writes contact, phones, internet fields, addresses, additional fields and group ids in that
     * order, which the Parcel constructor reads back; groups, attachments and tagList are not
     * written. A null list is written as a null array so the reader restores it as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeParcelable(contact, flags);

        PhoneNumber[] phones = null;
        if (phoneNumbers != null) {
            phones = new PhoneNumber[phoneNumbers.size()];
            for (int i = 0; i < phoneNumbers.size(); i++) {
                phones[i] = phoneNumbers.get(i);
            }
        }
        dest.writeParcelableArray(phones, flags);

        InternetField[] internets = null;
        if (internetFields != null) {
            internets = new InternetField[internetFields.size()];
            for (int i = 0; i < internetFields.size(); i++) {
                internets[i] = internetFields.get(i);
            }
        }
        dest.writeParcelableArray(internets, flags);

        Address[] address = null;
        if (addresses != null) {
            address = new Address[addresses.size()];
            for (int i = 0; i < addresses.size(); i++) {
                address[i] = addresses.get(i);
            }
        }
        dest.writeParcelableArray(address, flags);

        AdditionalField[] adds = null;
        if (additionalFields != null) {
            adds = new AdditionalField[additionalFields.size()];
            for (int i = 0; i < additionalFields.size(); i++) {
                adds[i] = additionalFields.get(i);
            }
        }
        dest.writeParcelableArray(adds, flags);

        long[] groupsID = null;
        if (this.groupsID != null) {
            groupsID = new long[this.groupsID.size()];
            for (int i = 0; i < this.groupsID.size(); i++) {
                groupsID[i] = this.groupsID.get(i);
            }
        }
        dest.writeLongArray(groupsID);
    }

    /**
     * This and the CloudObject methods below delegate to the wrapped contact, so sync name, UID,
     * eTag and remote-presence state live there.
     */
    @Override
    public void assignNameAndUID() {
        contact.assignNameAndUID();
    }

    @Nullable
    @Override
    public String getCloudFileName() {
        // Reads the contact's carddavFileName field directly.
        return contact.carddavFileName;
    }

    @Override
    public void setETag(String eTag) {
        contact.eTag = eTag;
    }

    @Nullable
    @Override
    public String getCloudFileNameMd5() {
        return contact.getCloudFileNameMd5();
    }

    @Nullable
    @Override
    public String getETag() {
        return contact.eTag;
    }

    @Override
    public boolean isRemotelyPresent() {
        return contact.isRemotelyPresent();
    }

    @Override
    public void setRemotelyPresent() {
        contact.setRemotelyPresent();
    }
}
