/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.effects;

import android.text.Editable;
import android.text.Spannable;

import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.spans.ParagraphSpan;
import com.onegravity.rteditor.spans.RTSpan;
import com.onegravity.rteditor.utils.Paragraph;
import com.onegravity.rteditor.utils.Selection;

import java.util.List;

/**
 * An effect on whole paragraphs (bullets, numbers, indentation). Applying a value sets it on the
 * selected paragraphs; a null or false value takes it off.
 */
public abstract class ParagraphEffect<V, C extends ParagraphSpan<V>> extends SpanEffect<V, C> {

    private final ParagraphSpanTracker<V> mSpanTracker = new ParagraphSpanTracker<>();

    protected ParagraphEffect(Class<C> spanClazz) {
        super(spanClazz);
    }

    /**
     * The span for a paragraph; number counts the paragraphs of the run that carry it (1 for the
     * first).
     */
    protected abstract C newSpan(V value, int number);

    /**
     * Queues this effect's spans of the paragraph for removal.
     */
    public void findSpans2Remove(Spannable str, Paragraph paragraph, ParagraphSpanTracker<?> tracker) {
        tracker.removeSpans(getSpans(str, paragraph, SpanCollectMode.SPAN_FLAGS), paragraph);
    }

    @Override
    public synchronized void applyToSelection(RTEditText editor, Selection selection, V value) {
        Editable str = editor.getText();
        mSpanTracker.clear();
        boolean on = value != null && !Boolean.FALSE.equals(value);
        int number = 0;
        for (Paragraph paragraph : editor.getParagraphs()) {
            List<RTSpan<V>> spans = getSpans(str, paragraph, SpanCollectMode.SPAN_FLAGS);
            mSpanTracker.removeSpans(spans, paragraph);
            V paragraphValue = paragraph.isSelected(selection) ? (on ? value : null)
                    : spans.isEmpty() ? null : spans.get(0).getValue();
            C span = paragraphValue == null ? null : newSpan(paragraphValue, ++number);
            if (span != null) {
                mSpanTracker.addSpan(span, paragraph);
                if (paragraph.isSelected(selection) && Effects.LIST_EFFECTS.contains(this)) {
                    // a paragraph carries one kind of list
                    for (SpanEffect<?, ?> other : Effects.LIST_EFFECTS) {
                        if (other != this) {
                            mSpanTracker.removeSpans(other.getSpans(str, paragraph, SpanCollectMode.SPAN_FLAGS), paragraph);
                        }
                    }
                }
            } else {
                number = 0;
            }
        }
        mSpanTracker.process(str);
    }
}
