/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.spans;

public class StrikethroughSpan extends android.text.style.StrikethroughSpan implements RTSpan<Boolean> {

    @Override
    public Boolean getValue() {
        return Boolean.TRUE;
    }
}
