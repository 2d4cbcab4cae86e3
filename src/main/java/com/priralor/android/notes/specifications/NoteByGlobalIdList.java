/*
 * Builds an SQL IN selection on global_id from a caller-supplied comma-separated list inserted as
 * is, so "1,2,3" gives global_id IN (1,2,3).
 */
package com.priralor.android.notes.specifications;

import com.priralor.android.essentialpim.Specification;

public class NoteByGlobalIdList implements Specification {

    private final String globalIdList;

    public NoteByGlobalIdList(String commaSeparatedId){
        this.globalIdList = commaSeparatedId;
    }

    @Override
    public String getSelection() {
        return "global_id IN (" + globalIdList + ")";
    }
}
