/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

/**
 * A check box in front of a paragraph; the value tells whether it is checked.
 */
public class CheckboxSpan extends ParagraphSpan<Boolean> {

    private final boolean mChecked;
    private final Drawable mDrawable;
    private final boolean mIsEmpty;
    private final boolean mIsFirst;
    private final boolean mIsLast;

    public CheckboxSpan(boolean checked, Drawable drawable, int margin, boolean isEmpty, boolean isFirst, boolean isLast) {
        super(margin);
        mChecked = checked;
        mDrawable = drawable;
        mIsEmpty = isEmpty;
        mIsFirst = isFirst;
        mIsLast = isLast;
    }

    @Override
    public Boolean getValue() {
        return mChecked;
    }

    public boolean isEmpty() {
        return mIsEmpty;
    }

    public boolean isFirst() {
        return mIsFirst;
    }

    public boolean isLast() {
        return mIsLast;
    }

    @Override
    protected void drawMark(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom) {
        if (mDrawable == null) {
            return;
        }
        int size = Math.min(bottom - top, mMargin) * 3 / 4;
        int left = dir > 0 ? x + (mMargin - size) / 2 : x - (mMargin + size) / 2;
        int boxTop = (top + bottom - size) / 2;
        mDrawable.setBounds(left, boxTop, left + size, boxTop + size);
        mDrawable.draw(c);
    }
}
