/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.utils;

/**
 * A range [start, end) of an editor's text.
 */
public class Selection {

    private int mStart;
    private int mEnd;

    public Selection(int start, int end) {
        mStart = Math.min(start, end);
        mEnd = Math.max(start, end);
    }

    public int start() {
        return mStart;
    }

    public int end() {
        return mEnd;
    }

    public boolean isEmpty() {
        return mStart == mEnd;
    }

    /**
     * Widens the range: the start moves left by offsetLeft (not below 0), the end right by
     * offsetRight.
     */
    public Selection offset(int offsetLeft, int offsetRight) {
        mStart = Math.max(0, mStart - offsetLeft);
        mEnd = mEnd + offsetRight;
        return this;
    }

    @Override
    public String toString() {
        return "[" + mStart + ", " + mEnd + ")";
    }
}
