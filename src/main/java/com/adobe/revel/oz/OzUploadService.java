/*
 * Turns a media-store photo into a staged upload to the Oz service and records its progress in the
 * UploadStatus table. getUploadRequest wraps the photo in one OzUploadRequest. Its doRequest first
 * sends the asset metadata, and the state in the server's response is passed to
 * createUploadRequests, which builds only the remaining steps: metadata, thumbnail, screen
 * rendition, full resolution, or a delete when the original file is gone. Each step writes its
 * completed state into the status row named by statusId. Abort flags are checked between steps,
 * and child progress is shifted by the bytes of steps already finished.
 */
package com.adobe.revel.oz;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.adobe.revel.importer.WichiCamApp;
import com.adobe.revel.importer.data.Photo;
import com.adobe.revel.importer.provider.UploadStatus;
import com.adobe.revel.importer.service.UploadService;

import java.io.File;

public class OzUploadService extends UploadService {
    /**
     * Upload states stored in the status row; the numbers follow the upload order, metadata (1),
     * thumbnail (2), screen rendition (3), full resolution (4), even though they are declared in a
     * different order.
     */
    public static final int NONE = 0;
    public static final int THUMBNAIL_UPLOADED = 2;
    public static final int SCREEN_RES_UPLOADED = 3;
    public static final int METADATA_UPLOADED = 1;
    public static final int FULL_RES_UPLOADED = 4;

    private static final String TAG = "OzUploadService";
    /**
     * Selection used with UploadStatus.update; the single placeholder is filled with the status id
     * as a string.
     */
    private static final String STATUS_ID_SELECTION = "_id=?";

    /**
     * The instance is created the first time getInstance touches this holder class, and JVM class
     * initialization makes that happen once.
     */
    private static class SingletonHolder {
        private static final OzUploadService sInstance = new OzUploadService();
    }

    public static final OzUploadService getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Implemented by every request type built around an OzAsset except DeleteUploadRequest, so
     * getUploadCancelRequest can recover the asset from whichever request was cancelled.
     */
    private static interface OzAssetHolder {
        OzAsset getOzAsset();
    }


    /* Implements UploadService */

    @Override
    public boolean isLoggedIn() {
        return Oz.getInstance().isLoggedIn();
    }

    /**
     * Gets user id for the upload status
     *
     * @returns null if user is not logged in
     */
    @Override
    public String getUserId() {
        // Stays null unless Oz reports a logged-in session.
        String userId = null;

        Oz oz = Oz.getInstance();
        if (oz.isLoggedIn()) {
            Account account = oz.getAccount();
            // The account email serves as the user id.
            userId = account.getEmail();
        }

        return userId;
    }

    @Override
    public UploadServiceType getServiceType() {
        return UploadServiceType.Carousel;
    }

    @Override
    public UploadRequest[] getUploadRequest(Uri photoUri, long statusId, String caption, String catalogId) {
        // The file path is resolved now, before any network work, so getFileName and getTotalBytes
        // can read it; it is null when the media store returns no row for the uri.
        final ContentResolver cr = WichiCamApp.getInstance().getContentResolver();
        File photoFile = getPhotoFile(cr, photoUri);

        Account account = Oz.getInstance().getAccount();
        long mediaId = ContentUris.parseId(photoUri);
        // Assumes a logged-in account, since getAccount's result is dereferenced. When the stored
        // state for this account, media id and catalog equals METADATA_UPLOADED, createNewAsset is
        // true and the asset is later built without the stored Carousel ids; any other state lets
        // stored ids be reused.
        boolean createNewAsset = UploadStatus.getUploadStatus(account.getEmail(), mediaId, catalogId) == METADATA_UPLOADED;

        // Always a single request; the staged child requests are created later inside its
        // doRequest.
        UploadRequest[] request = {new OzUploadRequest(cr, photoUri, statusId, catalogId, photoFile, createNewAsset)};
        return request;
    }

    /* Helper Methods */

