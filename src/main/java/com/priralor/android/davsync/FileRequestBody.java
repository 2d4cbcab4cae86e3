/*
 * Streams a file from disk as an OkHttp request body with a fixed content type. The length
 * reported up front is the file size at the time of the call, and writeTo copies the file into the
 * sink chunk by chunk.
 */
package com.priralor.android.davsync;

import com.priralor.android.davsync.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class FileRequestBody extends RequestBody {

    protected File mFile;
    private MediaType mContentType;

    public FileRequestBody(File mFile, MediaType contentType) {
        this.mFile = mFile;
        this.mContentType = contentType;
    }

    @Override
    public long contentLength() {
        return mFile.length();
    }

    @Override
    public MediaType contentType() {
        return mContentType;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(mFile);
            // Each read moves at most 4096 bytes into the sink buffer and the flush passes them
            // on, so the whole file is never held in memory; read returns -1 at end of file.
            while (source.read(sink.buffer(), 1024 * 4) != -1) {
                sink.flush();
            }
        } catch (Exception e) {
            // I/O failures are logged and passed on, so the request fails instead of sending a
            // truncated body.
            Logger.INSTANCE.getLog().log(Level.WARNING, "I/O error", e);
            throw e;
        } finally {
            if (source != null) {
                try {
                    source.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
