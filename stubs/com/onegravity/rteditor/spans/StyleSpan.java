/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.spans;

/**
 * Bold or italic text (android.graphics.Typeface.BOLD / ITALIC).
 */
public class StyleSpan extends android.text.style.StyleSpan implements RTSpan<Integer> {

    public StyleSpan(int style) {
        super(style);
    }

    @Override
    public Integer getValue() {
        return getStyle();
    }
}
