/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.spans;

import android.text.style.DynamicDrawableSpan;

import com.onegravity.rteditor.api.media.RTImage;

/**
 * A span that shows a media file of the rich text.
 */
public abstract class MediaSpan extends DynamicDrawableSpan {

    protected final RTImage mMedia;

    protected MediaSpan(RTImage media) {
        super(ALIGN_BOTTOM);
        mMedia = media;
    }

    public RTImage getMedia() {
        return mMedia;
    }
}