    // Based on the current state of the upload, this function decides what components of the
    // asset need to be uploaded and creates the appropriate number of upload requests.
    private static UploadRequest[] createUploadRequests(int state, OzAsset asset, long statusId, String catalogId) {
        // Null means no steps: FULL_RES_UPLOADED and any unknown state reach the end with requests
        // still null, which doRequest treats as finished only for FULL_RES_UPLOADED.
        UploadRequest[] requests = null;

        // Without the original file, already uploaded parts are deleted instead.
        boolean originalExists = asset.mFullResFile.exists();

        // The array order is the order OzUploadRequest runs the steps. Example: state
        // THUMBNAIL_UPLOADED with the original present yields the screen rendition, then the full
        // resolution.
        switch (state) {
            case NONE:
                if (originalExists) {
                    requests = new UploadRequest[]{
                            new UploadMetaDataRequest(asset, statusId, catalogId),
                            new UploadRenditionRequest(asset, statusId, catalogId, Photo.Rendition.THUMBNAIL_RENDITION),
                            new UploadRenditionRequest(asset, statusId, catalogId, Photo.Rendition.SCREEN_RENDITION),
                            new UploadFullResRequest(asset, statusId, catalogId)
                    };
                } else {
                    // Nothing is on the server yet and there is no original, so there is nothing
                    // to send or remove; an empty array, unlike null, makes doRequest run no
                    // steps.
                    requests = new UploadRequest[0];
                }
                break;
            case THUMBNAIL_UPLOADED:
                if (originalExists) {
                    requests = new UploadRequest[]{
                            new UploadRenditionRequest(asset, statusId, catalogId, Photo.Rendition.SCREEN_RENDITION),
                            new UploadFullResRequest(asset, statusId, catalogId)
                    };
                } else {
                    // Part of the asset exists remotely but the original is gone, so the remote
                    // asset is deleted; a successful delete also removes the status row.
                    requests = new UploadRequest[]{
                            new DeleteUploadRequest(asset, statusId, catalogId)
                    };
                }
                break;
            case SCREEN_RES_UPLOADED:
                if (originalExists) {
                    requests = new UploadRequest[]{
                            new UploadFullResRequest(asset, statusId, catalogId)
                    };
                } else {
                    requests = new UploadRequest[]{
                            new DeleteUploadRequest(asset, statusId, catalogId),
                    };
                }
                break;
            // Metadata is already on the server, so only the three file parts remain.
            case METADATA_UPLOADED:
                if (originalExists) {
                    requests = new UploadRequest[]{
                            new UploadRenditionRequest(asset, statusId, catalogId, Photo.Rendition.THUMBNAIL_RENDITION),
                            new UploadRenditionRequest(asset, statusId, catalogId, Photo.Rendition.SCREEN_RENDITION),
                            new UploadFullResRequest(asset, statusId, catalogId)
                    };
                } else {
                    requests = new UploadRequest[]{
                            new DeleteUploadRequest(asset, statusId, catalogId),
                    };
                }
                break;
            case FULL_RES_UPLOADED:
            default:
                break;
        }

        return requests;
    }

    // Returns a full path for a content uri
    private File getPhotoFile(ContentResolver cr, Uri photo) {
        Cursor cursor = null;
        File file = null;
        try {
            // Queries only the DATA column, which holds the file path.
            cursor = MediaStore.Images.Media.query(cr, photo, new String[]{MediaStore.Images.Media.DATA});
            // A null or empty cursor leaves file null.
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                String filePath = cursor.getString(idx);
                file = new File(filePath);
            }
        } finally {
            // Closed in finally so the cursor is released even when the query or the read throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return file;
    }

    @Override
    public UploadRequest getUploadCancelRequest(Uri photoUri, long statusId, UploadRequest canceledRequest) {
        UploadRequest deleteRequest = null;

        // Can only recreate a delete request for upload jobs based on a OzAsset.
        if (canceledRequest instanceof OzAssetHolder) {
            OzAssetHolder assetHolder = (OzAssetHolder) canceledRequest;
            OzAsset asset = assetHolder.getOzAsset();
            String albumId = canceledRequest.getAlbumId();
            // An OzUploadRequest has no asset before its metadata step runs or after reset, so a
            // cancel at that point yields no delete request.
            if (asset != null && albumId != null) {
                // The delete uses the cancelled request's album id but the status id passed in
                // here.
                deleteRequest = new DeleteUploadRequest(asset, statusId, albumId);
            }
        }

        return deleteRequest;
    }

