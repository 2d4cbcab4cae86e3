/*
 * Builds an SQL selection matching rows whose sheetId column equals the given id, so 42 gives
 * sheetId=42.
 */
package com.priralor.android.notes.specifications;

import com.priralor.android.essentialpim.Specification;

public class MediaBySheetId implements Specification {

    private final long sheetId;

    public MediaBySheetId(long id) {
        this.sheetId = id;
    }

    @Override
    public String getSelection() {
        return "sheetId=" + String.valueOf(sheetId);
    }

}
