/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.effects;

import android.text.Editable;
import android.text.Spanned;

import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.spans.AbsoluteSizeSpan;
import com.onegravity.rteditor.spans.BulletSpan;
import com.onegravity.rteditor.spans.IndentationSpan;
import com.onegravity.rteditor.spans.NumberSpan;
import com.onegravity.rteditor.spans.ParagraphSpan;
import com.onegravity.rteditor.utils.Helper;
import com.onegravity.rteditor.utils.Paragraph;

import java.util.Arrays;
import java.util.List;

/**
 * The effects the editor offers.
 */
public class Effects {

    /**
     * Unlike the library's Effects, this stub offers no effects for typeface, text or background
     * color, superscript, subscript, alignment or links; only the character, size, list,
     * indentation, check box, dash, image and search highlight effects here exist.
     */
    public static final CharacterEffect BOLD = new CharacterEffect(CharacterEffect.BOLD);
    public static final CharacterEffect ITALIC = new CharacterEffect(CharacterEffect.ITALIC);
    public static final CharacterEffect UNDERLINE = new CharacterEffect(CharacterEffect.UNDERLINE);
    public static final CharacterEffect STRIKETHROUGH = new CharacterEffect(CharacterEffect.STRIKETHROUGH);

    /** Font size in pixels. */
    public static final SingleSpanEffect<AbsoluteSizeSpan> FONTSIZE = new SingleSpanEffect<AbsoluteSizeSpan>(AbsoluteSizeSpan.class) {
    };

    public static final ParagraphEffect<Boolean, BulletSpan> BULLET = new ParagraphEffect<Boolean, BulletSpan>(BulletSpan.class) {
        @Override
        protected BulletSpan newSpan(Boolean value, int number) {
            return new BulletSpan(Helper.getLeadingMarging());
        }
    };

    public static final ParagraphEffect<Boolean, NumberSpan> NUMBER = new ParagraphEffect<Boolean, NumberSpan>(NumberSpan.class) {
        @Override
        protected NumberSpan newSpan(Boolean value, int number) {
            return new NumberSpan(number, Helper.getLeadingMarging());
        }
    };

    /** Indentation in pixels. */
    public static final ParagraphEffect<Integer, IndentationSpan> INDENTATION = new ParagraphEffect<Integer, IndentationSpan>(IndentationSpan.class) {
        @Override
        protected IndentationSpan newSpan(Integer value, int number) {
            return value > 0 ? new IndentationSpan(value) : null;
        }
    };

    public static final CheckboxEffect CHECKBOX = new CheckboxEffect();
    public static final DashEffect DASH = new DashEffect();
    public static final ImageEffect IMAGE = new ImageEffect();
    public static final SearchHighlightEffect SEARCH_HIGHLIGHT = new SearchHighlightEffect();

    /** Paragraph marks of which a paragraph carries one at most. */
    static final List<SpanEffect<Boolean, ?>> LIST_EFFECTS = Arrays.asList(BULLET, NUMBER, CHECKBOX);

    /**
     * Stretches every paragraph span over whole paragraphs (after text was added or removed in
     * the middle of one) and drops spans left without text.
     */
    public static void cleanupParagraphs(RTEditText editor) {
        Editable str = editor.getText();
        List<Paragraph> paragraphs = editor.getParagraphs();
        for (ParagraphSpan<?> span : str.getSpans(0, str.length(), ParagraphSpan.class)) {
            int start = str.getSpanStart(span);
            int end = str.getSpanEnd(span);
            Paragraph first = paragraphAt(paragraphs, start);
            Paragraph last = paragraphAt(paragraphs, Math.max(start, end - 1));
            if (first == null || last == null) {
                str.removeSpan(span);
            } else if (first.start() != start || last.end() != end) {
                str.removeSpan(span);
                int flags = first.start() == last.end() ? Spanned.SPAN_INCLUSIVE_INCLUSIVE : Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
                str.setSpan(span, first.start(), last.end(), flags);
            }
        }
    }

    private static Paragraph paragraphAt(List<Paragraph> paragraphs, int position) {
        for (Paragraph paragraph : paragraphs) {
            if (position >= paragraph.start() && (position < paragraph.end() || paragraph.isLast())) {
                return paragraph;
            }
        }
        return null;
    }
}
