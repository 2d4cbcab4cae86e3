/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.converter;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.content.res.Resources;

import com.onegravity.rteditor.spans.ImageSpan;
import com.onegravity.rteditor.spans.LinkSpan;
import com.onegravity.rteditor.spans.SearchHighlightSpan;

import java.util.ArrayList;
import java.util.List;

/**
 * Spans to HTML: line breaks become &lt;br&gt;, images &lt;img src="path" scale="n" rotate="n"&gt;;
 * search highlights and automatic links are left out.
 */
public class ConverterSpannedToHtml {

    public static String convert(Spanned text) {
        StringBuilder out = new StringBuilder();
        int length = text.length();
        int next;
        for (int i = 0; i < length; i = next) {
            next = text.nextSpanTransition(i, length, CharacterStyle.class);
            List<String> closeTags = new ArrayList<>();
            ImageSpan image = null;
            for (CharacterStyle span : text.getSpans(i, next, CharacterStyle.class)) {
                if (text.getSpanStart(span) >= next || text.getSpanEnd(span) <= i) {
                    continue;
                }
                if (span instanceof ImageSpan) {
                    image = (ImageSpan) span;
                    continue;
                }
                String[] tags = tags(span);
                if (tags != null) {
                    out.append(tags[0]);
                    closeTags.add(0, tags[1]);
                }
            }
            boolean previousWasSpace = i > 0 && text.charAt(i - 1) == ' ';
            for (int j = i; j < next; j++) {
                char c = text.charAt(j);
                if (c == '\uFFFC') {
                    if (image != null) {
                        out.append("<img src=\"").append(escape(image.getImage().getFilePath()))
                                .append("\" scale=\"").append(image.getValue())
                                .append("\" rotate=\"").append(image.getRotateValue()).append("\">");
                    }
                } else if (c == '\n') {
                    out.append("<br>");
                } else if (c == ' ') {
                    out.append(previousWasSpace ? "&nbsp;" : " ");
                    previousWasSpace = !previousWasSpace;
                    continue;
                } else if (c == '<') {
                    out.append("&lt;");
                } else if (c == '>') {
                    out.append("&gt;");
                } else if (c == '&') {
                    out.append("&amp;");
                } else if (Character.isHighSurrogate(c) && j + 1 < next) {
                    out.append("&#").append(Character.toCodePoint(c, text.charAt(++j))).append(';');
                } else if (c > 0x7E || c < ' ') {
                    out.append("&#").append((int) c).append(';');
                } else {
                    out.append(c);
                }
                previousWasSpace = false;
            }
            for (String closeTag : closeTags) {
                out.append(closeTag);
            }
        }
        return out.toString();
    }

    private static String[] tags(CharacterStyle span) {
        if (span instanceof SearchHighlightSpan || (span instanceof LinkSpan && ((LinkSpan) span).isAutomatic())) {
            return null;
        }
        if (span instanceof StyleSpan) {
            int style = ((StyleSpan) span).getStyle();
            if (style == Typeface.BOLD) {
                return new String[] {"<b>", "</b>"};
            } else if (style == Typeface.ITALIC) {
                return new String[] {"<i>", "</i>"};
            } else if (style == Typeface.BOLD_ITALIC) {
                return new String[] {"<b><i>", "</i></b>"};
            }
        } else if (span instanceof UnderlineSpan) {
            return new String[] {"<u>", "</u>"};
        } else if (span instanceof StrikethroughSpan) {
            return new String[] {"<strike>", "</strike>"};
        } else if (span instanceof SuperscriptSpan) {
            return new String[] {"<sup>", "</sup>"};
        } else if (span instanceof SubscriptSpan) {
            return new String[] {"<sub>", "</sub>"};
        } else if (span instanceof URLSpan) {
            return new String[] {"<a href=\"" + escape(((URLSpan) span).getURL()) + "\">", "</a>"};
        } else if (span instanceof ForegroundColorSpan) {
            return new String[] {String.format("<font color=\"#%06X\">", 0xFFFFFF & ((ForegroundColorSpan) span).getForegroundColor()), "</font>"};
        } else if (span instanceof BackgroundColorSpan) {
            return new String[] {String.format("<span style=\"background-color:#%06X\">", 0xFFFFFF & ((BackgroundColorSpan) span).getBackgroundColor()), "</span>"};
        } else if (span instanceof AbsoluteSizeSpan) {
            AbsoluteSizeSpan size = (AbsoluteSizeSpan) span;
            float px = size.getDip() ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size.getSize(),
                    Resources.getSystem().getDisplayMetrics()) : size.getSize();
            float pt = px / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 1, Resources.getSystem().getDisplayMetrics());
            return new String[] {"<font style=\"font-size:" + Math.round(pt) + "pt\">", "</font>"};
        }
        return null;
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
