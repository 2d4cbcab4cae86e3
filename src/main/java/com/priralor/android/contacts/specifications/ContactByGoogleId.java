/*
 * Builds a google_id selection with the id as a quoted literal, doubling single quotes first so
 * that a'b becomes google_id='a''b'.
 */
package com.priralor.android.contacts.specifications;

import androidx.annotation.NonNull;

import com.priralor.android.essentialpim.Specification;

public class ContactByGoogleId implements Specification {

    private final String googleId;

    public ContactByGoogleId(@NonNull String googleId) {
        this.googleId = googleId != null ? googleId.replace("'", "''") : null;
    }

    @Override
    public String getSelection() {
        return "google_id" + "='" + googleId + "'";
    }
}
