/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.text.Editable;
import android.text.NoCopySpan;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.onegravity.rteditor.api.RTMediaFactoryImpl;
import com.onegravity.rteditor.api.format.RTFormat;
import com.onegravity.rteditor.api.format.RTText;
import com.onegravity.rteditor.api.media.RTImage;
import com.onegravity.rteditor.converter.ConverterSpannedToHtml;
import com.onegravity.rteditor.effects.Effects;
import com.onegravity.rteditor.effects.SpanEffect;
import com.onegravity.rteditor.spans.ImageSpan;
import com.onegravity.rteditor.spans.LinkSpan;
import com.onegravity.rteditor.spans.MediaSpan;
import com.onegravity.rteditor.utils.Paragraph;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * An EditText for rich text, read and written as HTML. It must be registered with an RTManager
 * before text is set.
 */
public class RTEditText extends EditText {

    /**
     * Told when the user long-presses an image of the text.
     */
    public interface ImageShareListener {
        void onImageShare(String path);
    }

    protected boolean mUseRTFormatting = true;
    protected RTMediaFactoryImpl mMediaFactory;
    /** Media in the text when it was set. */
    protected Set<RTImage> mOriginalMedia = new HashSet<>();
    /** Media taken out of the text since it was set. */
    final Set<RTImage> mRemovedMedia = new HashSet<>();

    private RTManager mRTManager;
    private boolean mBlackTheme;
    private ImageShareListener mImageShareListener;
    private int mLastTouchOffset = -1;

    private final SpanWatcher mMediaWatcher = new MediaWatcher();

    public RTEditText(Context context) {
        super(context);
    }

    public RTEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RTEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    void register(RTManager manager, RTMediaFactoryImpl mediaFactory) {
        mRTManager = manager;
        mMediaFactory = mediaFactory;
    }

    void unregister() {
        mRTManager = null;
    }

    protected void assertRegistration() {
        if (mRTManager == null) {
            throw new IllegalStateException("The editor must be registered with an RTManager first");
        }
    }

    /**
     * Sets the content: HTML shown as rich text, or (useRTFormatting false) plain text.
     */
    public void setRichTextEditing(boolean useRTFormatting, String content) {
        assertRegistration();
        mUseRTFormatting = useRTFormatting;
        String text = content == null ? "" : content;
        setText(new RTText(useRTFormatting ? RTFormat.HTML : RTFormat.PLAIN_TEXT, text));
    }

    public boolean usesRTFormatting() {
        return mUseRTFormatting;
    }

    public void setText(RTText text) {
        assertRegistration();
        mOriginalMedia.clear();
        mRemovedMedia.clear();
        if (text.getFormat() instanceof RTFormat.Html && mUseRTFormatting
                || text.getFormat() instanceof RTFormat.Spanned) {
            super.setText(text.convertTo(RTFormat.SPANNED, mMediaFactory, true, false).getText(), BufferType.EDITABLE);
            addSpanWatcher();
            Spannable editable = getText();
            for (MediaSpan span : editable.getSpans(0, editable.length(), MediaSpan.class)) {
                mOriginalMedia.add(span.getMedia());
            }
            Effects.cleanupParagraphs(this);
        } else {
            super.setText(text.convertTo(RTFormat.PLAIN_TEXT, mMediaFactory, false, false).getText());
        }
        onSelectionChanged(0, 0);
    }

    /**
     * The text in the format; withMedia false leaves images out.
     */
    public String getText(RTFormat format, boolean withMedia) {
        Editable text = getText();
        if (format instanceof RTFormat.Html) {
            Spanned spanned = text;
            if (!withMedia || !mUseRTFormatting) {
                SpannableStringBuilder copy = new SpannableStringBuilder(text);
                for (ImageSpan span : copy.getSpans(0, copy.length(), ImageSpan.class)) {
                    copy.removeSpan(span);
                }
                spanned = mUseRTFormatting ? copy : new SpannableStringBuilder(copy.toString());
            }
            return ConverterSpannedToHtml.convert(spanned).replace("\uFFFC", "");
        }
        return text.toString().replace("\uFFFC", "");
    }

