/*
 * Bundles a password entry with its group ids, additional fields, attachments and tags. init swaps
 * a null entry or list for an empty one and always starts a new attachment list, while tagList
 * stays null until setTagList. clone deep-copies the entry and its fields but carries over neither
 * attachments nor tags.
 */
package com.priralor.android.passwords.models;

import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.Tag;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class PasswordContainer {

    public Password password;
    public List<Long> groupsID;
    public List<AdditionalField> additionalFields;
    private List<Attachment> attachmentList;
    private List<Tag> tagList;

    public PasswordContainer() {
        init(null, null, null);
    }

    public PasswordContainer(Password password, List<Long> groupsID, List<AdditionalField> additionalFields) {
        init(password, groupsID, additionalFields);
    }

    // Appends to whichever list is current, so a list handed to the constructor or a setter must
    // accept add; addGroupID works the same way.
    public void addAdditionalField(AdditionalField field) {
        additionalFields.add(field);
    }

    public void addGroupID(long group_id) {
        groupsID.add(group_id);
    }

    // Clones the Password and each AdditionalField. groupsID is copied by casting it to ArrayList,
    // so it must be an ArrayList. The result gets a fresh empty attachment list and no tags.
    @Override
    public PasswordContainer clone() {
        List<AdditionalField> cloneFields= new ArrayList<>(getAdditionalFields().size());

        for (int i = 0; i < getAdditionalFields().size(); i++) {
            cloneFields.add((AdditionalField) getAdditionalFields().get(i).clone());
        }

        return new PasswordContainer(password.clone(), (ArrayList<Long>)(((ArrayList<Long>) groupsID).clone()), cloneFields);
    }

    public List<AdditionalField> getAdditionalFields() {
        return additionalFields;
    }

    public List<Attachment> getAttachmentList() {
        return attachmentList;
    }

    public List<Long> getGroupsID() {
        return groupsID;
    }

    public List<Tag> getTagList() {
        return tagList;
    }

    protected void init(Password password, List<Long> groupsID, List<AdditionalField> additionalFields) {
        this.password = password;
        if (this.password == null) {
            this.password = new Password();
        }
        this.groupsID = groupsID;
        if (this.groupsID == null) {
            this.groupsID = new ArrayList<>();
        }
        this.additionalFields = additionalFields;
        if (this.additionalFields == null) {
            this.additionalFields = new ArrayList<>();
        }
        attachmentList = new ArrayList<>();
    }

    public void setAdditionalFields(List<AdditionalField> additionalFields) {
        this.additionalFields = additionalFields;
    }

    public void setAttachmentList(List<Attachment> attachmentList) {
        this.attachmentList = attachmentList;
    }

    public void setGroupsID(List<Long> groupsID) {
        this.groupsID = groupsID;
    }

    public void setTagList(List<Tag> tagList) {
        this.tagList = tagList;
    }

}
