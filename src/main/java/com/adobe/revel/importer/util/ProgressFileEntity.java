/*
 * Sends a file as an HTTP entity and tells a listener the running byte count as the stream is
 * written.
 */
package com.adobe.revel.importer.util;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

/**
 * A file entity that reports the running count of bytes written while it is sent.
 */
public class ProgressFileEntity extends FileEntity {

    public interface FileProgressListener {
        public void onBytesSent(long bytesSent);
    }

    private final FileProgressListener mListener;

    public ProgressFileEntity(final File file, final String contentType, final FileProgressListener listener) {
        super(file, contentType);
        mListener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        super.writeTo(new FilterOutputStream(outstream) {
            // Starts at 0 on each writeTo call, so a resend counts from zero.
            private long mSent;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Writes straight to the wrapped stream, because FilterOutputStream's own array
                // write goes one byte at a time. The reported count is cumulative: 4096 bytes then
                // 1000 bytes report 4096 and then 5096.
                out.write(b, off, len);
                mSent += len;
                mListener.onBytesSent(mSent);
            }
        });
    }
}
