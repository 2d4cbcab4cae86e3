/*
 * Turns a flat list of notes into a tree. createFrom keeps the notes without a parent as the
 * list's elements, in input order, and attaches each other note to its parent's children list.
 * containsChildren then reports whether any input note had a parent id.
 */
package com.priralor.android.notes.adapters;

import androidx.collection.LongSparseArray;

import com.priralor.android.notes.models.Note;

import java.util.ArrayList;
import java.util.List;

public class SortedNotesList extends ArrayList<Note> {
    private static final long serialVersionUID = 42L;
    /**
     * True when any input note had a positive parent id, even if its parent was not in the input.
     */
    private boolean hasChildren;

    /**
     * Creates the parent's children list on first use, then links the child in both directions.
     */
    private static void addChild(Note child, Note parent) {
        child.setParent(parent);
        if (child.getParent().getChildren() == null) {
            child.getParent().setChildren(new ArrayList<>());
        }
        child.getParent().getChildren().add(child);
    }

    /**
     * Notes with parent id 0 or less become top-level entries. Any other note is attached to the
     * note with that id, at any depth, and dropped when no such note is in the input. With
     * duplicate ids, the later note wins the map lookup. Null or empty input gives an empty list.
     */
    public static SortedNotesList createFrom(List<Note> list) {
        SortedNotesList sortedNotesList = new SortedNotesList();
        if (list != null && list.size() != 0) {
            LongSparseArray<Note> idNoteMap = new LongSparseArray<>();
            List<Note> children = new ArrayList<>();

            // fill the structures
            for (Note note : list) {
                idNoteMap.put(note.getId(), note);
                if(note.getParentId() <= 0) {
                    sortedNotesList.add(note);
                } else {
                    children.add(note);
                }
            }
            // from the stored info, form the tree
            sortedNotesList.hasChildren = (children.size() > 0);
            for (int i = 0; i < children.size(); i++) {
                Note child = children.get(i);
                Note parent = idNoteMap.get((int) child.getParentId());
                if (parent != null) {
                    addChild(child, parent);
                }
            }
        }
        return sortedNotesList;
    }

    public boolean containsChildren() {
            return hasChildren;
    }
}
