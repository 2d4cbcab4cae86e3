/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.utils;

/**
 * One line of an editor's text, from its first character to and including its line break (the
 * last paragraph has none).
 */
public class Paragraph extends Selection {

    private final boolean mIsFirst;
    private final boolean mIsLast;
    private final boolean mIsEmpty;

    public Paragraph(int start, int end, boolean isFirst, boolean isLast, boolean isEmpty) {
        super(start, end);
        mIsFirst = isFirst;
        mIsLast = isLast;
        mIsEmpty = isEmpty;
    }

    public boolean isFirst() {
        return mIsFirst;
    }

    public boolean isLast() {
        return mIsLast;
    }

    /**
     * True when the paragraph holds no text besides its line break.
     */
    @Override
    public boolean isEmpty() {
        return mIsEmpty;
    }

    /**
     * A cursor selects the paragraph it stands in (the position after the last character counts
     * for the last paragraph only); a range selects every paragraph it overlaps.
     */
    public boolean isSelected(Selection selection) {
        if (selection == null) {
            return false;
        }
        if (selection.isEmpty()) {
            int pos = selection.start();
            return pos >= start() && (pos < end() || (mIsLast && pos == end()));
        }
        return selection.start() < end() && selection.end() > start()
                || (start() == end() && selection.start() <= start() && selection.end() >= end());
    }
}