    public <V> void applyEffect(SpanEffect<V, ?> effect, V value) {
        if (mUseRTFormatting) {
            effect.applyToSelection(this, value);
        }
    }

    /**
     * The paragraphs of the text; each but the last ends with its line break.
     */
    public ArrayList<Paragraph> getParagraphs() {
        ArrayList<Paragraph> paragraphs = new ArrayList<>();
        String text = getText().toString();
        int start = 0;
        boolean first = true;
        while (true) {
            int lineBreak = text.indexOf('\n', start);
            boolean last = lineBreak < 0;
            int end = last ? text.length() : lineBreak + 1;
            int contentEnd = last ? end : lineBreak;
            boolean empty = text.substring(start, contentEnd).replace("\u200B", "").isEmpty();
            paragraphs.add(new Paragraph(start, end, first, last, empty));
            if (last) {
                return paragraphs;
            }
            first = false;
            start = end;
        }
    }

    public void setBlackTheme(boolean blackTheme) {
        mBlackTheme = blackTheme;
    }

    public boolean isBlackTheme() {
        return mBlackTheme;
    }

    /**
     * Marks the web addresses of the text as links; returns all links of the text.
     */
    @Override
    public URLSpan[] getUrls() {
        LinkSpan.addLinks(getText());
        return super.getUrls();
    }

    /**
     * Leaves editing: the editor loses focus, the keyboard goes and web addresses become links.
     */
    public void exitEditMode() {
        clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        getUrls();
    }

    public void setImageShareListener(ImageShareListener listener) {
        mImageShareListener = listener;
    }

    /**
     * A link of the text was tapped while the editor isn't being edited: the link is opened.
     */
    public void onClick(LinkSpan span) {
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL())));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    protected void addSpanWatcher() {
        Spannable text = getText();
        if (text.getSpanStart(mMediaWatcher) < 0) {
            text.setSpan(mMediaWatcher, 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused && mRTManager != null) {
            mRTManager.setActiveEditor(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mLastTouchOffset = getLayout() == null ? -1 : getOffsetForPosition(event.getX(), event.getY());
        if (event.getAction() == MotionEvent.ACTION_UP && !hasFocus() && mLastTouchOffset >= 0) {
            ClickableSpan[] links = getText().getSpans(mLastTouchOffset, mLastTouchOffset, ClickableSpan.class);
            if (links.length > 0) {
                links[0].onClick(this);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performLongClick() {
        if (mImageShareListener != null && mLastTouchOffset >= 0) {
            int start = Math.max(0, mLastTouchOffset - 1);
            int end = Math.min(getText().length(), mLastTouchOffset + 1);
            ImageSpan[] images = getText().getSpans(start, end, ImageSpan.class);
            if (images.length > 0 && images[0].getImage().getFilePath() != null) {
                mImageShareListener.onImageShare(images[0].getImage().getFilePath());
                return true;
            }
        }
        return super.performLongClick();
    }

    /**
     * Keeps track of images taken out of the text and put back.
     */
    private class MediaWatcher implements SpanWatcher, NoCopySpan {
        @Override
        public void onSpanAdded(Spannable text, Object what, int start, int end) {
            if (what instanceof MediaSpan) {
                mRemovedMedia.remove(((MediaSpan) what).getMedia());
            }
        }

        @Override
        public void onSpanRemoved(Spannable text, Object what, int start, int end) {
            if (what instanceof MediaSpan) {
                mRemovedMedia.add(((MediaSpan) what).getMedia());
            }
        }

        @Override
        public void onSpanChanged(Spannable text, Object what, int ostart, int oend, int nstart, int nend) {
        }
    }
}
