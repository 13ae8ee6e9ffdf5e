/*
 * Stand-in for the thumbnail making of Android's media store, which Robolectric cannot decode
 * for: getThumbnail decodes the image file, keeps the result as a thumbnail of the given kind in
 * the media store stand-in and returns it.
 */
package com.adobe.revel.standin;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore.Images;

import java.io.IOException;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Images.Thumbnails.class)
public class ThumbnailsStandIn {
    @Implementation
    protected static Bitmap getThumbnail(ContentResolver cr, long origId, int kind, BitmapFactory.Options options) {
        Cursor cursor = cr.query(ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, origId),
                new String[] { Images.Media.DATA }, null, null, null);
        String path = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        // The whole image file is decoded at its own size with the caller's options, so kind only
        // labels the stored row, unlike Android, which scales to the kind's thumbnail size.
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path, options);
        if (bitmap != null) {
            ContentValues values = new ContentValues();
            values.put(Images.Thumbnails.IMAGE_ID, origId);
            values.put(Images.Thumbnails.KIND, kind);
            values.put(Images.Thumbnails.WIDTH, bitmap.getWidth());
            values.put(Images.Thumbnails.HEIGHT, bitmap.getHeight());
            Uri uri = cr.insert(Images.Thumbnails.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = cr.openOutputStream(uri)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                return null;
            }
        }
        return bitmap;
    }
}
