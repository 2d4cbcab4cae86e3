/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.spans;

public class ForegroundColorSpan extends android.text.style.ForegroundColorSpan implements RTSpan<Integer> {

    public ForegroundColorSpan(int color) {
        super(color);
    }

    @Override
    public Integer getValue() {
        return getForegroundColor();
    }
}
