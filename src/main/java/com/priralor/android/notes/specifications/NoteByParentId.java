/*
 * Selects rows whose parent_id column equals the given id; for id 7 the selection string is
 * parent_id=7.
 */
package com.priralor.android.notes.specifications;

import com.priralor.android.essentialpim.Specification;

public final class NoteByParentId implements Specification {

    private final long parentId;

    public NoteByParentId(long id){
        this.parentId = id;
    }

    @Override
    public String getSelection() {
        return "parent_id=" + String.valueOf(parentId);
    }
}
