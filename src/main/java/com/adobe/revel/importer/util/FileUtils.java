package com.adobe.revel.importer.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * Returns false on any IOException while opening, copying or closing the destination; the
     * destination may then be partly written.
     */
    public static boolean copyFile(final File src, final File dst) {
        boolean result = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(src));
            // make sure the destination directory exists before opening the file
            final File dstParent = dst.getParentFile();
            // The mkdirs result is ignored. If the directory can't be made, FileOutputStream
            // throws and false is returned.
            if (dstParent != null)
                dstParent.mkdirs();
            out = new BufferedOutputStream(new FileOutputStream(dst));

            // Transfer bytes from in to out
            final byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            result = true;
        } catch (final IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
        } finally {
            // Each stream is closed separately, so a failed close doesn't skip the other.
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (final IOException e) {
                    // The buffered bytes are written on close, so the copy is incomplete.
                    result = false;
                }
            }
        }
        return result;
    }
}
