/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.effects;

import android.text.Spannable;
import android.text.Spanned;

import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.spans.RTSpan;
import com.onegravity.rteditor.utils.Selection;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * An effect that puts spans of one type (C, with values V) on the text.
 */
public abstract class SpanEffect<V, C extends RTSpan<V>> {

    private final Class<?> mSpanClazz;

    protected SpanEffect(Class<? extends C> spanClazz) {
        mSpanClazz = spanClazz;
    }

    /**
     * The span type is read from the type arguments of the subclass.
     */
    protected SpanEffect() {
        mSpanClazz = findSpanClass(getClass());
    }

    private static Class<?> findSpanClass(Class<?> clazz) {
        for (Class<?> c = clazz; c != null && c != SpanEffect.class; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                for (Type argument : ((ParameterizedType) type).getActualTypeArguments()) {
                    if (argument instanceof Class && RTSpan.class.isAssignableFrom((Class<?>) argument)) {
                        return (Class<?>) argument;
                    }
                }
            }
        }
        throw new IllegalStateException("No span type for " + clazz);
    }

    protected Class<?> getSpanClazz() {
        return mSpanClazz;
    }

    /**
     * The spans of this effect in the selection, in the order of the text.
     */
    @SuppressWarnings("unchecked")
    public List<RTSpan<V>> getSpans(Spannable str, Selection selection, SpanCollectMode mode) {
        List<RTSpan<V>> result = new ArrayList<>();
        int start = selection.start();
        int end = selection.end();
        for (Object span : str.getSpans(start, end, mSpanClazz)) {
            int spanStart = str.getSpanStart(span);
            int spanEnd = str.getSpanEnd(span);
            boolean take;
            if (!selection.isEmpty()) {
                take = (spanStart < end && spanEnd > start) || (spanStart == spanEnd && spanStart >= start && spanStart <= end);
            } else if (mode == SpanCollectMode.EXACT) {
                take = spanStart <= start && start <= spanEnd;
            } else {
                int flags = str.getSpanFlags(span) & Spanned.SPAN_POINT_MARK_MASK;
                boolean inclusiveStart = flags == Spanned.SPAN_INCLUSIVE_INCLUSIVE || flags == Spanned.SPAN_INCLUSIVE_EXCLUSIVE;
                boolean inclusiveEnd = flags == Spanned.SPAN_INCLUSIVE_INCLUSIVE || flags == Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
                take = (spanStart < start && start < spanEnd) || (start == spanStart && inclusiveStart)
                        || (start == spanEnd && inclusiveEnd);
            }
            if (take) {
                result.add((RTSpan<V>) span);
            }
        }
        result.sort((a, b) -> str.getSpanStart(a) - str.getSpanStart(b));
        return result;
    }

    /**
     * The editor's selection; the whole text when nothing is selected in a text that is not
     * focused is not special-cased.
     */
    protected Selection getSelection(RTEditText editor) {
        return new Selection(Math.max(0, editor.getSelectionStart()), Math.max(0, editor.getSelectionEnd()));
    }

    public void applyToSelection(RTEditText editor, V value) {
        applyToSelection(editor, getSelection(editor), value);
    }

    public abstract void applyToSelection(RTEditText editor, Selection selection, V value);
}
