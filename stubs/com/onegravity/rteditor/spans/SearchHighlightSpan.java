/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.spans;

import android.text.style.BackgroundColorSpan;

/**
 * The background of a search match; never written to HTML.
 */
public class SearchHighlightSpan extends BackgroundColorSpan implements RTSpan<Integer> {

    public SearchHighlightSpan(int color) {
        super(color);
    }

    @Override
    public Integer getValue() {
        return getBackgroundColor();
    }
}
