/*
 * Keeps one SQLite table of per-image upload status rows, keyed by user name, media id and album
 * id, in a database file under the app's external files directory, and offers query, insert,
 * update and delete operations on it. A single lazily created instance holds the database helper,
 * a set of change observers and a flag that tracks whether external storage is mounted; a
 * broadcast receiver changes that flag and closes or replaces the helper as media is ejected or
 * mounted. Each data method checks the flag first and, when storage is not mounted, touches
 * nothing and returns a neutral value: a null cursor, 0 rows, an id of -1, NOT_UPLOADED or 0.
 * Writes that change at least one row then call notifyObservers, and cancelAll notifies after its
 * transaction whenever storage is mounted.
 */
package com.adobe.revel.importer.provider;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.adobe.revel.importer.WichiCamApp;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Provides access to a database of upload image status. Each status is either not-uploaded,
 * uploaded, queued, or uploading.
 */
public class UploadStatusProvider
{
    private static final String TAG = "UploadStatusProvider";

    private static final String DATABASE_NAME = "revel_upload_status.db";
    /**
     * onUpgrade below drops the table, so an upgrade to this version discards every stored status
     * rather than migrating it.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String UPLOAD_STATUS_TABLE_NAME = "upload_status";

    /**
     * Not final because the media-mounted branch of mUnmountReceiver may replace it with a new
     * helper.
     */
    private DatabaseHelper mDBHelper;
    /**
     * A HashSet, so registering the same observer twice keeps one entry and that observer is
     * dispatched once per change.
     */
    private Set<ContentObserver> mObservers = new HashSet<ContentObserver>();
    /**
     * Set in the constructor from the current storage state and afterwards only by
     * mUnmountReceiver; every data method reads it before opening the database.
     */
    private AtomicBoolean mMediaMounted;

    private static class DatabaseHelper extends ExternalDatabaseHelper
    {
        DatabaseHelper(Context context)
        {
            // The database file sits in the app-specific external files directory, which is why
            // the provider follows the storage mount state.
            super(context, new File(context.getExternalFilesDir(null), DATABASE_NAME),
                    null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // status, previous_status and upload_state have no column defaults, so
            // createUploadStatus fills them in; _id is the row id that inserts return and the
            // id-based methods select on.
            db.execSQL("CREATE TABLE " + UPLOAD_STATUS_TABLE_NAME + " (" +
                UploadStatus.Status._ID + " INTEGER PRIMARY KEY," +
                UploadStatus.Status.USER_NAME + " TEXT," +
                UploadStatus.Status.IMAGE_ID + " INTEGER," +
                UploadStatus.Status.STATUS + " INTEGER," +
                UploadStatus.Status.UPLOAD_STATE + " INTEGER," +
                UploadStatus.Status.PREVIOUS_STATUS + " INTEGER," +
                UploadStatus.Status.ALBUM_ID + " TEXT," +
                UploadStatus.Status.CAPTION + " TEXT," +
                UploadStatus.Status.ASSET_ID + " TEXT," +
                UploadStatus.Status.REVISION_ID + " TEXT" +
                ");");

            // Covers the user, image and album equality lookups done by getUploadStatusId,
            // getUploadStatus and UploadStatus.getCarouselIds.
            db.execSQL("CREATE INDEX imageStatusIndex ON " + UPLOAD_STATUS_TABLE_NAME + " (" +
                UploadStatus.Status.USER_NAME + "," +
                UploadStatus.Status.IMAGE_ID + "," +
                UploadStatus.Status.ALBUM_ID + " )");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion +
              ", which will destroy all old data");

            // Rows are thrown away, not migrated; onCreate then rebuilds the table and the index
            // from scratch.
            db.execSQL("DROP TABLE IF EXISTS " + UPLOAD_STATUS_TABLE_NAME);
            db.execSQL("DROP INDEX IF EXISTS imageStatusIndex");
            onCreate(db);
        }
    }

    /**
     * sInstance is built when this nested class is first initialized, which happens on the first
     * getInstance call, and class initialization runs it once even with concurrent callers.
     */
    private static class SingletonHolder {
        private static final UploadStatusProvider sInstance = new UploadStatusProvider();
    }

