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

import java.lang.reflect.Constructor;

/**
 * An effect with one integer value over a range of characters (a size, a colour...): applying a
 * value replaces the values of the selection, null removes them.
 */
public abstract class SingleSpanEffect<C extends RTSpan<Integer>> extends SpanEffect<Integer, C> {

    protected SingleSpanEffect() {
        super();
    }

    protected SingleSpanEffect(Class<? extends C> spanClazz) {
        super(spanClazz);
    }

    /**
     * A new span of this effect with the value, made through the span type's (int) constructor.
     */
    protected Object newSpan(Integer value) {
        try {
            Constructor<?> constructor = getSpanClazz().getConstructor(int.class);
            return constructor.newInstance(value.intValue());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't create " + getSpanClazz().getName(), e);
        }
    }

    @Override
    public void applyToSelection(RTEditText editor, Selection selection, Integer value) {
        Spannable str = editor.getText();
        for (RTSpan<Integer> span : getSpans(str, selection, SpanCollectMode.SPAN_FLAGS)) {
            int spanStart = str.getSpanStart(span);
            int spanEnd = str.getSpanEnd(span);
            // the parts outside the selection keep their value
            if (spanStart < selection.start()) {
                str.setSpan(newSpan(span.getValue()), spanStart, selection.start(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (spanEnd > selection.end()) {
                str.setSpan(newSpan(span.getValue()), selection.end(), spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            str.removeSpan(span);
        }
        if (value != null) {
            // at a cursor the span is empty and takes what is typed next
            int flags = selection.isEmpty() ? Spanned.SPAN_INCLUSIVE_INCLUSIVE : Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
            str.setSpan(newSpan(value), selection.start(), selection.end(), flags);
        }
    }
}
