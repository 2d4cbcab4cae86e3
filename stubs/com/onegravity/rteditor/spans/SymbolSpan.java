/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.spans;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A dash in front of a paragraph.
 */
public class SymbolSpan extends ParagraphSpan<Boolean> {

    public SymbolSpan(int margin) {
        super(margin);
    }

    @Override
    public Boolean getValue() {
        return Boolean.TRUE;
    }

    @Override
    protected void drawMark(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom) {
        c.drawText("\u2013", x + dir * mMargin / 4f, baseline, p);
    }
}
