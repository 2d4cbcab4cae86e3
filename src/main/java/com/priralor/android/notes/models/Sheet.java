/*
 * Holds one sheet row of a note, linked by noteId, with a title, an index, plain and coded text
 * and undo copies of both, mapped by Cupboard; the media list is kept in memory only. Every
 * constructor goes through init, which passes the text fields through checkStringNonNull, stores
 * the googleId argument as driveId and creates an empty media list. put and update stamp
 * lastChanged, and update also writes it under updated and drops drive_id from the values. equals
 * compares a subset of the fields, not all of them.
 */
package com.priralor.android.notes.models;

import android.content.ContentValues;

import androidx.annotation.NonNull;

import com.priralor.android.essentialpim.EPIMGlobalObject;
import com.priralor.android.essentialpim.Storable;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.annotation.Column;
import nl.qbusict.cupboard.annotation.Ignore;

public class Sheet extends EPIMGlobalObject implements Storable {

    @Column("note_id")
    private long noteId;

    @Column("title")
    private String title;

    @Column("plaintext")
    private String plainText;

    @Column("indexfield")
    private int index;

    @Column("drive_id")
    private String driveId;

    @Column("codedtext")
    private String codedText;

    @Column("undoplaintext")
    private String undoPlainText;

    @Column("undocodedtext")
    private String undoCodedText;

    @Column("updated")
    protected long lastChanged;

    /**
     * Not stored; init creates it empty and it only grows through addMedia, with no setter to
     * replace it.
     */
    @Ignore
    private List<Media> mediaList;

    public Sheet() {
        // Defaults: ids null, noteId and index 0, driveId null.
        init(null, null, 0, null, null, 0, null, null, null, null);
    }

    public Sheet(Long primaryKey, Long globalId) {
        init(primaryKey, globalId, 0, null, null, 0, null, null, null, null);
    }

    public Sheet(Long primaryKey, Long globalId, long noteId,
                    String title, String plainText, int index,
                    String googleId, String codedText, String undoPlainText, String undoCodedText) {
        init(primaryKey, globalId, noteId, title, plainText, index, googleId, codedText, undoPlainText, undoCodedText);
    }


    public void addMedia(Media media) {
        mediaList.add(media);
    }

    /**
     * Appends every item of the given list in order; the given list itself is not kept.
     */
    public void addMedia(List<Media> mediaList) {
        this.mediaList.addAll(mediaList);
    }

    @Override
    public Sheet clone() {
        // The copy gets an empty media list and lastChanged 0, since neither is passed to the
        // constructor.
        return new Sheet(this.getId(), getGlobalId(), this.getNoteId(),
                this.getTitle(), this.getPlainText(), this.getIndex(),
                this.getDriveId(), this.getCodedText(),
                this.getUndoPlainText(), this.getUndoCodedText());
    }

    @Override
    public boolean delete() {
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Sheet)) {
            return false;
        }
        Sheet sheet = (Sheet)obj;
        // Ids are compared only when both are set, so a sheet with no primary key can still equal
        // a saved one whose other fields match.
        if (sheet.getId() != null && this.getId() != null && !sheet.getId().equals(this.getId())) {
            return false;
        }
        if (sheet.getGlobalId() != getGlobalId()) {
            return false;
        }
        if (sheet.getNoteId() != this.getNoteId()) {
            return false;
        }
        if (sheet.getIndex() != this.getIndex()) {
            return false;
        }
        // Title, plain text and coded text are compared by content.
        if (!sheet.getTitle().equals(this.getTitle())) {
            return false;
        }
        if (!sheet.getPlainText().equals(this.getPlainText())) {
            return false;
        }
        if (!sheet.getCodedText().equals(this.getCodedText())) {
            return false;
        }
        // Undo texts, driveId, lastChanged and media are not compared, so two sheets differing
        // only there are equal.
        return true;
    }

    public String getCodedText() {
        return codedText;
    }

    public String getDriveId() {
        return driveId;
    }

    public int getIndex() {
        return index;
    }

    public long getLastChanged() {
        return lastChanged;
    }

    public List<Media> getMediaList() {
        return mediaList;
    }

    public long getNoteId() {
        return noteId;
    }

    public String getPlainText() {
        return plainText;
    }

    public String getTitle() {
        return title;
    }

    public String getUndoCodedText() {
        return undoCodedText;
    }

    public String getUndoPlainText() {
        return undoPlainText;
    }

    protected void init(Long primaryKey, Long globalId, long noteId,
                            String title, String plainText, int index,
                            String googleId, String codedText, String undoPlainText, String undoCodedText) {
        init(primaryKey, globalId);
        this.noteId = noteId;
        this.title = checkStringNonNull(title);
        this.plainText = checkStringNonNull(plainText);
        this.index = index;
        // The parameter named googleId fills driveId, and it skips checkStringNonNull.
        this.driveId = googleId;
        this.codedText = checkStringNonNull(codedText);

        this.mediaList = new ArrayList<Media>();

        this.undoPlainText = checkStringNonNull(undoPlainText);
        this.undoCodedText = checkStringNonNull(undoCodedText);

    }

    @Override
    public boolean put() {
        // Only the timestamp changes; Sheet keeps no creation time.
        updateLastChanged();

        return true;
    }

    /**
     * Stored as given, with no checkStringNonNull pass as in init.
     */
    public void setCodedText(String codedText) {
        this.codedText = codedText;
    }

    public void setDriveId(@NonNull String driveId) {
        this.driveId = driveId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLastChanged(long lastChanged) {
        this.lastChanged = lastChanged;
    }

    public void setNoteId(long noteId) {
        this.noteId = noteId;
    }

    public void setPlainText(@NonNull String plainText) {
        this.plainText = plainText;
    }

    public void setTitle(@NonNull String title) {
        this.title = title;
    }

    public void setUndoCodedText(String undoCodedText) {
        this.undoCodedText = undoCodedText;
    }

    public void setUndoPlainText(String undoPlainText) {
        this.undoPlainText = undoPlainText;
    }

    @Override
    public boolean update(ContentValues values) {
        // Same steps as Note.update: a fresh timestamp goes under updated and drive_id is removed
        // from the values.
        updateLastChanged();
        values.put("updated", getLastChanged());
        values.remove("drive_id");
        return true;
    }

    public void updateLastChanged() {
        lastChanged = System.currentTimeMillis();
    }


}
