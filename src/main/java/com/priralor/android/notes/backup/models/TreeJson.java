/*
 * Backup JSON shape for one tree holding its top-level notes, each of which nests its own
 * children, as used by TreeJsonAdapter.
 */
package com.priralor.android.notes.backup.models;

import java.util.List;

public class TreeJson {
    public Long id;
    public Long globalId;
    public String title;
    public int index;
    public List<NoteJson> notes;
    public String googleId;

    public TreeJson(Long id, Long globalId, String title, int index, List<NoteJson> notes, String googleId) {
        this.id = id;
        this.globalId = globalId;
        this.title = title;
        this.index = index;
        this.notes = notes;
        this.googleId = googleId;
    }
}
