/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.converter;

import android.text.Html;

public class ConverterHtmlToText {

    /**
     * The text of an HTML fragment without its markup; line breaks stay, images are left out.
     * E.g. "a&amp;b<br>c" gives "a&b\nc". Null gives null.
     */
    public static String convert(String html) {
        if (html == null) {
            return null;
        }
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, ConverterHtmlToSpanned.PLACEHOLDER_IMAGES, null)
                .toString().replace("\uFFFC", "");
    }
}
