package com.adobe.revel.importer.provider;

import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Provides access to a database of upload image status. Each status is either not-uploaded,
 * uploaded, queued, or uploading.
 */
public final class UploadStatus
{
    /**
     * Only used to build CONTENT_URI below. The static methods in this class call
     * UploadStatusProvider directly rather than going through a ContentResolver.
     */
    public static final String AUTHORITY = "com.adobe.revel.importer.uploadstatusprovider";

    /**
     * UploadStatus table contract
     */
    public static final class Status implements BaseColumns {
        private Status() {}

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.adobe.importer.uploadstatus";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.adobe.importer.uploadstatus";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/uploadstatus");

        public static final String DEFAULT_SORT_ORDER = "_id ASC";

        /**
         * Name of the user associated with the upload status
         *
         * <P>Type: TEXT</P>
         */
        public static final String USER_NAME = "user_name";

        /**
         * The image's media store id
         *
         * <P>Type: INTEGER</P>
         */
        public static final String IMAGE_ID = "image_id";

        /**
         * The Revel album id for this status
         *
         * <P>Type: TEXT</P>
         */
        public static final String ALBUM_ID = "album_id";

        /**
         * The image's caption
         *
         * <P>Type: TEXT</P>
         */
        public static final String CAPTION = "caption";

        /**
         * The image's upload status (NOT_UPLOADED, UPLOADED, QUEUED, or UPLOADING)
         *
         * <P>Type: INTEGER</P>
         */
        public static final String STATUS = "status";

        /**
         * The image's upload state, an arbitrary integer whose behavior is defined by the consumer.
         *
         * <P>Type: INTEGER</P>
         */
        public static final String UPLOAD_STATE = "upload_state";

        /**
         * The image's previous status, before a cancel was called
         *
         * <P>Type: INTEGER</P>
         */
        public static final String PREVIOUS_STATUS = "previous_status";

        /**
         * The Revel image's asset id
         *
         * <P>Type: TEXT</P>
         */
        public static final String ASSET_ID = "asset_id";

        /**
         * The Revel image's revision id
         *
         * <P>Type: TEXT</P>
         */
        public static final String REVISION_ID = "revision_id";

        // Status Values
        public static final int NOT_UPLOADED = 0;
        /**
         * These codes are stored in both STATUS and PREVIOUS_STATUS.
         * UploadStatusProvider.cancelAll matches on them numerically, so changing a value
         * invalidates rows already stored.
         */
        public static final int UPLOADED = 1;
        public static final int QUEUED = 2;
        public static final int UPLOADING = 3;
    }

    /**
     * Class to hold the asset and revision ids of the carousel item associated with the local
     * image
     */
    public static class CarouselIds
    {
        /**
         * Package-private, so instances come only from getCarouselIds.
         */
        CarouselIds(long mediaId, String assetId, String revisionId)
        {
            mMediaId = mediaId;
            mAssetId = assetId;
            mRevisionId = revisionId;
        }

        public final long mMediaId;
        public final String mAssetId;
        public final String mRevisionId;
    }

    /**
     * Matches at most one row because _ID is the primary key. The single argument is the id
     * written as a decimal string.
     */
    static final String STATUS_ID_SELECTION = Status._ID + "=?";

    private UploadStatus()
    {
    }

    /**
     * Register an observer for UploadStatus changes
     *
     * @param observer UploadStatus observer
     */
    public static final void registerContentObserver(ContentObserver observer)
    {
        // Rejected here because the provider keeps observers in a HashSet, which accepts null. A
        // null entry would then throw when dispatchChange is called on every later change
        // notification.
        if (observer == null)
        {
            throw new IllegalArgumentException("observer cannot be null");
        }
        final UploadStatusProvider uploadStatusProvider = UploadStatusProvider.getInstance();
        uploadStatusProvider.registerObserver(observer);
    }

    /**
     * Unregister an observer for UploadStatus changes
     *
     * @param observer UploadStatus observer
     */
    public static final void unregisterContentObserver(ContentObserver observer)
    {
        if (observer == null)
        {
            throw new IllegalArgumentException("observer cannot be null");
        }
        final UploadStatusProvider uploadStatusProvider = UploadStatusProvider.getInstance();
        uploadStatusProvider.unregisterObserver(observer);
    }

