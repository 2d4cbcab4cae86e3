/*
 * Selects rows whose tree_id column equals the given id; for id 3 getSelection returns tree_id=3.
 */
package com.priralor.android.notes.specifications;

import com.priralor.android.essentialpim.Specification;

public class NoteByTreeId implements Specification {

    private final long treeId;

    public NoteByTreeId(long id){
        this.treeId = id;
    }

    @Override
    public String getSelection() {
        return "tree_id=" + String.valueOf(treeId);
    }
}
