/*
 * Selects rows whose note_id equals the given id; string concatenation prints the long, so 5 gives
 * note_id=5.
 */
package com.priralor.android.notes.specifications;

import com.priralor.android.essentialpim.Specification;

public final class SheetByNoteId implements Specification {

    private final long noteId;

    public SheetByNoteId(long id){
        this.noteId = id;
    }

    @Override
    public String getSelection() {
        return "note_id=" + noteId;
    }
}
