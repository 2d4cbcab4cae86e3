/*
 * Persisted password entry with a title, username, password, url and notes, each passed through
 * checkStringNonNull by init. MasterPasswordManager encrypts and decrypts the four non-title
 * fields in place, choosing them with the has* checks here. put and update stamp lastChanged. The
 * entry also supplies a preview intent, a request code and a tag reference for the shared object
 * framework.
 */
package com.priralor.android.passwords.models;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.priralor.android.essentialpim.EPIMGlobalObject;
import com.priralor.android.essentialpim.Storable;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.passwords.activities.PreviewPassActivity;

import nl.qbusict.cupboard.annotation.Column;

public class Password extends EPIMGlobalObject implements Storable {

    @Column("title")
    protected String title;

    @Column("username")
    protected String username;

    @Column("password")
    protected String password;

    @Column("url")
    protected String url;

    @Column("notes")
    protected String notes;

    @Column("updated")
    protected long lastChanged;

    public Password() {
        super();
        init(null, null, "", "", "", "", "", 0);
    }

    public Password(Long id, Long globalID) {
        super();
        init(id, globalID, "", "", "", "", "", 0);
    }

    public Password(Long id, Long globalID, String title, String username, String password, String url, String notes, long lastChanged) {
        super();
        init(id, globalID, title, username, password, url, notes, lastChanged);
    }

    /**
     * Copies through the full constructor, so the strings pass init's checks again; the copy keeps
     * the same ids.
     */
    @Override
    public Password clone() {
        return new Password(getId(), getGlobalId(), getTitle(), getUsername(), getPassword(), getUrl(), getNotes(), getLastChanged());
    }

    @Override
    public boolean delete() {
        return true;
    }

    /**
     * Differing local ids decide only when both are set. Otherwise the five text fields decide,
     * and global id and lastChanged are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Password)) return false;

        Password passwordEntry = (Password) o;

        if (passwordEntry.getId() != null && getId() != null
                && passwordEntry.getId().longValue() != getId().longValue()) {
            return false;
        }

        return passwordEntry.getTitle().equals(getTitle()) &&
                passwordEntry.getUsername().equals(getUsername()) &&
                passwordEntry.getPassword().equals(getPassword()) &&
                passwordEntry.getUrl().equals(getUrl()) &&
                passwordEntry.getNotes().equals(getNotes());
    }

    public long getLastChanged() {
        return lastChanged;
    }

    public String getNotes() {
        return notes;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Opens PreviewPassActivity with this entry's local id under the password_id extra.
     */
    @Override
    public Intent getPreviewIntent(Context context) {
        Intent intent = new Intent(context, PreviewPassActivity.class);
        intent.putExtra("password_id", getId());

        return intent;
    }

    @Override
    public int getRequestCode() {
        return 88;
    }

    @Override
    public int getTagRef() {
        return TagRef.PASSWORDS;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Blank or whitespace-only counts as absent, so "  " gives false. The other has* checks work
     * the same way.
     */
    public boolean hasNotes() {
        return notes != null && notes.trim().length() > 0;
    }

    public boolean hasPassword() {
        return password != null && password.trim().length() > 0;
    }

    public boolean hasUrl() {
        return url != null && url.trim().length() > 0;
    }

    public boolean hasUsername() {
        return username != null && username.trim().length() > 0;
    }

    /**
     * The ids go to the base init; the text fields pass through checkStringNonNull, which the
     * setters skip.
     */
    protected void init(Long id, Long globalID, String title, String username, String password, String url, String notes, long lastChanged) {
        init(id, globalID);
        this.title = checkStringNonNull(title);
        this.username = checkStringNonNull(username);
        this.password = checkStringNonNull(password);
        this.url = checkStringNonNull(url);
        this.notes = checkStringNonNull(notes);
        this.lastChanged = lastChanged;
    }

    /**
     * Only stamps lastChanged and reports success; update below also puts that time into the
     * values under updated.
     */
    @Override
    public boolean put() {
        updateLastChanged();
        return true;
    }

    public void setLastChanged(long lastChanged) {
        this.lastChanged = lastChanged;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Joins the id and the five text fields with single spaces; for example, id 5 with title
     * "Mail" starts as "5 Mail ".
     */
    @Override
    public String toString() {
        return getId() + " " + getTitle() + " " + getUsername() + " " + getPassword() + " " + getUrl() + " " + getNotes();
    }

    @Override
    public boolean update(ContentValues values) {
        updateLastChanged();

        values.put("updated", getLastChanged());

        return true;
    }

    /**
     * Milliseconds since the epoch from the system clock.
     */
    public void updateLastChanged() {
        lastChanged = System.currentTimeMillis();
    }
}