    /* UploadRequest */

    private static class OzUploadRequest implements UploadRequest, RequestProgressListener, OzAssetHolder {
        /**
         * Progress reported for the metadata step, which has no file of its own; getTotalBytes
         * adds 2000 for it. Example: a 500,000-byte photo gives a total of 502,000.
         */
        private static final int META_REQUEST_FAKE_BYTES = 1000;

        private final ContentResolver mCr;
        private final Uri mPhotoUri;
        private final long mStatusId;
        private final String mCatalogId;
        private final File mPhotoFile;
        /**
         * True when getUploadRequest found METADATA_UPLOADED; passed to createOzAsset so the
         * stored ids are not reused.
         */
        private final boolean mUseNewIds;

        /**
         * Set by performMetaDataUpload, replaced on an ALREADY_EXISTS response with the server's
         * ids, cleared by reset.
         */
        private OzAsset mAsset;

        private boolean mRequestAborted;
        private boolean mCompletedAllRequests;

        /**
         * Non-null only while the metadata call is in flight, which is how abortRequest chooses
         * between cancelling it and aborting the child steps.
         */
        private UploadAssetMetadataRequest mAssetRequest;
        /**
         * Photo read in createOzAsset, kept so an ALREADY_EXISTS response can rebuild the asset
         * around it.
         */
        private Photo mPhoto;

        private UploadRequest[] mRequests;
        /**
         * Sum of getTotalBytes over child steps that have finished, added to each later child's
         * own progress.
         */
        private long mPreviousRequestBytes;
        private RequestProgressListener mRequestProgressListener;

        OzUploadRequest(ContentResolver cr, Uri photoUri, long statusId, String catalogId, File photoFile, boolean useNewIds) {

            // Arguments are checked at construction; photoFile is not checked and may be null.
            if (cr == null) {
                throw new IllegalArgumentException("ContentResolver cannot be null");
            }
            if (photoUri == null) {
                throw new IllegalArgumentException("Photo Uri cannot be null");
            }
            // -1 is rejected as a status id.
            if (statusId == -1) {
                throw new IllegalArgumentException("Status Id cannot be -1");
            }
            if (catalogId == null) {
                throw new IllegalArgumentException("Catalog Id cannot be null");
            }

            mCr = cr;
            mPhotoUri = photoUri;
            mStatusId = statusId;
            mCatalogId = catalogId;
            mPhotoFile = photoFile;
            mUseNewIds = useNewIds;

            mRequestAborted = false;
        }

        /* Implements UploadRequest */
        @Override
        public Priority getPriority() {
            return Priority.Normal;
        }

        @Override
        public String getFileName() {
            // Throws when the media store gave no path, since mPhotoFile is then null.
            return mPhotoFile.getName();
        }

        @Override
        public String getAlbumId() {
            return mCatalogId;
        }

        @Override
        public void abortRequest() {
            // The flag is set first so the checks between steps in doRequest stop further work
            // even when no call is in flight.
            mRequestAborted = true;
            if (mAssetRequest != null) {
                mAssetRequest.cancelRequest();
            } else if (mRequests != null) {
                for (UploadRequest request : mRequests) {
                    request.abortRequest();
                }
            }
        }

        @Override
        public void reset() {
            // Returns the request to its just-constructed state, apart from the final fields, so
            // doRequest can start again from the metadata step.
            mAsset = null;
            mCompletedAllRequests = false;
            mRequestAborted = false;
            mRequests = null;
            mPreviousRequestBytes = 0;
            mRequestProgressListener = null;
            mAssetRequest = null;
        }

        @Override
        public long getTotalBytes() {
            // Original file length plus twice META_REQUEST_FAKE_BYTES; rendition sizes are not
            // part of this total.
            long totalBytes = mPhotoFile.length() + 2000;
            return totalBytes;
        }

        @Override
        public void onRequestProgress(Uri source, long uploadedBytes) {
            // setRequestProgressListener must be called before doRequest, since the listener is
            // dereferenced unchecked. Example: with a 20,000-byte thumbnail finished, 5,000 bytes
            // of the screen rendition are reported as 25,000.
            mRequestProgressListener.onRequestProgress(source, mPreviousRequestBytes + uploadedBytes);
        }

