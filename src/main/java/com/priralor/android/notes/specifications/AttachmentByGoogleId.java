package com.priralor.android.notes.specifications;

import androidx.annotation.NonNull;

import com.priralor.android.essentialpim.Specification;

/**
 * Selects attachment rows by the driveId column, which is spelled differently from drive_id in the
 * other Google-id specifications.
 */
public class AttachmentByGoogleId implements Specification {

    private final String googleId;

    public AttachmentByGoogleId(@NonNull String googleId) {
        this.googleId = googleId;
    }

    @Override
    public String getSelection() {
        // Double single quotes so the id cannot break out of the SQL literal
        return "driveId='" + String.valueOf(googleId).replace("'", "''") + "'";
    }
}
