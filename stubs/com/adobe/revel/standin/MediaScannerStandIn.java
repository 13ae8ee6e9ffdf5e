/*
 * Stand-in for Android's media scanner, which Robolectric does not run: a scanned file joins the
 * media store stand-in, and the listener is told its new uri.
 */
package com.adobe.revel.standin;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class MediaScannerStandIn {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        // Unlike Android's asynchronous scanner, this ignores mimeTypes and calls back at once.
        for (String path : paths) {
            Uri uri = MediaStoreStandIn.addPhoto(context.getContentResolver(), new File(path));
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }
}
