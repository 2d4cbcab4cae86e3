/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.effects;

import android.text.Editable;
import android.text.Spanned;

import com.onegravity.rteditor.spans.RTSpan;
import com.onegravity.rteditor.utils.Paragraph;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the paragraph spans to remove and to add while paragraphs are scanned, and applies
 * them together in process(), so that offsets stay valid during the scan.
 */
public class ParagraphSpanTracker<V> {

    private final List<Object> mRemove = new ArrayList<>();
    private final List<Object> mAddSpans = new ArrayList<>();
    private final List<Paragraph> mAddParagraphs = new ArrayList<>();

    public void clear() {
        mRemove.clear();
        mAddSpans.clear();
        mAddParagraphs.clear();
    }

    public void removeSpans(List<? extends RTSpan<?>> spans, Paragraph paragraph) {
        mRemove.addAll(spans);
    }

    public void addSpan(RTSpan<V> span, Paragraph paragraph) {
        mAddSpans.add(span);
        mAddParagraphs.add(paragraph);
    }

    public void process(Editable str) {
        for (Object span : mRemove) {
            str.removeSpan(span);
        }
        for (int i = 0; i < mAddSpans.size(); i++) {
            Paragraph paragraph = mAddParagraphs.get(i);
            int end = Math.min(paragraph.end(), str.length());
            int start = Math.min(paragraph.start(), end);
            int flags = start == end ? Spanned.SPAN_INCLUSIVE_INCLUSIVE : Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
            str.setSpan(mAddSpans.get(i), start, end, flags);
        }
        clear();
    }
}
