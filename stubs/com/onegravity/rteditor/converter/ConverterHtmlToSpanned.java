/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.converter;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.TypedValue;

import com.onegravity.rteditor.api.RTMediaFactoryImpl;
import com.onegravity.rteditor.api.media.RTImage;
import com.onegravity.rteditor.spans.AbsoluteSizeSpan;
import com.onegravity.rteditor.spans.BulletSpan;
import com.onegravity.rteditor.spans.CheckboxSpan;
import com.onegravity.rteditor.spans.ForegroundColorSpan;
import com.onegravity.rteditor.spans.ImageSpan;
import com.onegravity.rteditor.spans.IndentationSpan;
import com.onegravity.rteditor.spans.LinkSpan;
import com.onegravity.rteditor.spans.NumberSpan;
import com.onegravity.rteditor.spans.StrikethroughSpan;
import com.onegravity.rteditor.spans.StyleSpan;
import com.onegravity.rteditor.spans.SymbolSpan;
import com.onegravity.rteditor.spans.UnderlineSpan;
import com.onegravity.rteditor.utils.Helper;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML to spans through android.text.Html; an img tag's scale and rotate attributes (which Html
 * drops) are read here and given to the editor's image spans. Each list item becomes a paragraph
 * with the editor's paragraph span of its list (see ConverterSpannedToHtml), as does a line that
 * starts with a check box anchor, &lt;a href="CHECKED"&gt;&lt;/a&gt; or "UNCHECKED" (the form the
 * syncs bring check boxes in). A font tag's font-size in points becomes the editor's size span.
 */
public class ConverterHtmlToSpanned {

    private static final Pattern IMG_TAG = Pattern.compile("<img\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern FONT_TAG = Pattern.compile("<(/?)font\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern FONT_SIZE = Pattern.compile("font-size:\\s*(\\d+(\\.\\d+)?)pt", Pattern.CASE_INSENSITIVE);
    private static final Pattern LIST_TAG = Pattern.compile("<(/?)(ul|ol|li)\\b[^>]*>|<a href=\"[^\"]*CHECKED\"></a>", Pattern.CASE_INSENSITIVE);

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

        ListHandler lists = new ListHandler();
        SpannableStringBuilder text = new SpannableStringBuilder(
                Html.fromHtml(markLists(markSizes(html)), Html.FROM_HTML_MODE_LEGACY, PLACEHOLDER_IMAGES, lists));
        lists.setSpans(text);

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

    /**
     * Renames the list tags and check box anchors to tags that Html hands to the ListHandler, the
     * kind of a list in its name; a br between two items goes, as each item is a paragraph.
     */
    private static String markLists(String html) {
        String marked = html.replaceAll("(?i)</li>\\s*<br\\s*/?>", "</li>");
        StringBuilder out = new StringBuilder();
        Deque<String> open = new ArrayDeque<>();
        Matcher matcher = LIST_TAG.matcher(marked);
        int last = 0;
        while (matcher.find()) {
            String tag = matcher.group();
            out.append(marked, last, matcher.start());
            last = matcher.end();
            if (matcher.group(2) == null) {
                String name = tag.contains("UNCHECKED") ? "rtboxunchecked" : "rtboxchecked";
                out.append('<').append(name).append("></").append(name).append('>');
            } else if (matcher.group(2).equalsIgnoreCase("li")) {
                out.append(matcher.group(1).isEmpty() ? "<rtitem>" : "</rtitem>");
            } else if (matcher.group(1).isEmpty()) {
                open.push("rtlist" + listKind(tag.toLowerCase(Locale.ROOT)));
                out.append('<').append(open.peek()).append('>');
            } else if (!open.isEmpty()) {
                out.append("</").append(open.pop()).append('>');
            }
        }
        return out.append(marked.substring(last)).toString();
    }

    /**
     * Puts an rtsize tag, the size in points in its name, inside each font tag that has a
     * font-size (as ConverterSpannedToHtml writes it), since Html reads no font-size.
     */
    private static String markSizes(String html) {
        StringBuilder out = new StringBuilder();
        Deque<String> closing = new ArrayDeque<>();
        Matcher matcher = FONT_TAG.matcher(html);
        int last = 0;
        while (matcher.find()) {
            out.append(html, last, matcher.start());
            last = matcher.end();
            if (!matcher.group(1).isEmpty()) {
                out.append(closing.isEmpty() ? matcher.group() : closing.pop());
                continue;
            }
            Matcher size = FONT_SIZE.matcher(matcher.group());
            String name = size.find() ? "rtsize" + Math.round(Float.parseFloat(size.group(1))) : null;
            out.append(matcher.group()).append(name == null ? "" : "<" + name + ">");
            closing.push(name == null ? "</font>" : "</" + name + "></font>");
        }
        return out.append(html.substring(last)).toString();
    }

    /**
     * The kind of list an opening ul or ol tag starts, as ConverterSpannedToHtml writes them.
     */
    private static String listKind(String tag) {
        if (tag.startsWith("<ol")) {
            return "number";
        } else if (tag.contains("unchecked")) {
            return "unchecked";
        } else if (tag.contains("checked")) {
            return "checked";
        } else if (tag.contains("2013")) {
            return "dash";
        }
        return tag.contains("list-style-type:none") ? "indent" : "bullet";
    }

    /**
     * Notes, while Html parses, where each list item (or check box anchor) starts, with its kind,
     * its indentation level and its number; each item starts a line and ends it. Each rtsize
     * tag's text gets its size span once the text is whole.
     */
    private static class ListHandler implements Html.TagHandler {
        private final Deque<String> mLists = new ArrayDeque<>();
        private final Deque<Integer> mNumbers = new ArrayDeque<>();
        private final Map<Integer, String[]> mItems = new LinkedHashMap<>();
        private final Deque<Integer> mSizeStarts = new ArrayDeque<>();
        private final List<int[]> mSizes = new ArrayList<>();
        private int mAddedBreak = -1;

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            if (tag.startsWith("rtlist") && opening) {
                mLists.push(tag.substring("rtlist".length()));
                mNumbers.push(0);
            } else if (tag.startsWith("rtlist")) {
                mLists.pop();
                mNumbers.pop();
            } else if (tag.equals("rtitem") && opening && !mLists.isEmpty()) {
                startLine(output);
                String kind = mLists.peek();
                mNumbers.push(mNumbers.pop() + 1);
                int level = kind.equals("indent") ? mLists.size() : mLists.size() - 1;
                mItems.put(output.length(), new String[] {kind, String.valueOf(level), String.valueOf(mNumbers.peek())});
            } else if (tag.equals("rtitem")) {
                mAddedBreak = startLine(output) ? output.length() - 1 : mAddedBreak;
            } else if (tag.startsWith("rtsize") && opening) {
                mSizeStarts.push(output.length());
            } else if (tag.startsWith("rtsize") && !mSizeStarts.isEmpty()) {
                int start = mSizeStarts.pop();
                float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT,
                        Integer.parseInt(tag.substring("rtsize".length())), Resources.getSystem().getDisplayMetrics());
                mSizes.add(new int[] {start, output.length(), Math.round(px)});
            } else if (tag.startsWith("rtbox") && opening) {
                String[] item = mItems.get(output.length());
                String kind = tag.substring("rtbox".length());
                if (item != null) {
                    item[0] = kind;
                } else {
                    mItems.put(output.length(), new String[] {kind, String.valueOf(mLists.size()), "0"});
                }
            }
        }

