package com.priralor.android.calendar.specifications;

import com.priralor.android.essentialpim.Specification;

public class CalendarByGoogleId implements Specification {

    private final String googleId;

    public CalendarByGoogleId(String googleId) {
        this.googleId = googleId;
    }

    @Override
    public String getSelection() {
        // quotes are doubled so the id stays a single SQL string literal
        String escapedId = googleId == null ? null : googleId.replace("'", "''");
        // A null id yields google_id='null', which matches only the literal text null, never SQL
        // NULL.
        return "google_id='" + escapedId + "'";
    }
}
