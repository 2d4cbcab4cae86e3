/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.converter;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.TextUtils;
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

import com.onegravity.rteditor.spans.BulletSpan;
import com.onegravity.rteditor.spans.CheckboxSpan;
import com.onegravity.rteditor.spans.ImageSpan;
import com.onegravity.rteditor.spans.IndentationSpan;
import com.onegravity.rteditor.spans.LinkSpan;
import com.onegravity.rteditor.spans.NumberSpan;
import com.onegravity.rteditor.spans.ParagraphSpan;
import com.onegravity.rteditor.spans.SearchHighlightSpan;
import com.onegravity.rteditor.spans.SymbolSpan;
import com.onegravity.rteditor.utils.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Spans to HTML: line breaks become &lt;br/&gt;, images &lt;img src="path" scale="n" rotate="n"&gt;;
 * search highlights and automatic links are left out. A paragraph with a paragraph span is an
 * item, &lt;li&gt;text&lt;br/&gt;&lt;/li&gt;, of the lists it is in: bullets &lt;ul&gt;, numbers
 * &lt;ol&gt;, check boxes &lt;ul style='list-style-type:none;list-style-image:checked'&gt; (or
 * unchecked) with an &lt;a href="CHECKED"&gt;&lt;/a&gt; (or "UNCHECKED") before the text, dashes
 * &lt;ul style='list-style-type:"\2013";'&gt;, and one &lt;ul style='list-style-type:none;'&gt;
 * around them for each level of indentation.
 */
public class ConverterSpannedToHtml {

    /**
     * Unlike the library's converter, whose convert is an instance method taking an output format
     * and returning an RTHtml object, this stub's convert is static and returns the HTML string.
     */
    public static String convert(Spanned text) {
        StringBuilder out = new StringBuilder();
        List<String> open = new ArrayList<>();
        int start = 0;
        while (true) {
            List<String> lists = lists(text, start);
            int end = paragraphEnd(text, start);
            // paragraphs in no list go together, so that their character spans run on
            while (lists.isEmpty() && end < text.length() && lists(text, end).isEmpty()) {
                end = paragraphEnd(text, end);
            }
            int same = 0;
            while (same < open.size() && same < lists.size() && open.get(same).equals(lists.get(same))) {
                same++;
            }
            while (open.size() > same) {
                out.append(open.remove(open.size() - 1).equals("number") ? "</ol>" : "</ul>");
            }
            for (String kind : lists.subList(same, lists.size())) {
                out.append(openTag(kind));
                open.add(kind);
            }
            String kind = lists.isEmpty() ? null : lists.get(lists.size() - 1);
            if (kind != null) {
                out.append("<li>").append(kind.endsWith("checked") ? "<a href=\"" + kind.toUpperCase(Locale.ROOT) + "\"></a>" : "");
            }
            convert(text, start, end, out);
            if (kind != null) {
                out.append("</li>");
            }
            if (end == start || end == text.length() && lists(text, end).isEmpty()) {
                break;
            }
            start = end;
        }
        while (!open.isEmpty()) {
            out.append(open.remove(open.size() - 1).equals("number") ? "</ol>" : "</ul>");
        }
        return out.toString();
    }

    private static int paragraphEnd(Spanned text, int start) {
        int lineBreak = TextUtils.indexOf(text, '\n', start);
        return lineBreak < 0 ? text.length() : lineBreak + 1;
    }

    /**
     * The lists the paragraph that starts there is in, outermost first: a level of indentation
     * each, then its list.
     */
    private static List<String> lists(Spanned text, int start) {
        int indentation = 0;
        String kind = null;
        // Alignment spans fall through here and leave no mark in the HTML, whereas the library's
        // converter writes the alignment of such paragraphs.
        for (ParagraphSpan<?> span : text.getSpans(start, start, ParagraphSpan.class)) {
            if (text.getSpanEnd(span) == start && text.getSpanStart(span) != start) {
                continue;
            }
            if (span instanceof IndentationSpan) {
                indentation += ((IndentationSpan) span).getValue();
            } else if (span instanceof BulletSpan) {
                kind = "bullet";
            } else if (span instanceof NumberSpan) {
                kind = "number";
            } else if (span instanceof SymbolSpan) {
                kind = "dash";
            } else if (span instanceof CheckboxSpan) {
                kind = ((CheckboxSpan) span).getValue() ? "checked" : "unchecked";
            }
        }
        List<String> lists = new ArrayList<>();
        int margin = Helper.getLeadingMarging();
        for (int level = (indentation + margin - 1) / margin; level > 0; level--) {
            lists.add("indent");
        }
        if (kind != null) {
            lists.add(kind);
        }
        return lists;
    }

    private static String openTag(String kind) {
        switch (kind) {
            case "bullet": return "<ul>";
            case "number": return "<ol>";
            case "dash": return "<ul style='list-style-type:\"\\2013\";'>";
            case "indent": return "<ul style='list-style-type:none;'>";
            default: return "<ul style='list-style-type:none;list-style-image:" + kind + "'>";
        }
    }

    private static void convert(Spanned text, int start, int end, StringBuilder out) {
        int next;
        for (int i = start; i < end; i = next) {
            next = text.nextSpanTransition(i, end, CharacterStyle.class);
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
                    out.append("<br/>");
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
    }

    /**
     * Typeface spans give null here, so font families are dropped, unlike the library's converter,
     * which writes the family into the HTML.
     */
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
