/*
 * Plain data holder for one password entry in a backup, written and read through
 * PasswordJsonAdapter. Boxed fields and lists stay null when their JSON keys are absent, and the
 * adapter turns them into empty lists or a zero change time.
 */
package com.priralor.android.passwords.backup.models;

import com.priralor.android.essentialpim.backup.models.AttachmentJson;

import java.util.List;

/**
 * Model that represents Password object in json file
 *
 */
public class PasswordJson {
    public Long id;
    public Long globalId;
    public String title;
    public String username;
    public String password;
    public String url;
    public String notes;
    public List<Long> groupsID;
    public List<AdditionalFieldJson> additionalFields;
    public Long lastChanged;
    public List<String> tags;
    public List<AttachmentJson> attachments;

    public PasswordJson(Long id, Long globalId, String title, String username, String password, String url, String notes,
                        List<Long> groupsID, List<AdditionalFieldJson> additionalFields, Long lastModified,
                        List<String> tags, List<AttachmentJson> attachments) {
        this.id = id;
        this.globalId = globalId;
        this.title = title;
        this.username = username;
        this.password = password;
        this.url = url;
        this.notes = notes;
        this.groupsID = groupsID;
        this.additionalFields = additionalFields;
        // The constructor's lastModified argument is stored as lastChanged, in seconds, which is
        // the name the JSON uses.
        this.lastChanged = lastModified;
        this.tags = tags;
        this.attachments = attachments;
    }
}
