/*
 * Walks every paragraph of the editor once, numbering them from 1. For each paragraph it sums the
 * values of its indentation spans into a per-line map and hands this effect's SymbolSpans to the
 * shared span tracker. It then calls process on the tracker to apply the queued changes to the
 * text.
 */
package com.onegravity.rteditor.effects;

import android.text.Editable;
import android.util.SparseIntArray;

import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.spans.RTSpan;
import com.onegravity.rteditor.spans.SymbolSpan;
import com.onegravity.rteditor.utils.Paragraph;
import com.onegravity.rteditor.utils.Selection;

import java.util.ArrayList;
import java.util.List;

public class DashEffect extends SpanEffect<Boolean, SymbolSpan> {

	private ParagraphSpanTracker<Boolean> spanTracker = new ParagraphSpanTracker<>();

	@Override
	public synchronized void applyToSelection(RTEditText editText, Selection selection, Boolean attrValue) {
		Editable editable = editText.getText();

		spanTracker.clear();
		// indentation level per line
		SparseIntArray indentationLevelMap = new SparseIntArray();
		SparseIntArray levelsWithDash = new SparseIntArray();
		ArrayList<Paragraph> paragraphs = editText.getParagraphs();
		// Line numbers used as keys in indentationLevelMap start at 1 and rise by one per
		// paragraph.
		int currentLine = 1;
		for (int i = 0, size = paragraphs.size(); i < size; i++, currentLine++) {
			Paragraph paragraph = paragraphs.get(i);

			// determine the indent level
			List<RTSpan<Integer>> indentationSpans = Effects.INDENTATION.getSpans(editable, paragraph, SpanCollectMode.EXACT);
			// The level is the sum of all exact indentation spans; for example, spans of 1 and 2
			// give a level of 3.
			int indentLevel = 0;
			if (!indentationSpans.isEmpty()) {
				indentLevel = 0;
				for (RTSpan<Integer> indentSpan : indentationSpans) {
					indentLevel += indentSpan.getValue();
				}
			}
			indentationLevelMap.put(currentLine, indentLevel);

			List<RTSpan<Boolean>> spans = getSpans(editable, paragraph, SpanCollectMode.SPAN_FLAGS);
			spanTracker.removeSpans(spans, paragraph);

			// the dash state is evaluated but not applied
			boolean hasSpan = !spans.isEmpty();
			String paragraphText = paragraph.toString();
			String dashInfo = "hasDash = " + false;
		}

		spanTracker.process(editable);
	}

}
