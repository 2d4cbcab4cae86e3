/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.effects;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.Spanned;

import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.spans.RTSpan;
import com.onegravity.rteditor.spans.StrikethroughSpan;
import com.onegravity.rteditor.spans.StyleSpan;
import com.onegravity.rteditor.spans.UnderlineSpan;
import com.onegravity.rteditor.utils.Selection;

/**
 * Bold, italic, underline or strike-through on a range of characters: true sets it on the
 * selection, false takes it off.
 */
public class CharacterEffect extends SpanEffect<Object, RTSpan<Object>> {

    public static final int BOLD = 1;
    public static final int ITALIC = 2;
    public static final int UNDERLINE = 3;
    public static final int STRIKETHROUGH = 4;

    private final int mKind;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public CharacterEffect(int kind) {
        super((Class) (kind == UNDERLINE ? UnderlineSpan.class : kind == STRIKETHROUGH ? StrikethroughSpan.class : StyleSpan.class));
        mKind = kind;
    }

    private Object newSpan() {
        switch (mKind) {
            case BOLD: return new StyleSpan(Typeface.BOLD);
            case ITALIC: return new StyleSpan(Typeface.ITALIC);
            case UNDERLINE: return new UnderlineSpan();
            default: return new StrikethroughSpan();
        }
    }

    private boolean isOwn(Object span) {
        return !(span instanceof StyleSpan) || ((StyleSpan) span).getStyle() == (mKind == BOLD ? Typeface.BOLD : Typeface.ITALIC);
    }

    /**
     * Whether the whole selection (or the cursor) carries the effect.
     */
    public boolean existsInSelection(RTEditText editor) {
        Selection selection = getSelection(editor);
        Spannable str = editor.getText();
        for (RTSpan<Object> span : getSpans(str, selection, SpanCollectMode.SPAN_FLAGS)) {
            if (isOwn(span) && str.getSpanStart(span) <= selection.start() && str.getSpanEnd(span) >= selection.end()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void applyToSelection(RTEditText editor, Selection selection, Object value) {
        Spannable str = editor.getText();
        for (RTSpan<Object> span : getSpans(str, selection, SpanCollectMode.SPAN_FLAGS)) {
            if (!isOwn(span)) {
                continue;
            }
            int spanStart = str.getSpanStart(span);
            int spanEnd = str.getSpanEnd(span);
            if (spanStart < selection.start()) {
                str.setSpan(newSpan(), spanStart, selection.start(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (spanEnd > selection.end()) {
                str.setSpan(newSpan(), selection.end(), spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            str.removeSpan(span);
        }
        if (Boolean.TRUE.equals(value)) {
            int flags = selection.isEmpty() ? Spanned.SPAN_INCLUSIVE_INCLUSIVE : Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
            str.setSpan(newSpan(), selection.start(), selection.end(), flags);
        }
    }
}
