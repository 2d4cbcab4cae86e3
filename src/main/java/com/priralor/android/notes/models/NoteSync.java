/*
 * Note subtype that adds an updated timestamp. The no-argument constructor stamps the current
 * time. The full constructor forwards every other argument to Note and stores the given Date
 * unchanged.
 */
package com.priralor.android.notes.models;

import java.util.Date;

public class NoteSync extends Note {


    private Date updated;

    public NoteSync() {
        super();
        updated = new Date();
    }

    public NoteSync(long id, long treeId, int position, String title, boolean expanded, long parentId,
                    Date updated, int iconId, String tags, String path) {
        super(id, treeId, position, title, expanded, parentId, iconId, tags, path);
        this.updated = updated;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }
}
