/*
 * Moshi adapter methods that convert a PasswordContainer (a Password plus group ids, additional
 * fields, tags and attachments) to and from PasswordJson. Each nested list is converted element by
 * element: fields go through AdditionalFieldJsonAdapter, attachments through
 * AttachmentJsonAdapter, and tags travel as plain strings. Change times are seconds in JSON and
 * milliseconds in the model.
 */
package com.priralor.android.passwords.backup.jsonadapters;

import com.priralor.android.essentialpim.backup.jsonadapters.AttachmentJsonAdapter;
import com.priralor.android.essentialpim.backup.models.AttachmentJson;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.passwords.backup.models.AdditionalFieldJson;
import com.priralor.android.passwords.backup.models.PasswordJson;
import com.priralor.android.passwords.models.AdditionalField;
import com.priralor.android.passwords.models.Password;
import com.priralor.android.passwords.models.PasswordContainer;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON adapter for a PasswordContainer object
 *
 */
public class PasswordJsonAdapter {

    /**
     * Creates PasswordContainer object using json data
     */
    @FromJson
    PasswordContainer fromJson(PasswordJson passwordJson) {
        // A missing or empty list in the JSON yields an empty list rather than null, and the
        // nested adapter is created only when there is something to convert.
        List<AdditionalField> fieldList = new ArrayList<>();
        if (passwordJson.additionalFields != null && passwordJson.additionalFields.size() > 0) {
            AdditionalFieldJsonAdapter adapter = new AdditionalFieldJsonAdapter();
            for (AdditionalFieldJson field : passwordJson.additionalFields) {
                fieldList.add(adapter.fromJson(field));
            }
        }

        // A missing change time becomes 0, and seconds are scaled to milliseconds, e.g. 42 becomes
        // 42000.
        Long lastChanged = passwordJson.lastChanged != null ? passwordJson.lastChanged : 0;
        Password password = new Password(passwordJson.id, passwordJson.globalId, passwordJson.title,
                passwordJson.username, passwordJson.password, passwordJson.url, passwordJson.notes,
                lastChanged * 1000);
        ArrayList<Tag> tags = new ArrayList<>();
        if (passwordJson.tags != null) {
            for (String tagValue : passwordJson.tags) {
                // The backup holds only the tag text, so each tag is rebuilt with null for its
                // first two arguments and 0 for its last.
                tags.add(new Tag(null, null, tagValue, 0));
            }
        }

        ArrayList<Attachment> attachments = new ArrayList<>();
        if (passwordJson.attachments != null && passwordJson.attachments.size() > 0) {
            AttachmentJsonAdapter adapter = new AttachmentJsonAdapter();
            for (AttachmentJson attachment : passwordJson.attachments) {
                attachments.add(adapter.fromJson(attachment));
            }
        }

        // groupsID is passed through unchanged and may be null if the key was absent. Tags and
        // attachments are set afterwards because the constructor takes only the password, group
        // ids and fields.
        PasswordContainer passwordWrapper = new PasswordContainer(password, passwordJson.groupsID, fieldList);
        passwordWrapper.setTagList(tags);
        passwordWrapper.setAttachmentList(attachments);

        return passwordWrapper;
    }

    /**
     * Creates json object using PasswordContainer object
     */
    @ToJson
    PasswordJson toJson(PasswordContainer passwordWrapper) {
        List<AdditionalFieldJson> fieldList = new ArrayList<>();
        if (passwordWrapper.getAdditionalFields() != null && passwordWrapper.getAdditionalFields().size() > 0) {
            AdditionalFieldJsonAdapter adapter = new AdditionalFieldJsonAdapter();
            for (AdditionalField field : passwordWrapper.getAdditionalFields()) {
                fieldList.add(adapter.toJson(field));
            }
        }

        List<String> tags = new ArrayList<>();
        if (passwordWrapper.getTagList() != null) {
            for (Tag tag : passwordWrapper.getTagList()) {
                // Tags are reduced to their values; nothing else on a Tag is written to the
                // backup.
                tags.add(tag.getValue());
            }
        }

        List<AttachmentJson> attachments = new ArrayList<>();
        // The attachment list is read without a null check, so the container must hold a non-null
        // list, even if it is empty.
        if (passwordWrapper.getAttachmentList().size() > 0) {
            AttachmentJsonAdapter adapter = new AttachmentJsonAdapter();
            for (Attachment attachment : passwordWrapper.getAttachmentList()) {
                attachments.add(adapter.toJson(attachment));
            }
        }

        // Milliseconds are truncated to whole seconds, e.g. 42999 ms is written as 42, so a round
        // trip loses the sub-second part.
        return new PasswordJson(passwordWrapper.password.getId(), passwordWrapper.password.getGlobalId(),
                passwordWrapper.password.getTitle(), passwordWrapper.password.getUsername(),
                passwordWrapper.password.getPassword(), passwordWrapper.password.getUrl(),
                passwordWrapper.password.getNotes(), passwordWrapper.groupsID,
                fieldList, passwordWrapper.password.getLastChanged()/1000, tags, attachments);
    }
}
