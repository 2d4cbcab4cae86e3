/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.spans;

/**
 * Indents paragraphs by a number of pixels (the value).
 */
public class IndentationSpan extends ParagraphSpan<Integer> {

    public IndentationSpan(int margin) {
        super(margin);
    }

    @Override
    public Integer getValue() {
        return mMargin;
    }
}
