/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.api.format;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.onegravity.rteditor.api.RTMediaFactoryImpl;
import com.onegravity.rteditor.converter.ConverterHtmlToSpanned;
import com.onegravity.rteditor.converter.ConverterHtmlToText;
import com.onegravity.rteditor.converter.ConverterSpannedToHtml;
import com.onegravity.rteditor.spans.LinkSpan;

/**
 * A text in one of the RTFormats.
 */
public class RTText {

    private final RTFormat mFormat;
    private final CharSequence mText;

    public RTText(RTFormat format, CharSequence text) {
        mFormat = format;
        mText = text;
    }

    public RTFormat getFormat() {
        return mFormat;
    }

    public CharSequence getText() {
        return mText;
    }

    /**
     * The text in another format. withMedia: images of HTML become image spans (else they are
     * left out); autoLink: web addresses of a Spanned result become links.
     */
    public RTText convertTo(RTFormat destFormat, RTMediaFactoryImpl mediaFactory, boolean withMedia, boolean autoLink) {
        if (destFormat.getClass() == mFormat.getClass()) {
            return this;
        }
        String text = mText == null ? "" : mText.toString();
        if (destFormat instanceof RTFormat.PlainText) {
            return new RTText(destFormat, mFormat instanceof RTFormat.Html
                    ? ConverterHtmlToText.convert(text) : text.replace("\uFFFC", ""));
        }
        if (destFormat instanceof RTFormat.Html) {
            Spanned spanned = mText instanceof Spanned ? (Spanned) mText : new SpannableStringBuilder(text);
            return new RTText(destFormat, ConverterSpannedToHtml.convert(spanned));
        }
        Spannable spannable = mFormat instanceof RTFormat.Html
                ? ConverterHtmlToSpanned.convert(text, mediaFactory, withMedia)
                : new SpannableStringBuilder(text);
        if (autoLink) {
            LinkSpan.addLinks(spannable);
        }
        return new RTText(destFormat, spannable);
    }
}
