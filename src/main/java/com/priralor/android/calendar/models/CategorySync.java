/*
 * Category extended with the time of its last change. The no-argument constructor stamps the
 * current time, while the full constructor keeps the given calendar reference as is.
 */
package com.priralor.android.calendar.models;

import java.util.GregorianCalendar;

public class CategorySync extends Category {
    private GregorianCalendar lastChanged;


    public CategorySync() {
        super();
        lastChanged = new GregorianCalendar();
    }

    public CategorySync(int id, int color, String text, GregorianCalendar lastChanged, String googleId, boolean deleted, boolean readOnly, boolean taskVisibility) {
        super(id, color, text, googleId, deleted, readOnly, taskVisibility);

        this.lastChanged = lastChanged;
    }


    public GregorianCalendar getLastChanged() {
        return lastChanged;
    }

    public void setLastChanged(GregorianCalendar lastChanged) {
        this.lastChanged = lastChanged;
    }
}
