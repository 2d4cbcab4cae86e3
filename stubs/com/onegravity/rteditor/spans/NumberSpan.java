/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.spans;

import android.graphics.Canvas;
import android.graphics.Paint;

public class NumberSpan extends ParagraphSpan<Boolean> {

    private final int mNumber;

    public NumberSpan(int number, int margin) {
        super(margin);
        mNumber = number;
    }

    public int getNumber() {
        return mNumber;
    }

    @Override
    public Boolean getValue() {
        return Boolean.TRUE;
    }

    @Override
    protected void drawMark(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom) {
        c.drawText(mNumber + ".", x + dir * mMargin / 4f, baseline, p);
    }
}