        @Override
        public void setRequestProgressListener(RequestProgressListener listener) {
            mRequestProgressListener = listener;
        }

        @Override
        public boolean doRequest() throws OzException {
            // Stays true when nothing runs, for example after an abort, a missing access token or
            // an empty step list; only a child step returning false sets it false.
            boolean completedRequests = true;
            if (!mRequestAborted) {
                // Null when the request was aborted or there is no access token.
                UploadAssetMetadataRequest.MetaDataResponse response = performMetaDataUpload();
                if (response != null) {
                    // Response codes other than FAIL, ALREADY_EXISTS and SUCCESS run no steps.
                    switch (response.response) {
                        case FAIL:
                            // Throwing here skips the temporary-file cleanup at the end of this
                            // method.
                            throw new OzException("metadata failed to upload, reason unknown");
                        case ALREADY_EXISTS:
                            // The server already holds the asset, so it is rebuilt with the
                            // returned asset and revision ids before continuing as SUCCESS.
                            mAsset = new OzAsset(mPhoto, response.assetId, response.revisionId);
                            mPhoto = null;
                            // intentional fall through here
                        case SUCCESS:
                            // Records METADATA_UPLOADED and the asset ids before the child steps,
                            // which then advance the stored state themselves.
                            updateStatusRecord(mAsset);

                            // Upload the parts of the asset that the state says are still missing.
                            mRequests = createUploadRequests(response.state, mAsset, mStatusId, mCatalogId);
                            // Listeners are set on every step before any runs, so each one reports
                            // through this request's offset.
                            if (mRequests != null && !mRequestAborted) {
                                for (UploadRequest request : mRequests) {
                                    request.setRequestProgressListener(this);
                                }
                                for (UploadRequest request : mRequests) {
                                    if (mRequestAborted) {
                                        break;
                                    }

                                    // Steps run in array order and stop at the first failure; a
                                    // step's bytes count toward the offset only after it succeeds.
                                    completedRequests = request.doRequest();
                                    // Holds the result of the most recent step;
                                    // getNextUploadStatus checks the abort flag before it.
                                    mCompletedAllRequests = completedRequests;
                                    if (!completedRequests) {
                                        break;
                                    } else {
                                        mPreviousRequestBytes += request.getTotalBytes();
                                    }
                                }
                            }

                            // The server reports the upload complete, so the state is stored and
                            // the request counts as finished without any child step.
                            if (mRequests == null && response.state == FULL_RES_UPLOADED) {
                                UploadStatus.updateUploadState(mStatusId, FULL_RES_UPLOADED);
                                mCompletedAllRequests = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            // Rendition files are removed whenever an asset exists, whether or not the steps
            // succeeded; an exception thrown earlier skips this.
            if (mAsset != null) {
                // Temporary files no longer needed.
                mAsset.mThumbFile.delete();
                mAsset.mScreenFile.delete();
            }

            return completedRequests;
        }

        @Override
        public int getNextUploadStatus() {
            // An abort wins over completion; otherwise the upload stays UPLOADING until the last
            // step has succeeded.
            int next = UploadStatus.Status.UPLOADING;

            if (mRequestAborted) {
                next = UploadStatus.Status.NOT_UPLOADED;
            } else if (mCompletedAllRequests) {
                next = UploadStatus.Status.UPLOADED;
            }

            return next;
        }

        @Override
        public boolean isDeleteRequest() {
            return false;
        }

        @Override
        public OzAsset getOzAsset() {
            // Null before the metadata step or after reset; getUploadCancelRequest then builds no
            // delete request.
            if (mAsset == null) {
                Log.e(TAG, "getOzAsset is returning null asset");
            }
            return mAsset;
        }

        @Override
        public String toString() {
            final StringBuffer string = new StringBuffer();
            string.append("OzUploadRequest: media uri=").append(mPhotoUri);
            return string.toString();
        }

        /* Instance Methods */
        // Reuses the stored Carousel ids unless new ids are requested; keeps the photo in mPhoto.
        private OzAsset createOzAsset(ContentResolver cr, Uri photoUri, String catalogId, boolean useNewIds) throws OzException {
            // Reads the photo for the given uri through the content resolver.
            Photo photo = new Photo(cr, photoUri);
            Account account = Oz.getInstance().getAccount();
            long mediaId = ContentUris.parseId(photoUri);

            // Looks up stored ids for this account, media id and catalog; both the asset and
            // revision ids must be present to reuse them.
            UploadStatus.CarouselIds carouselIds = UploadStatus.getCarouselIds(account.getEmail(), mediaId, catalogId);
            OzAsset asset;
            if (!useNewIds && carouselIds != null && carouselIds.mAssetId != null && carouselIds.mRevisionId != null) {
                asset = new OzAsset(photo, carouselIds.mAssetId, carouselIds.mRevisionId);
            } else {
                asset = new OzAsset(photo);
            }
            mPhoto = photo;
            return asset;
        }


        private UploadAssetMetadataRequest.MetaDataResponse performMetaDataUpload() throws OzException {
            UploadAssetMetadataRequest.MetaDataResponse response = null;

            final Oz oz = Oz.getInstance();
            final Access oz_access = oz.getAccess();

            // prevents products from attempting an upload when there is not access token
            if (!mRequestAborted && oz_access.getAccessToken() != null) {
                // Reported before token renewal; a second identical report follows the metadata
                // call.
                onRequestProgress(mPhotoUri, OzUploadRequest.META_REQUEST_FAKE_BYTES);
                // The access is renewed before each network call, here and in every child step.
                oz_access.renew();

                // The abort flag is checked again after renewal and after asset creation so a
                // cancel during either stops before the metadata call.
                if (!mRequestAborted) {
                    mAsset = createOzAsset(mCr, mPhotoUri, mCatalogId, mUseNewIds);
                }

                if (!mRequestAborted) {
                    // Kept in a field so abortRequest can cancel it, and cleared once it returns.
                    mAssetRequest = new UploadAssetMetadataRequest(oz_access.getAccessToken(), mAsset, mCatalogId);
                    // An exception thrown here leaves mAssetRequest set and propagates to the
                    // caller of doRequest.
                    response = mAssetRequest.doRequest();
                    mAssetRequest = null;
                    onRequestProgress(mPhotoUri, OzUploadRequest.META_REQUEST_FAKE_BYTES);
                }
            }

            return response;
        }

        private boolean updateStatusRecord(OzAsset asset) {
            ContentValues values = new ContentValues();
            values.put(UploadStatus.Status.UPLOAD_STATE, METADATA_UPLOADED);
            values.put(UploadStatus.Status.ASSET_ID, asset.mId);
            values.put(UploadStatus.Status.REVISION_ID, asset.mRevision);
            values.put(UploadStatus.Status.ALBUM_ID, mCatalogId);

            // Fills the _id=? selection with this status id.
            final String args[] = {Long.toString(mStatusId)};
            int numRowsUpdated = UploadStatus.update(values, STATUS_ID_SELECTION, args);

            // True when at least one row matched the status id.
            return numRowsUpdated > 0;
        }
    }

    // Metadata upload, thumbnail upload, screen res upload and full res upload requests

    private static class UploadMetaDataRequest implements UploadRequest, OzAssetHolder {
        private final OzAsset mAsset;
        private final long mStatusId;
        private final String mCatalogId;

        private UploadAssetMetadataRequest mAssetRequest;

        private boolean mRequestAborted;

        /**
         * albumId may be null; doRequest then falls back to the default catalog.
         */
        UploadMetaDataRequest(OzAsset asset, long statusId, String albumId) {
            mAsset = asset;
            mStatusId = statusId;
            mCatalogId = albumId;

            mRequestAborted = false;
        }

        @Override
        public Priority getPriority() {
            // Child step priorities: metadata High, thumbnail NormalHigh, screen rendition Normal,
            // full resolution Low.
            return Priority.High;
        }

        @Override
        public String getFileName() {
            return mAsset.mFileName;
        }

        @Override
        public String getAlbumId() {
            return mCatalogId;
        }

        @Override
        public void abortRequest() {
            mRequestAborted = true;
            if (mAssetRequest != null) {
                mAssetRequest.cancelRequest();
            } else {
                // With no metadata call in flight, Oz's pending catalogs request is cancelled
                // instead.
                Oz.getInstance().cancelCatalogsRequest();
            }
        }

        @Override
        public void reset() {
            mRequestAborted = false;
            mAssetRequest = null;
        }

        /* Implements UploadRequest */

        @Override
        public long getTotalBytes() {
            // Zero, so a finished metadata step leaves OzUploadRequest's progress offset
            // unchanged.
            return 0;
        }

        @Override
        public void setRequestProgressListener(RequestProgressListener listener) {
            // Doesn't provide progress information.
        }

        @Override
        public boolean doRequest() throws OzException {
            boolean requestSuccess = false;
            if (!mRequestAborted) {
                Oz oz = Oz.getInstance();
                Access oz_access = oz.getAccess();
                String catalogId = null;
                // When aborted, the else branch copies mCatalogId, which may be null, and the next
                // check then skips the upload.
                if (!mRequestAborted && mCatalogId == null) {
                    Catalog catalog = oz.getDefaultCatalog();
                    catalogId = catalog.getId();
                } else {
                    catalogId = mCatalogId;
                }
                // prevents products from attempting an upload when there is not access token
                if (!mRequestAborted && oz_access.getAccessToken() != null && catalogId != null) {
                    oz_access.renew();

                    mAssetRequest = new UploadAssetMetadataRequest(oz_access.getAccessToken(), mAsset, catalogId);
                    UploadAssetMetadataRequest.MetaDataResponse resp = mAssetRequest.doRequest();
                    // Any response other than FAIL, including ALREADY_EXISTS, records
                    // METADATA_UPLOADED with this step's asset ids; on FAIL mAssetRequest stays
                    // set and false is returned.
                    if (resp.response != UploadAssetMetadataRequest.MetaDataResponse.ResponseCode.FAIL) {
                        mAssetRequest = null;

                        ContentValues values = new ContentValues();
                        values.put(UploadStatus.Status.UPLOAD_STATE, METADATA_UPLOADED);
                        values.put(UploadStatus.Status.ASSET_ID, mAsset.mId);
                        values.put(UploadStatus.Status.REVISION_ID, mAsset.mRevision);
                        values.put(UploadStatus.Status.ALBUM_ID, catalogId);

                        final String args[] = {Long.toString(mStatusId)};
                        int numRowsUpdated = UploadStatus.update(values, STATUS_ID_SELECTION, args);
                        // Succeeds only if the status row exists.
                        requestSuccess = numRowsUpdated > 0;
                    }
                }
            }

            return requestSuccess;
        }

        /* Instance Methods */

        @Override
        public int getNextUploadStatus() {
            // Never UPLOADED, since more steps follow the metadata.
            return mRequestAborted ? UploadStatus.Status.NOT_UPLOADED : UploadStatus.Status.UPLOADING;
        }

        @Override
        public boolean isDeleteRequest() {
            return false;
        }

        @Override
        public OzAsset getOzAsset() {
            return mAsset;
        }

        @Override
        public String toString() {
            final StringBuffer string = new StringBuffer();
            string.append("UploadMetaDataRequest: ").append(mAsset.mFileName);
            return string.toString();
        }
    }

    private static class UploadRenditionRequest implements UploadRequest, OzAssetHolder {
        private final OzAsset mAsset;
        private final long mStatusId;
        private final String mCatalogId;
        private final Photo.Rendition mRendition;

        private RequestProgressListener mRequestProgressListener;
        private UploadAssetRenditionRequest mRequest;

        private boolean mRequestAborted;

        UploadRenditionRequest(OzAsset asset, long statusId, String catalogId, Photo.Rendition rendition) {
            mAsset = asset;
            mStatusId = statusId;
            mCatalogId = catalogId;
            mRendition = rendition;

            mRequestAborted = false;
        }

        /* Implements UploadRequest */

        @Override
        public Priority getPriority() {
            Priority priority = Priority.Normal;
            // The thumbnail runs ahead of the screen rendition.
            if (mRendition == Photo.Rendition.THUMBNAIL_RENDITION) {
                priority = Priority.NormalHigh;
            }
            return priority;
        }

        @Override
        public String getFileName() {
            return mAsset.mFileName;
        }

        @Override
        public String getAlbumId() {
            return mCatalogId;
        }

        @Override
        public void abortRequest() {
            mRequestAborted = true;
            if (mRequest != null) {
                mRequest.cancelRequest();
            }
        }

        @Override
        public void reset() {
            // Clears the transfer and listener so a rerun starts a new transfer.
            mRequest = null;
            mRequestProgressListener = null;
            mRequestAborted = false;
        }

        @Override
        public long getTotalBytes() {
            long totalBytes = 0;
            // Renditions other than thumbnail and screen count as zero bytes.
            switch (mRendition) {
                case THUMBNAIL_RENDITION:
                    totalBytes = mAsset.mThumbFile.length();
                    break;
                case SCREEN_RENDITION:
                    totalBytes = mAsset.mScreenFile.length();
                    break;
            }
            return totalBytes;
        }

        @Override
        public void setRequestProgressListener(RequestProgressListener listener) {
            mRequestProgressListener = listener;
        }

        @Override
        public boolean doRequest() throws OzException {
            boolean requestSuccess = false;
            if (!mRequestAborted) {
                Oz oz = Oz.getInstance();
                Access oz_access = oz.getAccess();
                // prevents products from attempting an upload when there is not access token
                if (oz_access.getAccessToken() != null) {
                    oz_access.renew();

                    // The listener, which is the outer OzUploadRequest when run through it,
                    // receives this transfer's progress.
                    mRequest = new UploadAssetRenditionRequest(oz_access.getAccessToken(), mRendition, mAsset, mCatalogId, mRequestProgressListener);
                    if (mRequest.doRequest()) {
                        mRequest = null;
                        // Interpret the rendition that was uploaded as the state of the upload.
                        int uploadState = NONE;
                        // Example: a finished SCREEN_RENDITION stores SCREEN_RES_UPLOADED (3); a
                        // rendition without a case here would store NONE.
                        switch (mRendition) {
                            case THUMBNAIL_RENDITION:
                                uploadState = THUMBNAIL_UPLOADED;
                                break;
                            case SCREEN_RENDITION:
                                uploadState = SCREEN_RES_UPLOADED;
                                break;
                        }

                        // The state is written only after a successful transfer; a failed transfer
                        // leaves the stored state and mRequest as they were.
                        UploadStatus.updateUploadState(mStatusId, uploadState);
                        requestSuccess = true;
                    }
                }
            }

            return requestSuccess;
        }

        /* Instance Methods */

        @Override
        public int getNextUploadStatus() {
            return mRequestAborted ? UploadStatus.Status.NOT_UPLOADED : UploadStatus.Status.UPLOADING;
        }

        @Override
        public boolean isDeleteRequest() {
            return false;
        }

        @Override
        public OzAsset getOzAsset() {
            return mAsset;
        }

        @Override
        public String toString() {
            final StringBuffer string = new StringBuffer();
            string.append("UploadRenditionRequest: ").append(mAsset.mFileName);
            return string.toString();
        }
    }

    private static class UploadFullResRequest implements UploadRequest, OzAssetHolder {
        private final OzAsset mAsset;
        private final long mStatusId;
        private final String mCatalogId;

        private RequestProgressListener mRequestProgressListener;
        private UploadAssetMasterRequest mRequest;

        private boolean mRequestAborted;

        UploadFullResRequest(OzAsset asset, long statusId, String catalogId) {
            mAsset = asset;
            mStatusId = statusId;
            mCatalogId = catalogId;

            mRequestAborted = false;
        }

        /* Implements UploadRequest */

        @Override
        public Priority getPriority() {
            return Priority.Low;
        }

        @Override
        public String getFileName() {
            return mAsset.mFileName;
        }

        @Override
        public String getAlbumId() {
            return mCatalogId;
        }

        @Override
        public void abortRequest() {
            mRequestAborted = true;
            if (mRequest != null) {
                mRequest.cancelRequest();
            }
        }

        @Override
        public void reset() {
            mRequest = null;
            mRequestProgressListener = null;
            mRequestAborted = false;
        }

        @Override
        public long getTotalBytes() {
            // Original file length; after a successful run it is added to OzUploadRequest's
            // offset.
            return mAsset.mFullResFile.length();
        }

        @Override
        public void setRequestProgressListener(RequestProgressListener listener) {
            mRequestProgressListener = listener;
        }

        @Override
        public boolean doRequest() throws OzException {
            boolean requestSuccess = false;
            if (!mRequestAborted) {
                Oz oz = Oz.getInstance();
                Access oz_access = oz.getAccess();
                // prevents products from attempting an upload when there is not access token
                if (oz_access.getAccessToken() != null) {
                    oz_access.renew();

                    mRequest = new UploadAssetMasterRequest(oz_access.getAccessToken(), mAsset, mCatalogId, mRequestProgressListener);
                    if (mRequest.doRequest()) {
                        mRequest = null;
                        // FULL_RES_UPLOADED is the last state; a later metadata response reporting
                        // it yields no child steps.
                        UploadStatus.updateUploadState(mStatusId, FULL_RES_UPLOADED);
                        requestSuccess = true;
                    }
                }
            }

            return requestSuccess;
        }

        /* Instance Methods */

        @Override
        public int getNextUploadStatus() {
            // Reports UPLOADED unless aborted, since this is the last upload step.
            return mRequestAborted ? UploadStatus.Status.NOT_UPLOADED : UploadStatus.Status.UPLOADED;
        }

        @Override
        public boolean isDeleteRequest() {
            return false;
        }

        @Override
        public OzAsset getOzAsset() {
            return mAsset;
        }

        @Override
        public String toString() {
            final StringBuffer string = new StringBuffer();
            string.append("UploadFullResRequest: ").append(mAsset.mFileName);
            return string.toString();
        }
    }

    // Deletion of asset request

    private static class DeleteUploadRequest implements UploadRequest {
        private final OzAsset mAsset;
        private final long mStatusId;
        private final String mCatalogId;

        private DeleteAssetRequest mRequest;

        DeleteUploadRequest(OzAsset asset, long statusId, String catalogId) {
            mAsset = asset;
            mStatusId = statusId;
            mCatalogId = catalogId;
        }

        /* Implements UploadRequest */

        @Override
        public Priority getPriority() {
            return Priority.Normal;
        }

        @Override
        public String getFileName() {
            // Names the asset by its id, since this request is built when the original is missing
            // or after a cancel.
            return "asset deleted: " + mAsset.mId;
        }

        @Override
        public String getAlbumId() {
            return mCatalogId;
        }

        @Override
        public void abortRequest() {
            // No abort flag is kept, so only a delete call already in flight can be stopped.
            if (mRequest != null) {
                mRequest.cancelRequest();
            }
        }

        @Override
        public void reset() {
            mRequest = null;
        }

        @Override
        public long getTotalBytes() {
            return 0;
        }

        @Override
        public void setRequestProgressListener(RequestProgressListener listener) {
            // Doesn't provide progress information.
        }

        @Override
        public boolean doRequest() throws OzException {
            boolean requestSuccess = false;
            // Unlike the upload steps, there is no abort check before starting.
            Oz oz = Oz.getInstance();
            Access oz_access = oz.getAccess();
            // prevents products from attempting an upload when there is not access token
            if (oz_access.getAccessToken() != null) {
                oz_access.renew();

                mRequest = new DeleteAssetRequest(oz_access.getAccessToken(), mAsset, mCatalogId);
                if (mRequest.doRequest()) {
                    mRequest = null;
                    // Removes the status row together with its stored state and ids.
                    UploadStatus.delete(mStatusId);
                    requestSuccess = true;
                }
            }

            // Request is successful if the asset is successfully deleted.
            return requestSuccess;
        }

        /* Instance Methods */

        @Override
        public int getNextUploadStatus() {
            // Always NOT_UPLOADED, because the asset is being removed from the server.
            return UploadStatus.Status.NOT_UPLOADED;
        }

        @Override
        public boolean isDeleteRequest() {
            // Lets callers tell this step apart from the upload steps.
            return true;
        }
    }
}
