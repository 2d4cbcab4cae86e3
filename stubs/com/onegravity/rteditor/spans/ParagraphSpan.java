/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

/**
 * A span that indents whole paragraphs and may draw a mark (bullet, number, box) in the margin of
 * the paragraph's first line.
 */
public abstract class ParagraphSpan<V> implements LeadingMarginSpan, RTSpan<V> {

    protected final int mMargin;

    protected ParagraphSpan(int margin) {
        mMargin = margin;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return mMargin;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
        if (text instanceof Spanned && ((Spanned) text).getSpanStart(this) == start) {
            drawMark(c, p, x, dir, top, baseline, bottom);
        }
    }

    /**
     * Draws the mark of the paragraph's first line; nothing by default.
     */
    protected void drawMark(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom) {
    }
}