    /**
     * Queries the UploadStatus database
     *
     * @param projection If null, the returned columns will be all columns
     * @param selection The selection criteria
     * @param selectionArgs The selection arguments
     * @param sortOrder The sort order (ascending or descending)
     * @return Cursor positioned before the beginning of the data set
     */
    @SuppressWarnings("resource")
    public static final Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // Returns null while external storage is not mounted. Otherwise the caller owns the
        // returned cursor and must close it, which is why the resource warning is suppressed.
        final UploadStatusProvider uploadStatusProvider = UploadStatusProvider.getInstance();
        return uploadStatusProvider.query(projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Updates a row in the UploadStatus database. The column names specified by the keys in the
     * values map are updated with new data specified by the values in the map.
     *
     * @param values Map of column names to update and their values to update the columns to.
     * @param where Optional where clause to apply when updating. Passing null will update all rows.
     * @param selectionArgs the optional arguments for where clause.
     * @return the number of rows affected.
     */
    public static final int update(ContentValues values, String where, String[] selectionArgs)
    {
        final UploadStatusProvider uploadStatusProvider = UploadStatusProvider.getInstance();
        return uploadStatusProvider.update(values, where, selectionArgs);
    }

    /**
     * Deletes row(s) in the UploadStatus database.
     *
     * @param where Optional where clause to delete rows. Passing null will delete all rows.
     * @param selectionArgs the optional arguments for where clause.
     * @return the number of rows affected.
     */
    public static final int delete(String where, String[] selectionArgs)
    {
        final UploadStatusProvider uploadStatusProvider = UploadStatusProvider.getInstance();
        return uploadStatusProvider.delete(where, selectionArgs);
    }

    /**
     * Delete the status record with the given id
     *
     * @param statusId Id of the status to delete
     * @return Number of status deleted, either 1 or 0
     */
    public static final int delete(long statusId)
    {
        // Returns 0 both when the id is absent and when storage is unmounted.
        String where = STATUS_ID_SELECTION;
        String[] selectionArgs = new String[] {Long.toString(statusId)};
        return delete(where, selectionArgs);
    }

    /**
     * Get the status id associated with the specified image and user. If no such image exists,
     * create one if directed.
     *
     * @param user Name of user owning the image
     * @param imageId MediaStore ID of the image
     * @param albumId Id of the Revel album associated with the status
     * @param createIfDoesNotExist Create the status if it does not exist
     * @return The status id, -1 if status doesn't exist and createIfDoesNotExist isn't true
     */
    public static final long getUploadStatusId(String user, long imageId, String albumId, String caption,
        boolean createIfDoesNotExist)
    {
        // -1 is also returned while storage is unmounted, even if createIfDoesNotExist is true.
        final UploadStatusProvider uploadStatusProvider = UploadStatusProvider.getInstance();
        return uploadStatusProvider.getUploadStatusId(user, imageId, albumId, caption,
            createIfDoesNotExist);
    }

    /**
     * Get the upload status for the image in the specified album associated with the specified user
     *
     * @param user Name of user owning the image
     * @param imageId MediaStore ID of the image
     * @param albumId Id of the Revel album to be used in getting status
     *
     * @return Upload status, or NOT_UPLOADED if no status record exists
     */
    public static final int getUploadStatus(String user, long imageId, String albumId) {
        final UploadStatusProvider uploadStatusProvider = UploadStatusProvider.getInstance();
        return uploadStatusProvider.getUploadStatus(user, imageId, albumId);
    }

    /**
     * Get the upload status of the specified status record
     *
     * @param statusId Id of the status to use
     *
     * @return Upload status, or NOT_UPLOADED if the specified status doesn't exist
     */
    public static final int getUploadStatus(long statusId) {
        // Stays NOT_UPLOADED when storage is unmounted (the query returns null) or when no row has
        // this id.
        int uploadStatus = Status.NOT_UPLOADED;

        final UploadStatusProvider uploadStatusProvider = UploadStatusProvider.getInstance();

        Cursor cursor = null;
        try
        {
            String[] projection = new String[] { Status.STATUS };
            String selection = Status._ID + "=?";
            String[] selectionArgs = new String[] { Long.toString(statusId) };

            cursor = uploadStatusProvider.query(projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst())
            {
                // Column 0, because the projection holds only STATUS.
                int statusIndex = 0;
                uploadStatus = cursor.getInt(statusIndex);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return uploadStatus;
    }

    /**
     * Sets the upload status of the image specified by the status record id
     *
     * @param statusId Id of the status record
     * @param status Upload status
     * @param setPreviousStatus Set the existing status before changing the current status
     *
     * @return True if status changed, false if it didn't change (perhaps because it didn't exist)
     */
    public static final boolean setUploadStatus(long statusId, int status, boolean setPreviousStatus)
    {
        final UploadStatusProvider uploadStatusProvider = UploadStatusProvider.getInstance();
        int rowsUpdated = uploadStatusProvider.setUploadStatus(statusId, status, setPreviousStatus);
        // False also while storage is unmounted, since the provider then reports 0 rows.
        return rowsUpdated > 0;
    }

    /**
     * Sets the upload status of multiple status record ids
     *
     * @param statusIds Ids of the status records
     * @param status Upload status
     * @param setPreviousStatus Set the existing status before changing the current status
     *
     * @return True if all specified records were updated, false if not
     */
    public static final boolean setUploadStatus(long[] statusIds, int status, boolean setPreviousStatus)
    {
        final UploadStatusProvider uploadStatusProvider = UploadStatusProvider.getInstance();
        int rowsUpdated = uploadStatusProvider.setUploadStatus(statusIds, status, setPreviousStatus);
        // statusIds must not be null. A duplicated id is updated and counted once per occurrence,
        // so duplicates alone don't make this false. Any missing id, or unmounted storage with a
        // non-empty array, does. An empty array yields true.
        return rowsUpdated == statusIds.length;
    }

    /**
     * Matches the user's rows for this image in every album, unlike the album-scoped lookups
     * elsewhere.
     */
    public static final int deleteUploadStatus(String userName, int imageId)
    {
        if (userName == null)
        {
            throw new IllegalArgumentException("Email cannot be null");
        }
        final UploadStatusProvider uploadStatusProvider = UploadStatusProvider.getInstance();

        String where = Status.IMAGE_ID + "=? AND " + Status.USER_NAME + "=?";
        String[] selectionArgs = new String[] { Integer.toString(imageId), userName };

        return uploadStatusProvider.delete(where, selectionArgs);
    }

    /**
     * True only when a row with this id exists and storage is mounted.
     */
    public static final boolean updateUploadState(long statusId, int uploadState)
    {
        final UploadStatusProvider uploadStatusProvider = UploadStatusProvider.getInstance();
        final int rowsUpdated = uploadStatusProvider.setUploadState(statusId, uploadState);
        return rowsUpdated > 0;
    }

    /**
     * 0 is returned for a missing row or unmounted storage, which callers can't tell apart from a
     * stored state of 0.
     */
    public final static int getUploadState(long statusId)
    {
        final UploadStatusProvider uploadStatusProvider = UploadStatusProvider.getInstance();
        return uploadStatusProvider.getUploadState(statusId);
    }

    /**
     * Deletes or reverts the user's queued and uploading rows. See UploadStatusProvider.cancelAll
     * for the exact rules.
     */
    public final static void cancelAll(String userName)
    {
        final UploadStatusProvider uploadStatusProvider = UploadStatusProvider.getInstance();
        uploadStatusProvider.cancelAll(userName);
    }

    /**
     * Returns null when no row matches or storage is unmounted. Only the first matching row is
     * read.
     */
    public final static CarouselIds getCarouselIds(String userName, long imageId, String albumId)
    {
        if(userName == null)
        {
            throw new IllegalArgumentException("Email cannot be null");
        }

        CarouselIds carouselIds = null;

        final String[] projection = new String[] { Status.ASSET_ID, Status.REVISION_ID };
        final String selection = Status.IMAGE_ID + "=? AND " + Status.USER_NAME + "=? AND " +
            Status.ALBUM_ID + "=?";
        final String[] selectionArgs = new String[] { Long.toString(imageId), userName, albumId };

        Cursor cursor = null;
        try
        {
            cursor = UploadStatusProvider.getInstance().query(projection, selection, selectionArgs, null);
            if(cursor != null && cursor.getCount() > 0)
            {
                if(cursor.moveToFirst())
                {
                    int columnIndex = cursor.getColumnIndex(Status.ASSET_ID);
                    final String assetId = cursor.getString(columnIndex);
                    columnIndex = cursor.getColumnIndex(Status.REVISION_ID);
                    final String revisionId = cursor.getString(columnIndex);
                    // mMediaId is the imageId passed in, not a value read from the row.
                    carouselIds = new CarouselIds(imageId, assetId, revisionId);
                }
            }
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }

        return carouselIds;
    }
}
