/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.converter;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;

import com.onegravity.rteditor.api.RTMediaFactoryImpl;
import com.onegravity.rteditor.api.media.RTImage;
import com.onegravity.rteditor.spans.ForegroundColorSpan;
import com.onegravity.rteditor.spans.ImageSpan;
import com.onegravity.rteditor.spans.LinkSpan;
import com.onegravity.rteditor.spans.StrikethroughSpan;
import com.onegravity.rteditor.spans.StyleSpan;
import com.onegravity.rteditor.spans.UnderlineSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML to spans through android.text.Html; an img tag's scale and rotate attributes (which Html
 * drops) are read here and given to the editor's image spans.
 */
public class ConverterHtmlToSpanned {

    private static final Pattern IMG_TAG = Pattern.compile("<img\\b[^>]*>", Pattern.CASE_INSENSITIVE);

    /** Stands in for each image while Html parses the text. */
    static final Html.ImageGetter PLACEHOLDER_IMAGES = source -> {
        Drawable drawable = new ColorDrawable(Color.TRANSPARENT);
        drawable.setBounds(0, 0, 1, 1);
        return drawable;
    };

    public static Spannable convert(String html, RTMediaFactoryImpl mediaFactory, boolean withMedia) {
        List<int[]> imageAttributes = new ArrayList<>();
        Matcher matcher = IMG_TAG.matcher(html);
        while (matcher.find()) {
            String tag = matcher.group();
            imageAttributes.add(new int[] {intAttribute(tag, "scale", 100), intAttribute(tag, "rotate", 0)});
        }

        SpannableStringBuilder text = new SpannableStringBuilder(
                Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, PLACEHOLDER_IMAGES, null));

        android.text.style.ImageSpan[] images = text.getSpans(0, text.length(), android.text.style.ImageSpan.class);
        Arrays.sort(images, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        for (int i = images.length - 1; i >= 0; i--) {
            android.text.style.ImageSpan image = images[i];
            int start = text.getSpanStart(image);
            int end = text.getSpanEnd(image);
            text.removeSpan(image);
            if (withMedia && image.getSource() != null) {
                int[] attributes = i < imageAttributes.size() ? imageAttributes.get(i) : new int[] {100, 0};
                RTImage rtImage = mediaFactory != null ? mediaFactory.createImage(image.getSource()) : new RTImage(image.getSource());
                text.setSpan(new ImageSpan(rtImage, true, attributes[0], attributes[1]), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                text.delete(start, end);
            }
        }

        // the editor's own span types, so that effects and the HTML writer know them
        for (android.text.style.StyleSpan span : text.getSpans(0, text.length(), android.text.style.StyleSpan.class)) {
            replace(text, span, new StyleSpan(span.getStyle()));
        }
        for (android.text.style.UnderlineSpan span : text.getSpans(0, text.length(), android.text.style.UnderlineSpan.class)) {
            replace(text, span, new UnderlineSpan());
        }
        for (android.text.style.StrikethroughSpan span : text.getSpans(0, text.length(), android.text.style.StrikethroughSpan.class)) {
            replace(text, span, new StrikethroughSpan());
        }
        for (android.text.style.ForegroundColorSpan span : text.getSpans(0, text.length(), android.text.style.ForegroundColorSpan.class)) {
            replace(text, span, new ForegroundColorSpan(span.getForegroundColor()));
        }
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            replace(text, span, new LinkSpan(span.getURL()));
        }
        return text;
    }

    private static void replace(Spannable text, Object oldSpan, Object newSpan) {
        int start = text.getSpanStart(oldSpan);
        int end = text.getSpanEnd(oldSpan);
        text.removeSpan(oldSpan);
        if (start < end) {
            text.setSpan(newSpan, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
    }

    private static int intAttribute(String tag, String name, int defaultValue) {
        Matcher matcher = Pattern.compile("\\b" + name + "=\"(-?\\d+(\\.\\d+)?)\"").matcher(tag);
        return matcher.find() ? Math.round(Float.parseFloat(matcher.group(1))) : defaultValue;
    }
}
