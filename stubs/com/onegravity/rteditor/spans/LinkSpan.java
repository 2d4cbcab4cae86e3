/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.spans;

import android.text.Spannable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.View;

import com.onegravity.rteditor.RTEditText;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * A link. Links found in the text by addLinks are marked automatic: they are not written to HTML.
 */
public class LinkSpan extends URLSpan {

    private final boolean mAutomatic;

    public LinkSpan(String url) {
        this(url, false);
    }

    public LinkSpan(String url, boolean automatic) {
        super(url);
        mAutomatic = automatic;
    }

    public boolean isAutomatic() {
        return mAutomatic;
    }

    @Override
    public void onClick(View widget) {
        if (widget instanceof RTEditText) {
            ((RTEditText) widget).onClick(this);
        } else {
            super.onClick(widget);
        }
    }

    /**
     * Marks each web address not yet inside a link with an automatic LinkSpan and returns all web
     * addresses of the text.
     */
    public static ArrayList<String> addLinks(Spannable text) {
        ArrayList<String> urls = new ArrayList<>();
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            urls.add(matcher.group());
            if (text.getSpans(start, end, URLSpan.class).length == 0) {
                text.setSpan(new LinkSpan(matcher.group(), true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return urls;
    }

    /**
     * Removes the automatic links of the text.
     */
    public static void removeAutomaticLinks(Spannable text) {
        for (LinkSpan span : text.getSpans(0, text.length(), LinkSpan.class)) {
            if (span.isAutomatic()) {
                text.removeSpan(span);
            }
        }
    }
}
