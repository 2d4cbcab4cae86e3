/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.api.format;

/**
 * The forms a rich text can take: HTML, plain text, or Android spans.
 */
public abstract class RTFormat {

    public static final Html HTML = new Html();
    public static final PlainText PLAIN_TEXT = new PlainText();
    public static final Spanned SPANNED = new Spanned();

    public static final class Html extends RTFormat {
    }

    public static final class PlainText extends RTFormat {
    }

    public static final class Spanned extends RTFormat {
    }
}
