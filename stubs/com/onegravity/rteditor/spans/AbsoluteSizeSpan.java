/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.spans;

/**
 * A font size in pixels.
 */
public class AbsoluteSizeSpan extends android.text.style.AbsoluteSizeSpan implements RTSpan<Integer> {

    public AbsoluteSizeSpan(int size) {
        super(size);
    }

    @Override
    public Integer getValue() {
        return getSize();
    }
}
