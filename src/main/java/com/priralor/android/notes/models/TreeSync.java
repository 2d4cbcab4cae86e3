/*
 * Tree subtype adding an updated timestamp, set at construction.
 */
package com.priralor.android.notes.models;

import java.util.Date;

public class TreeSync extends Tree {

    private Date updated;

    public TreeSync() {
        super();
        updated = new Date();
    }

    public TreeSync(int index, String title, int color, Date updated, String driveId) {
        super(index, title, color, driveId);
        this.updated = updated;
    }

    /**
     * Named differently from getUpdated in the other sync classes; nothing here reassigns updated
     * after construction.
     */
    public Date getUpdateDate() {
        return updated;
    }

}
