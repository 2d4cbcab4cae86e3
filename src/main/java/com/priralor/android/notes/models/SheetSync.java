/*
 * Sheet subtype adding coded text and an updated timestamp, both held only here. The no-argument
 * constructor starts with empty coded text and the current time. The full constructor hands
 * driveId and the shared fields to Sheet.
 */
package com.priralor.android.notes.models;

import java.util.Date;

public class SheetSync extends Sheet {

    private String codedText;
    private Date updated;

    public SheetSync() {
        super();
        codedText = "";
        updated = new Date();
    }

    public SheetSync(long id, long note_id, String title, String plainText, String codedText,
                     int color, Date updated, String driveId) {
        super(id, note_id, title, plainText, color, driveId);
        this.codedText = codedText;
        this.updated = updated;
    }

    public String getCodedText() {
        return codedText;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setCodedText(String text) {
        codedText = text;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }
}
