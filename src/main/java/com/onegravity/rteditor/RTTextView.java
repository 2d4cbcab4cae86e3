package com.onegravity.rteditor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.onegravity.rteditor.api.format.RTFormat;
import com.onegravity.rteditor.api.format.RTText;
import com.onegravity.rteditor.effects.Effects;
import com.onegravity.rteditor.spans.LinkSpan;
import com.onegravity.rteditor.spans.MediaSpan;

/**
 * A text view that displays rich text content and opens clicked links.
 */
public class RTTextView extends RTEditText {

	public RTTextView(Context context) {
		super(context);
	}

	public RTTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RTTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onClick(LinkSpan span) {
		String link = span.getURL();
		if (!link.startsWith("http://") && !link.startsWith("https://")) {
			link = "http://" + link;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		getContext().startActivity(intent);
	}

	/**
	 * HTML text is converted to spans (or to plain text if rich text formatting is off),
	 * plain text is set as it is.
	 */
	@Override
	public void setText(RTText text) {
		assertRegistration();

		if (text.getFormat() instanceof RTFormat.Html) {
			if (mUseRTFormatting) {
				// convert the text to Spanned and process media URIs
				RTFormat targetFormat = RTFormat.SPANNED;
				CharSequence spanned = text.convertTo(targetFormat, mMediaFactory, true, true).getText();
				// Set as an editable buffer so the span watcher and the media scan below work on
				// the spans of this text.
				super.setText(spanned, TextView.BufferType.EDITABLE);

				// add a span watcher to watch media changes
				addSpanWatcher();

				// keep track of all media that has been added initially
				Spannable editable = getText();
				// Runs after setText so only media spans of the newly set text are recorded.
				for (MediaSpan span : editable.getSpans(0, editable.length(), MediaSpan.class)) {
					mOriginalMedia.add(span.getMedia());
				}

				Effects.cleanupParagraphs(this);

			} else {
				// not using the RT features -> copy plain text from text
				RTFormat targetFormat = RTFormat.PLAIN_TEXT;
				super.setText(text.convertTo(targetFormat, mMediaFactory, false, true).getText());
			}

		} else {
			if (text.getFormat() instanceof RTFormat.PlainText) {
				CharSequence charSequence = text.getText();
				// A null plain text shows as an empty string; any other format leaves the current
				// text unchanged.
				super.setText(charSequence == null ? "" : charSequence.toString());
			}
		}

		// Reached on every path, including an unmatched format, so listeners always see the cursor
		// reset to 0.
		onSelectionChanged(0, 0);
	}

}
