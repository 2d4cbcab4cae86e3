/*
 * Holds one calendar entry with display text, a Google id, an ignore flag and a primary-calendar
 * flag, with text and google_id bound to named columns for Cupboard. Both constructors go through
 * init, and copy builds a separate instance from another one.
 */
package com.priralor.android.essentialpim.models;

import com.priralor.android.essentialpim.EPIMBaseObject;

import nl.qbusict.cupboard.annotation.Column;

public class GoogleCalendar extends EPIMBaseObject {
    @Column("text")
    private String text;
    @Column("google_id")
    private String googleID;
    private boolean ignore;
    private boolean primaryCalendar;

    public GoogleCalendar() {
        super();
        // Defaults: empty text, no Google id, neither ignored nor primary.
        init(null, "", null, false, false);
    }

    public GoogleCalendar(Long localID, String text, String googleID, boolean ignore, boolean primaryCalendar) {
        super();
        init(localID, text, googleID, ignore, primaryCalendar);
    }

    /**
     * In the constructors we will initialize all our variables.  Since this is a sub-class, we should call super();
     * to do the base constructor first.
     */
    protected void init(Long localID, String text, String googleID, boolean ignore, boolean primaryCalendar) {
        init(localID);
        // Only text is passed through checkStringNonNull; googleID may stay null, and setText
        // later stores its argument unchecked.
        this.text = checkStringNonNull(text);
        this.googleID = googleID;
        this.ignore = ignore;
        this.primaryCalendar = primaryCalendar;
    }

    /**
     * returns calendar's text
     */
    public String getText() {
        return this.text;
    }

    /**
     * returns calendar's google id
     */
    public String getGoogleID() {
        return this.googleID;
    }

    public boolean isIgnore() {
        return this.ignore;
    }

    public boolean isPrimaryCalendar() {
        return primaryCalendar;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setGoogleID(String googleID) {
        this.googleID = googleID;
    }

    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }

    public void setPrimaryCalendar(boolean primaryCalendar) {
        this.primaryCalendar = primaryCalendar;
    }

    public static GoogleCalendar copy(GoogleCalendar val) {
        // Rebuilds through the full constructor, so text is checked again; val must not be null.
        return new GoogleCalendar(val.id, val.text, val.googleID, val.ignore, val.primaryCalendar);
    }
}
