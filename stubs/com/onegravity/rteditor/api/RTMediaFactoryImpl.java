/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.api;

import android.content.Context;

import com.onegravity.rteditor.api.media.RTImage;
import com.onegravity.rteditor.api.media.RTMediaType;
import com.onegravity.rteditor.media.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stores the media of rich texts as files in the app's storage. keepStoredMedia: files of media
 * that were in a text when it was loaded are never deleted by the editor.
 */
public class RTMediaFactoryImpl {

    private final Context mContext;
    private final boolean mKeepStoredMedia;

    public RTMediaFactoryImpl(Context context, boolean keepStoredMedia) {
        mContext = context;
        mKeepStoredMedia = keepStoredMedia;
    }

    protected Context getContext() {
        return mContext;
    }

    public boolean keepStoredMedia() {
        return mKeepStoredMedia;
    }

    /**
     * The directory for media of the type.
     */
    protected String getAbsolutePath(RTMediaType type) {
        return new File(mContext.getFilesDir(), type.name().toLowerCase()).getAbsolutePath();
    }

    /**
     * An image of the text that is already a file.
     */
    public RTImage createImage(String filePath) {
        return new RTImage(filePath);
    }

    /**
     * A new empty image file, named from the time.
     */
    public File createImageFile(String mimeType) {
        return MediaUtils.createUniqueFile(new File(getAbsolutePath(RTMediaType.IMAGE)), null, mimeType, false);
    }

    /**
     * Copies the stream into a new image file.
     */
    public RTImage createImage(InputStream in, String originalName, String mimeType) throws IOException {
        File file = MediaUtils.createUniqueFile(new File(getAbsolutePath(RTMediaType.IMAGE)), originalName, mimeType, false);
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        return new RTImage(file.getAbsolutePath());
    }
}
