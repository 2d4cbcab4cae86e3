/*
 * Stand-in for the rich-text editor library (com.onegravity.rteditor), outside code that no
 * registry serves in the form this project calls: a small working replacement, written for this
 * project.
 */
package com.onegravity.rteditor.utils.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.NoSuchElementException;

/**
 * Reads a text line by line; the reader is not closed here.
 */
public class LineIterator {

    private final BufferedReader mReader;
    private String mNextLine;
    private boolean mFinished;

    public LineIterator(Reader reader) {
        if (reader == null) {
            throw new IllegalArgumentException("Reader must not be null");
        }
        mReader = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
    }

    public boolean hasNext() {
        if (mNextLine != null) {
            return true;
        }
        if (mFinished) {
            return false;
        }
        try {
            mNextLine = mReader.readLine();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        mFinished = mNextLine == null;
        return !mFinished;
    }

    public String nextLine() {
        if (!hasNext()) {
            throw new NoSuchElementException("No more lines");
        }
        String line = mNextLine;
        mNextLine = null;
        return line;
    }
}
