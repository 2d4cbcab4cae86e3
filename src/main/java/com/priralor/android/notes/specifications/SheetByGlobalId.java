/*
 * Selects rows whose global_id column equals the given id; for id 9 getSelection returns
 * global_id=9.
 */
package com.priralor.android.notes.specifications;

import com.priralor.android.essentialpim.Specification;

public class SheetByGlobalId implements Specification {

    private final long globalId;

    public SheetByGlobalId(long id){
        this.globalId = id;
    }

    @Override
    public String getSelection() {
        return "global_id=" + String.valueOf(globalId);
    }
}
