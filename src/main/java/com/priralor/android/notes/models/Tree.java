/*
 * Holds one tree row (title, index, drive id, updated time) mapped by Cupboard, with an in-memory
 * list of its notes that Cupboard skips; Note links to it through treeId, which
 * Note.resolveLinkGlobalId maps via this class. put and update stamp lastChanged, and update also
 * writes it under updated and drops drive_id.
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

public class Tree extends EPIMGlobalObject implements Storable {

    @Column("indexfield")
    private int index;

    @Column("drive_id")
    private String driveId;

    @Column("title")
    private String title;

    @Column("updated")
    protected long lastChanged;

    @Ignore
    private List<Note> notes;

    public Tree() {
        // Defaults: ids null, title from checkStringNonNull(null), index 0, driveId null.
        init(null, null, null, 0, null);
    }

    public Tree(Long primaryKey, Long globalId) {
        init(primaryKey, globalId, null, 0, null);
    }

    public Tree(Long primaryKey, Long globalId,
                String title, int index, String driveId) {
        init(primaryKey, globalId, title, index, driveId);
    }

    public void addNote(Note note) {
        // Depends on notes being non-null; init creates it, but setNotes can replace it with any
        // list.
        notes.add(note);
    }

    @Override
    public boolean delete() {
        return true;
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

    public List<Note> getNotes() {
        return notes;
    }

    public String getTitle() {
        return title;
    }

    protected void init(Long primaryKey, Long globalId,
                     String title, int index,
                     String googleId) {
        init(primaryKey, globalId);
        this.title = checkStringNonNull(title);
        this.index = index;
        // The googleId argument fills driveId without checkStringNonNull; lastChanged stays 0
        // until put or update.
        this.driveId = googleId;
        this.notes = new ArrayList<Note>();
    }

    @Override
    public boolean put() {
        updateLastChanged();

        return true;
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

    public void setNotes(List<Note> notes) {
        this.notes = notes;
    }

    public void setTitle(@NonNull String title) {
        this.title = title;
    }

    @Override
    public boolean update(ContentValues values) {
        updateLastChanged();
        // Refreshed first so updated carries the new time; drive_id is then removed from the
        // values.
        values.put("updated", getLastChanged());
        values.remove("drive_id");
        return true;
    }

    public void updateLastChanged() {
        lastChanged = System.currentTimeMillis();
    }

}
