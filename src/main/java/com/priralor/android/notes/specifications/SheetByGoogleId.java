package com.priralor.android.notes.specifications;

import androidx.annotation.NonNull;

import com.priralor.android.essentialpim.Specification;

/**
 * Matches sheets by drive_id as a quoted SQL string.
 */
public final class SheetByGoogleId implements Specification {

    private final String googleId;

    public SheetByGoogleId(@NonNull String googleId){
        this.googleId = googleId;
    }

    @Override
    public String getSelection() {
        // Double single quotes so the id cannot break out of the SQL literal
        return "drive_id='" + String.valueOf(googleId).replace("'", "''") + "'";
    }
}
