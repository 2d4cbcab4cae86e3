/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.api.media;

import java.io.File;

/**
 * An image of the rich text, kept as a file.
 */
public class RTImage {

    private final String mFilePath;

    public RTImage(String filePath) {
        mFilePath = filePath;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String getFileName() {
        return mFilePath == null ? null : new File(mFilePath).getName();
    }

    public boolean exists() {
        return mFilePath != null && new File(mFilePath).isFile();
    }

    /**
     * Deletes the image file.
     */
    public void remove() {
        if (mFilePath != null) {
            new File(mFilePath).delete();
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RTImage && String.valueOf(mFilePath).equals(String.valueOf(((RTImage) o).mFilePath));
    }

    @Override
    public int hashCode() {
        return String.valueOf(mFilePath).hashCode();
    }

    @Override
    public String toString() {
        return mFilePath;
    }
}
