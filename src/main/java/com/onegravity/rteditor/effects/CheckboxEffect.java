/*
 * Adds or removes a check box on each paragraph of the editor. Selected paragraphs follow
 * attrValue, while the others keep the box they already have. Existing check box spans are handed
 * to the shared span tracker, and a fresh CheckboxSpan that keeps the old checked state is queued
 * in their place. A checked paragraph also gets strikethrough and grey text. Bullet and number
 * spans in the same paragraph are queued on the same tracker. The tracker then changes the
 * Editable in one pass.
 */
package com.onegravity.rteditor.effects;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;

import androidx.core.content.ContextCompat;

import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.spans.CheckboxSpan;
import com.onegravity.rteditor.spans.ForegroundColorSpan;
import com.onegravity.rteditor.spans.RTSpan;
import com.onegravity.rteditor.spans.StrikethroughSpan;
import com.onegravity.rteditor.utils.Helper;
import com.onegravity.rteditor.utils.Paragraph;
import com.onegravity.rteditor.utils.Selection;

import com.priralor.android.essentialpim.R;
import java.util.ArrayList;
import java.util.List;

public class CheckboxEffect extends SpanEffect<Boolean, CheckboxSpan> {

	private ParagraphSpanTracker<Boolean> spanTracker = new ParagraphSpanTracker<>();

	@Override
	public synchronized void applyToSelection(RTEditText editText, Selection selection, Boolean attrValue) {

		Editable editable = editText.getText();

		spanTracker.clear();

		// add / remove check boxes to / from the selected paragraphs
		ArrayList<Paragraph> paragraphs = editText.getParagraphs();
		// Stays -1 unless a check box goes on an empty paragraph; a later empty paragraph
		// overwrites an earlier one, so only the last is kept.
		int emptyParagraphStart = -1;
		for (int i = 0, size = paragraphs.size(); i < size; i++) {
			Paragraph paragraph = paragraphs.get(i);
			List<RTSpan<Boolean>> spans = getSpans(editable, paragraph, SpanCollectMode.SPAN_FLAGS);
			spanTracker.removeSpans(spans, paragraph);

			// A selected paragraph takes attrValue, and an unselected one keeps a box only if it
			// had one. For example, attrValue false on a selected boxed paragraph drops its box.
			boolean hasSpan = !spans.isEmpty();
			// whether this paragraph gets a check box
			boolean doCheck = paragraph.isSelected(selection) ? attrValue : hasSpan;

			if (doCheck) {
				// remember the position of the empty paragraph
				if (paragraph.isEmpty()) {
					emptyParagraphStart = paragraph.start();
				}

				// Strikethrough and the checked grey colour are cleared first, so that a box that
				// is now unchecked shows plain text. Only foreground spans with exactly this
				// colour are removed, so other text colours survive.
				for (Object span: editable.getSpans(paragraph.start(), paragraph.end(), StrikethroughSpan.class)) {
					editable.removeSpan(span);
				}
				for (Object span: editable.getSpans(paragraph.start(), paragraph.end(), ForegroundColorSpan.class)) {
					if (((ForegroundColorSpan)span).getValue().equals(Color.parseColor("#aaaaaa"))) {
						editable.removeSpan(span);
					}
				}

				boolean checked = false;
				if (hasSpan) {
					// keep the checked state of the existing check box
					checked = spans.get(0).getValue();
				}

				// unchecked / checked drawables for the dark and the light theme
				Drawable background = ContextCompat.getDrawable(editText.getContext(), editText.isBlackTheme() ? R.drawable.checkbox_unchecked_dark : R.drawable.checkbox_unchecked_light);
				// A checked box uses EXCLUSIVE_INCLUSIVE spans, so text typed at the end of the
				// paragraph is also struck through and greyed.
				if (checked) {
					background = ContextCompat.getDrawable(editText.getContext(), editText.isBlackTheme() ? R.drawable.checkbox_checked_dark : R.drawable.checkbox_checked_light);
					editable.setSpan(new StrikethroughSpan(), paragraph.start(), paragraph.end(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					editable.setSpan(new ForegroundColorSpan(Color.parseColor("#aaaaaa")), paragraph.start(), paragraph.end(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}

				// re-add the span to the paragraph
				CheckboxSpan check = new CheckboxSpan(checked, background, Helper.getLeadingMarging(), paragraph.isEmpty(), paragraph.isFirst(), paragraph.isLast());
				// The tracker only queues the span here; the Editable is not changed until process
				// runs after the loop.
				spanTracker.addSpan(check, paragraph);

				Effects.NUMBER.findSpans2Remove(editable, paragraph, spanTracker);
				Effects.BULLET.findSpans2Remove(editable, paragraph, spanTracker);
			}
		}

		// The insert must come after process, because it shifts every later offset that the queued
		// paragraph positions refer to.
		spanTracker.process(editable);

		if (emptyParagraphStart >= 0) {
			// insert a zero width space into the empty paragraph
			editable.insert(emptyParagraphStart, "\u200B");
		}
	}

}
