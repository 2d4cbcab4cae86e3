/*
 * Converts a notes tree between the Tree model and backup JSON for Moshi. Its top-level notes go
 * through NoteJsonAdapter, which recurses into child notes, so one call covers the whole tree.
 */
package com.priralor.android.notes.backup.jsonadapters;

import com.priralor.android.notes.backup.models.NoteJson;
import com.priralor.android.notes.backup.models.TreeJson;
import com.priralor.android.notes.models.Note;
import com.priralor.android.notes.models.Tree;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.util.ArrayList;
import java.util.List;

public class TreeJsonAdapter {

    @FromJson
    Tree fromJson(TreeJson json) {
        // The last constructor argument is passed as null; the notes are attached below.
        Tree tree = new Tree(json.id, json.globalId, json.title, json.index, null);

        List<Note> notes = new ArrayList<>();
        if (json.notes != null) {
            NoteJsonAdapter noteJsonAdapter = new NoteJsonAdapter();

            for (NoteJson noteJson : json.notes) {
                notes.add(noteJsonAdapter.fromJson(noteJson));
            }
        }

        // A missing notes list still yields an empty list on the tree.
        tree.setNotes(notes);

        return tree;
    }

    @ToJson
    TreeJson toJson(Tree tree) {
        List<NoteJson> notes = new ArrayList<>();
        if (tree.getNotes() != null) {
            NoteJsonAdapter noteJsonAdapter = new NoteJsonAdapter();
            for (Note note : tree.getNotes()) {
                NoteJson jObject = noteJsonAdapter.toJson(note);
                notes.add(jObject);
            }
        }

        // The tree's drive id fills the googleId slot.
        return new TreeJson(tree.getId(), tree.getGlobalId(), tree.getTitle(), tree.getIndex(), notes, tree.getDriveId());
    }
}
