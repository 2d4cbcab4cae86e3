/*
 * Builds an SQL selection matching a category by its google_id text, with single quotes doubled,
 * so an id like a'b becomes google_id='a''b'.
 */
package com.priralor.android.essentialpim.specifications;

import androidx.annotation.NonNull;

import com.priralor.android.essentialpim.Specification;

public final class CategoryByGoogleId implements Specification {
    private final String googleId;

    public CategoryByGoogleId(@NonNull String googleId) {
        // Escape single quotes for the SQL literal
        this.googleId = googleId == null ? null : googleId.replace("'", "''");
    }

    @Override
    public String getSelection() {
        return "google_id='" + googleId + "'";
    }
}
