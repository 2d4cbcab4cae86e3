/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.spans;

/**
 * A span of the rich text that carries one value (a flag, a size, a colour...).
 */
public interface RTSpan<V> {
    V getValue();
}
