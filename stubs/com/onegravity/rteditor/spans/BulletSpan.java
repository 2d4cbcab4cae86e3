/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.spans;

import android.graphics.Canvas;
import android.graphics.Paint;

public class BulletSpan extends ParagraphSpan<Boolean> {

    public BulletSpan(int margin) {
        super(margin);
    }

    @Override
    public Boolean getValue() {
        return Boolean.TRUE;
    }

    @Override
    protected void drawMark(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom) {
        float radius = (bottom - top) / 8f;
        c.drawCircle(x + dir * mMargin / 2f, (top + bottom) / 2f, radius, p);
    }
}
