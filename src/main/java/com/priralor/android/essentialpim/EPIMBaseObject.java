/*
 * Base for stored objects: holds the nullable row id mapped to column _id and gives default
 * TagSearchable answers: tag ref -1, no preview intent, request code 0.
 */
package com.priralor.android.essentialpim;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import nl.qbusict.cupboard.annotation.Column;

public class EPIMBaseObject implements TagSearchable {

    @Column("_id")
    protected Long id;

    public void setId(Long id) {
            this.id = id;
    }

    public Long getId() {
            return id;
    }

    @Override
    public int getTagRef() {
            return -1;
    }

    @Override
    public Intent getPreviewIntent(Context context) {
            return null;
    }

    @Override
    public int getRequestCode() {
            return 0;
    }

    /**
     * Initializer for subclasses.
     */
    protected void init(Long id) {
        this.id = id;
    }

    protected String checkStringNonNull(String value) {
        // Maps null to an empty string so callers never receive null text.
        return (value == null) ? "" : value;
    }

    public int compareTo(@NonNull EPIMBaseObject object) {
        if (id == null && object.id == null) {
            return 0;
        } else if (id != null && object.id != null) {
            return (int)(id - object.id);
        } else {
            // Exactly one id is null; objects without an id sort after those with one, e.g. null
            // versus 5 gives 1.
            return (id == null) ? 1 : -1;
        }
    }
}
