/*
 * Extends a task list with the time it was last updated for synchronisation, and exposes setters
 * for id and globalId.
 */
package com.priralor.android.todo.models;

import java.util.Date;

public class EListSync extends EList {
    private Date updated;

    /**
     * Leaves updated null, whereas the id-based constructor stamps it with the current time.
     */
    protected EListSync() {
    }

    public EListSync(Long id, Long globalId) {
        super(id, globalId);
        updated = new Date();
    }

    public EListSync(Long id, Long globalId, String title, int index, String googleId, Date updated) {
        super(id, globalId, title, index, googleId);
        this.updated = updated;
    }

    public Date getUpdated() {
        return updated;
    }

    @SuppressWarnings("unused")
    public void setGlobalId(long globalId) {
        this.globalId = globalId;
    }

    @Override
    @SuppressWarnings("unused")
    public void setId(Long id) {
        this.id = id;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }
}