    public static UploadStatusProvider getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * On eject the flag is cleared before the helper is closed, so data methods starting
     * afterwards skip the database. On mount a new helper is built only when the current one
     * reports its database file missing, and the flag is set last so methods resume only once a
     * helper is in place.
     */
    private final BroadcastReceiver mUnmountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
                mMediaMounted.set(false);
                closeDB();
            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
                if(!mDBHelper.dataBaseFileExists()) {
                    Application app = WichiCamApp.getInstance();
                    mDBHelper = new DatabaseHelper(app.getApplicationContext());
                }
                mMediaMounted.set(true);
            }
        }
    };

    /**
     * Private so getInstance is the only way in; it needs WichiCamApp.getInstance() to return the
     * running application on first use, since that supplies the context for the helper and the
     * receiver.
     */
    private UploadStatusProvider()
    {
        String state = Environment.getExternalStorageState();
        mMediaMounted = new AtomicBoolean();
        // Only the exact MEDIA_MOUNTED state counts; other states such as read-only mounted leave
        // the flag false and disable all data methods.
        mMediaMounted.set(state.equals(Environment.MEDIA_MOUNTED));

        Application app = WichiCamApp.getInstance();
        mDBHelper = new DatabaseHelper(app.getApplicationContext());

        IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media broadcasts carry a file: data URI, so the filter must name the file scheme or
        // neither action would match.
        iFilter.addDataScheme("file");
        app.getApplicationContext().registerReceiver(mUnmountReceiver, iFilter);
    }

    /**
     * Returns null when storage is not mounted, so callers must check for null before moving the
     * cursor, and they must close any cursor returned.
     */
    public final Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Cursor cursor = null;

        if(mMediaMounted.get())
        {
            String orderBy;
            // A null or empty sort order falls back to DEFAULT_SORT_ORDER, giving rows in
            // ascending _id order.
            if (TextUtils.isEmpty(sortOrder))
            {
                orderBy = UploadStatus.Status.DEFAULT_SORT_ORDER;
            }
            else
            {
                orderBy = sortOrder;
            }

            SQLiteDatabase db = mDBHelper.getReadableDatabase();

            cursor = db.query(UPLOAD_STATUS_TABLE_NAME, projection, selection, selectionArgs, null, null, orderBy);
        }

        return cursor;
    }

    /**
     * Values and where go straight to SQLiteDatabase.update, so a null where updates every row; 0
     * is returned both for no match and for unmounted storage, and observers fire only for a
     * nonzero count.
     */
    public int update(ContentValues values, String where, String[] selectionArg)
    {
        int updateCount = 0;

        if(mMediaMounted.get())
        {
            final SQLiteDatabase db = mDBHelper.getWritableDatabase();

            updateCount = db.update(UPLOAD_STATUS_TABLE_NAME, values, where, selectionArg);

            if (updateCount > 0)
            {
                notifyObservers();
            }
        }
        return updateCount;
    }

    /**
     * Same pattern as update: a null where deletes every row, and observers are notified only when
     * at least one row was removed.
     */
    public int delete(String where, String[] selectionArgs)
    {
        int deleteCount = 0;

        if(mMediaMounted.get())
        {
            final SQLiteDatabase db = mDBHelper.getWritableDatabase();

            deleteCount = db.delete(UPLOAD_STATUS_TABLE_NAME, where, selectionArgs);

            if(deleteCount > 0) {
                notifyObservers();
            }
        }

        return deleteCount;
    }

    /**
     * Get the status id associated with the specified image and user. If no such image exists,
     * create one if directed.
     *
     * @param user Name of user owning the image
     * @param imageId MediaStore ID of the image
     * @param albumId Id of the Revel album to be used in getting status
     * @param createIfDoesNotExist If set create status if current doesn't exist
     * @return The status id, -1 if status doesn't exist and createIfDoesNotExist isn't true
     */
    public final long getUploadStatusId(String user, long imageId, String albumId, String caption,
        boolean createIfDoesNotExist)
    {
        // -1 stands both for no match without creation and for a failed insert from
        // createUploadStatus.
        long statusId = -1;

        if(mMediaMounted.get())
        {
            final String rawQuery = "SELECT " +
                UploadStatus.Status._ID + " FROM " +
                UPLOAD_STATUS_TABLE_NAME + " WHERE " +
                UploadStatus.Status.IMAGE_ID + "=? AND " +
                UploadStatus.Status.USER_NAME + "=? AND " +
                UploadStatus.Status.ALBUM_ID + "=?";

            // The order of these arguments must follow the placeholders: image id, then user, then
            // album.
            final String[] selectionArgs = new String[] { Long.toString(imageId), user, albumId };

            final SQLiteDatabase db = mDBHelper.getReadableDatabase();
            Cursor cursor = null;
            try
            {
                cursor = db.rawQuery(rawQuery, selectionArgs);
                // If several rows share the same user, image and album, the id of the first row
                // the query returns is used.
                if (cursor != null && cursor.moveToFirst())
                {
                    int index = cursor.getColumnIndex(UploadStatus.Status._ID);
                    statusId = cursor.getInt(index);
                }
                else
                {
                    if (createIfDoesNotExist)
                    {
                        // ContentValues.put keeps a key even for a null value, so a null caption
                        // still passes the CAPTION check in createUploadStatus and a null albumId
                        // is stored as NULL instead of getting the empty-string default.
                        ContentValues values = new ContentValues();
                        values.put(UploadStatus.Status.USER_NAME, user);
                        values.put(UploadStatus.Status.IMAGE_ID, imageId);
                        values.put(UploadStatus.Status.ALBUM_ID, albumId);
                        values.put(UploadStatus.Status.CAPTION, caption);

                        statusId = createUploadStatus(values);
                    }
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        return statusId;
    }

    /**
     * Works on a copy of initialValues so the defaults added below never alter the caller's
     * object. The required-key checks run only when storage is mounted; otherwise -1 is returned
     * without any validation.
     */
    public final long createUploadStatus(ContentValues initialValues)
    {
        long rowId = -1;

        if(mMediaMounted.get())
        {
            ContentValues values;

            if (initialValues != null)
            {
                values = new ContentValues(initialValues);
            }
            else
            {
                values = new ContentValues();
            }

            // Only the presence of a key is checked, so a key mapped to null passes.
            if (!values.containsKey(UploadStatus.Status.IMAGE_ID))
            {
                throw new IllegalArgumentException("Content must include an IMAGE_ID field");
            }

            if (!values.containsKey(UploadStatus.Status.USER_NAME))
            {
                throw new IllegalArgumentException("Content must include a USER_NAME field");
            }

            if (!values.containsKey(UploadStatus.Status.CAPTION))
            {
                throw new IllegalArgumentException("Content must include a CAPTION field");
            }

            if (!values.containsKey(UploadStatus.Status.STATUS))
            {
                values.put(UploadStatus.Status.STATUS, UploadStatus.Status.NOT_UPLOADED);
            }

            if (!values.containsKey(UploadStatus.Status.PREVIOUS_STATUS))
            {
                values.put(UploadStatus.Status.PREVIOUS_STATUS, UploadStatus.Status.NOT_UPLOADED);
            }

            if (!values.containsKey(UploadStatus.Status.ALBUM_ID))
            {
                values.put(UploadStatus.Status.ALBUM_ID, "");
            }

            if (!values.containsKey(UploadStatus.Status.UPLOAD_STATE))
            {
                values.put(UploadStatus.Status.UPLOAD_STATE, 0);
            }

            final SQLiteDatabase db = mDBHelper.getWritableDatabase();

            // db.insert reports failure by returning -1 instead of throwing, so the transaction
            // still ends as successful; observers are notified only for a real row id.
            db.beginTransaction();
            try
            {
                rowId = db.insert(UPLOAD_STATUS_TABLE_NAME, null, values);
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }

            if (rowId != -1) {
                notifyObservers();
            }
        }
        return rowId;
    }

    /**
     * Gets the upload status of the image in the specified album for the specified user
     *
     * @param user Name of user owning the image
     * @param imageId Media Store ID of the image
     * @param albumId Id of the Revel album to be used in getting status
     *
     * @return Upload status, or NOT_UPLOADED if no status record exists
     */
    public final int getUploadStatus(String user, long imageId, String albumId) {

        // NOT_UPLOADED is also the result for a missing row and for unmounted storage, so callers
        // cannot tell those cases from a stored NOT_UPLOADED.
        int uploadStatus = UploadStatus.Status.NOT_UPLOADED;

        if(mMediaMounted.get()) {
            final SQLiteDatabase db = mDBHelper.getReadableDatabase();

            final String rawQuery = "SELECT " +
                    UploadStatus.Status.STATUS + " FROM " +
                    UPLOAD_STATUS_TABLE_NAME + " WHERE " +
                    UploadStatus.Status.IMAGE_ID + "=? AND " +
                    UploadStatus.Status.USER_NAME + "=? AND " +
                    UploadStatus.Status.ALBUM_ID + "=?";

            final String[] selectionArgs = new String[]{Long.toString(imageId), user, albumId};

            Cursor cursor = null;
            try {
                cursor = db.rawQuery(rawQuery, selectionArgs);
                if (cursor != null && cursor.moveToFirst()) {
                    final int statusIndex = cursor.getColumnIndex(UploadStatus.Status.STATUS);
                    uploadStatus = cursor.getInt(statusIndex);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return uploadStatus;
    }

    /**
     * Sets the upload status of the image specified by the status record id
     *
     * @param statusId Id of the status record
     * @param status Upload status
     * @param setPreviousStatus If flag is set, save the current status before updating the status
     *
     * @return Number of status records updated
     */
    public final int setUploadStatus(long statusId, int status, boolean setPreviousStatus)
    {
        // Both statements share one transaction, so previous_status and status change together or
        // not at all.
        int rowsUpdated = 0;

        if(mMediaMounted.get()) {
            final SQLiteDatabase db = mDBHelper.getWritableDatabase();

            db.beginTransaction();
            try {
                final String[] selectionArgs = new String[]{Long.toString(statusId)};

                // This copy must run before the status update, because previous_status=status
                // reads the stored value. Example: a row at QUEUED (2) set to UPLOADING (3) with
                // the flag gets previous_status 2, then status 3; reversing the order would store
                // 3 in both.
                if (setPreviousStatus) {
                    final String sql = "UPDATE " + UPLOAD_STATUS_TABLE_NAME +
                            " SET " + UploadStatus.Status.PREVIOUS_STATUS + "=" +
                            UploadStatus.Status.STATUS + " WHERE " + UploadStatus.Status._ID + "=?";
                    db.execSQL(sql, selectionArgs);
                }

                ContentValues values = new ContentValues();
                values.put(UploadStatus.Status.STATUS, status);

                String where = UploadStatus.Status._ID + "=?";
                // Only this update's count is returned, since execSQL reports none; for a missing
                // id both statements match nothing and the result is 0.
                rowsUpdated = db.update(UPLOAD_STATUS_TABLE_NAME, values, where, selectionArgs);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            if (rowsUpdated > 0) {
                notifyObservers();
            }
        }
        return rowsUpdated;
    }

    /**
     * Sets the upload status of multiple status record ids
     *
     * @param statusIds Ids of the status records
     * @param status Upload status
     * @param setPreviousStatus If flag is set, save the current status before updating the status
     *
     * @return Number of image statii update
     */
    public final int setUploadStatus(long[] statusIds, int status, boolean setPreviousStatus)
    {
        // The whole batch runs in one transaction and notifies observers once, not once per id.
        int totalRowsUpdated = 0;

        if(mMediaMounted.get()) {
            final SQLiteDatabase db = mDBHelper.getWritableDatabase();

            db.beginTransaction();
            try {

                // One ContentValues serves every id because only the status value is written.
                ContentValues values = new ContentValues();
                values.put(UploadStatus.Status.STATUS, status);

                // An empty array updates nothing and sends no notification. A repeated id is
                // updated and counted twice: ids {5,5} moving status 2 to 3 with the flag give
                // previous_status 3 and a total of 2.
                for (int i = 0; i < statusIds.length; i++) {
                    final String[] selectionArgs = new String[]{Long.toString(statusIds[i])};

                    if (setPreviousStatus) {
                        final String sql = "UPDATE " + UPLOAD_STATUS_TABLE_NAME +
                                " SET " + UploadStatus.Status.PREVIOUS_STATUS + "=" +
                                UploadStatus.Status.STATUS + " WHERE " + UploadStatus.Status._ID + "=?";
                        db.execSQL(sql, selectionArgs);
                    }
                    String where = UploadStatus.Status._ID + "=?";
                    int rowsUpdated = db.update(UPLOAD_STATUS_TABLE_NAME, values, where, selectionArgs);
                    totalRowsUpdated += rowsUpdated;
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            if (totalRowsUpdated > 0) {
                notifyObservers();
            }
        }
        return totalRowsUpdated;
    }

    public final int getUploadState(long statusId)
    {
        // 0 is returned for a missing row and for unmounted storage, the same value
        // createUploadStatus writes by default.
        int uploadState = 0;

        if(mMediaMounted.get()) {
            final SQLiteDatabase db = mDBHelper.getReadableDatabase();

            final String rawQuery = "SELECT " +
                    UploadStatus.Status.UPLOAD_STATE + " FROM " +
                    UPLOAD_STATUS_TABLE_NAME + " WHERE " +
                    UploadStatus.Status._ID + "=?";
            final String[] selectionArgs = new String[]{Long.toString(statusId)};

            Cursor cursor = null;
            try {
                cursor = db.rawQuery(rawQuery, selectionArgs);
                if (cursor != null && cursor.moveToFirst()) {
                    final int statusIndex = cursor.getColumnIndex(UploadStatus.Status.UPLOAD_STATE);
                    uploadState = cursor.getInt(statusIndex);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return uploadState;
    }

    /**
     * Writes only upload_state; status and previous_status stay as they are.
     */
    public final int setUploadState(long statusId, int state)
    {
        int rowsUpdated = 0;

        if(mMediaMounted.get()) {

            final SQLiteDatabase db = mDBHelper.getWritableDatabase();

            db.beginTransaction();
            try {
                final ContentValues values = new ContentValues();
                values.put(UploadStatus.Status.UPLOAD_STATE, state);

                final String where = UploadStatus.Status._ID + "=?";
                final String[] selectionArgs = new String[]{Long.toString(statusId)};

                rowsUpdated = db.update(UPLOAD_STATUS_TABLE_NAME, values, where, selectionArgs);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            if (rowsUpdated > 0) {
                notifyObservers();
            }
        }
        return rowsUpdated;
    }

    /**
     * Cancels all images being uploaded or queued for upload
     *
     * @param userName User to search for
     */
    public final void cancelAll(String userName)
    {
        // Both steps run in one transaction for the given user; the delete goes first so rows it
        // removes are never reset by step 2.
        if(mMediaMounted.get()) {

            final SQLiteDatabase db = mDBHelper.getWritableDatabase();

            db.beginTransaction();
            try {

                // Status codes are bound as text; SQLite applies the INTEGER column's affinity in
                // the comparison, so "0" matches a stored 0.
                final String notUploaded = Integer.toString(UploadStatus.Status.NOT_UPLOADED);

                // Step 1: Delete records that were not uploaded before and are not uploaded or queued
                final String where =
                        UploadStatus.Status.PREVIOUS_STATUS + "=? AND (" +
                                UploadStatus.Status.STATUS + "=? OR " +
                                UploadStatus.Status.STATUS + "=?) AND " +
                                UploadStatus.Status.USER_NAME + "=?";

                // Example: a row with previous_status 0 and status 2 is deleted here; a row with
                // previous_status 0 and status 3 survives this step and step 2 sets its status
                // back to 0; a row with previous_status 1 and status 3 returns to 1.
                final String[] args = new String[]{
                        notUploaded,
                        notUploaded,
                        Integer.toString(UploadStatus.Status.QUEUED),
                        userName};

                db.delete(UPLOAD_STATUS_TABLE_NAME, where, args);

                // Step 2: Set back to previous status those in queued or uploading state
                final String sql = "UPDATE " + UPLOAD_STATUS_TABLE_NAME +
                        " SET " + UploadStatus.Status.STATUS + "=" +
                        UploadStatus.Status.PREVIOUS_STATUS +
                        " WHERE " +
                        UploadStatus.Status.USER_NAME + "=? AND " +
                        "(" + UploadStatus.Status.STATUS + "=? OR " +
                        UploadStatus.Status.STATUS + "=?)";
                db.execSQL(sql, new String[]{
                        userName,
                        Integer.toString(UploadStatus.Status.QUEUED),
                        Integer.toString(UploadStatus.Status.UPLOADING)});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Unlike the other writes, this notifies even when neither step changed a row.
            notifyObservers();
        }
    }

    /**
     * Only reached from the eject branch of mUnmountReceiver, after the mounted flag has been
     * cleared.
     */
    private void closeDB() {
        mDBHelper.close();
    }

    /**
     * Package-private; reached through UploadStatus.registerContentObserver, which rejects null
     * before calling it.
     */
    void registerObserver(ContentObserver observer)
    {
        mObservers.add(observer);
    }

    void unregisterObserver(ContentObserver observer)
    {
        mObservers.remove(observer);
    }

    /**
     * ContentObserver.dispatchChange posts onChange to the observer's Handler when it was built
     * with one, and otherwise calls it on the thread that made the write.
     */
    private void notifyObservers()
    {
        for (ContentObserver observer : mObservers)
        {
            observer.dispatchChange(false);
        }
    }
}
