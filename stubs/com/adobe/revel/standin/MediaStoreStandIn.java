/*
 * Stand-in for Android's media store, which Robolectric lacks: a content provider for the
 * authority "media" that serves MediaStore.Images.Media and MediaStore.Images.Thumbnails from an
 * in-memory database, with _data naming real files that openFile opens, and an empty media
 * scanner state. Changes notify the content observers of their uri, as Android does. A test can
 * hold the opening of files, as a slow storage card would.
 */
package com.adobe.revel.standin;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.CountDownLatch;

public class MediaStoreStandIn extends ContentProvider {
    private SQLiteDatabase mDb;
    /** When set, opening a file waits for it, as a slow storage card would. */
    private static volatile CountDownLatch sFileGate;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " title TEXT, mime_type TEXT, bucket_id TEXT, bucket_display_name TEXT, datetaken INTEGER,"
                + " date_added INTEGER, orientation INTEGER DEFAULT 0)");
        mDb.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, image_id INTEGER,"
                + " kind INTEGER, width INTEGER, height INTEGER)");
        return true;
    }

    /** Adds a JPEG file taken now as a photo of the folder it lies in, as the media scanner would. */
    public static Uri addPhoto(ContentResolver cr, File file) {
        ContentValues values = new ContentValues();
        values.put(Images.Media.DATA, file.getAbsolutePath());
        values.put(Images.Media.DISPLAY_NAME, file.getName());
        values.put(Images.Media.TITLE, file.getName());
        values.put(Images.Media.MIME_TYPE, "image/jpeg");
        values.put(Images.Media.BUCKET_ID, String.valueOf(file.getParent().toLowerCase().hashCode()));
        values.put(Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        return cr.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Holds each opening of a file until the returned hold is closed. */
    public static AutoCloseable holdFiles() {
        CountDownLatch gate = new CountDownLatch(1);
        sFileGate = gate;
        return () -> {
            sFileGate = null;
            gate.countDown();
        };
    }

    /** content://media/external/images/{media,thumbnails}[/id] */
    private static String table(Uri uri) {
        // Only the third path segment picks the table, so a video or audio uri such as
        // external/video/media reaches these image tables, unlike Android's separate ones.
        return uri.getPathSegments().get(2);
    }

    private static String where(Uri uri, String selection) {
        return uri.getPathSegments().size() > 3
                ? DatabaseUtils.concatenateWhere(selection, "_id=" + ContentUris.parseId(uri)) : selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.equals(MediaStore.getMediaScannerUri())) {
            return new MatrixCursor(new String[] { MediaStore.MEDIA_SCANNER_VOLUME });
        }
        Cursor cursor = mDb.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insert(table(uri), null, values);
        if (!values.containsKey(Images.Media.DATA)) {
            File file = new File(getContext().getExternalFilesDir("thumbnails"), id + ".jpg");
            mDb.execSQL("UPDATE " + table(uri) + " SET _data=? WHERE _id=?", new Object[] { file.getAbsolutePath(), id });
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDb.update(table(uri), values, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDb.delete(table(uri), where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Every uri is typed image/jpeg here, whereas Android's media store gives a directory type
        // for the images collection and the row's own mime type for a single image.
        return "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        CountDownLatch gate = sFileGate;
        if (gate != null) {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new FileNotFoundException("Interrupted while held: " + uri);
            }
        }
        String path;
        try {
            path = DatabaseUtils.stringForQuery(mDb, "SELECT _data FROM " + table(uri) + " WHERE _id=?",
                    new String[] { uri.getLastPathSegment() });
        } catch (SQLiteDoneException e) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }
}
