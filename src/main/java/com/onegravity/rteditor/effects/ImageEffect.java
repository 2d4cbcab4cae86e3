/*
 * Resizes or rotates the image span next to the cursor by putting a new ImageSpan with the changed
 * width or rotation over the same text range. It looks one character to each side of the cursor so
 * that it finds an image span touching the cursor.
 */
package com.onegravity.rteditor.effects;

import android.text.Spannable;
import android.text.Spanned;

import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.api.media.RTImage;
import com.onegravity.rteditor.spans.ImageSpan;
import com.onegravity.rteditor.spans.RTSpan;
import com.onegravity.rteditor.utils.Selection;

import java.util.List;

public class ImageEffect extends SingleSpanEffect<ImageSpan> {

	/**
	 * These two widthChange values mean a 90 degree turn instead of a width step.
	 */
	public static final int ROTATE_LEFT = -9000;
	public static final int ROTATE_RIGHT = 9000;

	@Override
	protected final Selection getSelection(RTEditText rtEditText) {
		// The range is widened by one character on each side, with the start kept at 0 or above.
		int START = rtEditText.getSelectionStart() > 0 ? rtEditText.getSelectionStart() - 1 : 0;
		int END = rtEditText.getSelectionEnd() + 1;
		Selection selection = new Selection(START, END);
		return selection;
	}

	/**
	 * Resizes or rotates the image at the cursor.
	 *
	 * ROTATE_LEFT / ROTATE_RIGHT turn the image by 90 degrees, any other value is added to the
	 * image width (the width doesn't go below 10).
	 */
	@Override
	public void applyToSelection(RTEditText editText, Integer widthChange) {
		int START = editText.getSelectionStart() > 0 ? editText.getSelectionStart() - 1 : 0;
		int END = editText.getSelectionEnd();
		// An end of 0 becomes 1, so a cursor at the very start still covers the first character.
		END = END > 0 ? END : 1;
		Selection selection = new Selection(START, END);

		List<RTSpan<Integer>> oldSpans = Effects.IMAGE.getSpans(editText.getText(), selection, SpanCollectMode.EXACT);

		if (!oldSpans.isEmpty()) {
			// replace the image span with a resized / rotated one
			ImageSpan imageSpan = (ImageSpan) oldSpans.get(0);
			Spannable editable = editText.getText();
			RTImage image = imageSpan.getImage();
			int currentWidth = imageSpan.getValue();
			int rotation = imageSpan.getRotateValue();
			if (widthChange == ROTATE_LEFT) {
				rotation -= 90;
			} else if (widthChange == ROTATE_RIGHT) {
				rotation += 90;
			} else if (0 >= (widthChange + currentWidth - 10)) {
				currentWidth = 10;
			} else {
				currentWidth += widthChange;
			}
			// A full turn is stored as 0; for example, 270 plus 90 gives 360, which is stored as
			// 0.
			if (rotation == 360 || rotation == -360) {
				rotation = 0;
			}
			ImageSpan rtSpan = new ImageSpan(image, imageSpan.isSaved(), currentWidth, rotation);
			// The range is read before removeSpan, because a span that has been removed has no
			// start or end left (both read as -1).
			int spanStart = editable.getSpanStart(imageSpan);
			int spanEnd = editable.getSpanEnd(imageSpan);
			editable.removeSpan(imageSpan);
			editable.setSpan(rtSpan, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
}