        /** Ends the line unless one has just ended; true when a line break was added. */
        private static boolean startLine(Editable output) {
            if (output.length() == 0 || output.charAt(output.length() - 1) == '\n') {
                return false;
            }
            output.append('\n');
            return true;
        }

        /**
         * Sets the size spans, and the paragraph spans of the items on their lines; the break
         * added after a last item at the end of the text goes.
         */
        void setSpans(SpannableStringBuilder text) {
            if (mAddedBreak >= 0 && mAddedBreak == text.length() - 1) {
                text.delete(mAddedBreak, text.length());
            }
            for (int[] size : mSizes) {
                if (size[0] < Math.min(size[1], text.length())) {
                    text.setSpan(new AbsoluteSizeSpan(size[2]), size[0], Math.min(size[1], text.length()), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
            int margin = Helper.getLeadingMarging();
            for (Map.Entry<Integer, String[]> item : mItems.entrySet()) {
                int position = Math.min(item.getKey(), text.length());
                int start = text.toString().lastIndexOf('\n', position - 1) + 1;
                int lineBreak = text.toString().indexOf('\n', position);
                int end = lineBreak < 0 ? text.length() : lineBreak + 1;
                int flags = start == end ? Spanned.SPAN_INCLUSIVE_INCLUSIVE : Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
                String kind = item.getValue()[0];
                int level = Integer.parseInt(item.getValue()[1]);
                if (level > 0) {
                    text.setSpan(new IndentationSpan(level * margin), start, end, flags);
                }
                Object span = null;
                if (kind.equals("bullet")) {
                    span = new BulletSpan(margin);
                } else if (kind.equals("number")) {
                    span = new NumberSpan(Integer.parseInt(item.getValue()[2]), margin);
                } else if (kind.equals("dash")) {
                    span = new SymbolSpan(margin);
                } else if (kind.endsWith("checked")) {
                    span = new CheckboxSpan(kind.equals("checked"), null, margin,
                            text.subSequence(start, end).toString().replace("\u200B", "").trim().isEmpty(), start == 0, lineBreak < 0);
                }
                if (span != null) {
                    text.setSpan(span, start, end, flags);
                }
            }
        }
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
