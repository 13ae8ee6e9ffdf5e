/*
 * Captures a Photo's upload metadata at construction as a record of final fields: asset and
 * revision ids, image size and capture date, import details and the rendition files on disk.
 * toJSON turns the fields into a JSON object, with version, capture date, width and height at the
 * top level and the import details nested under "importSource". getRenditionFile maps a rendition
 * kind to its stored file. Building one reads the current Oz account's id, so an account must
 * already be loaded.
 */
package com.adobe.revel.oz;

import android.net.Uri;
import android.os.Build;
import android.text.format.Time;

import com.adobe.revel.importer.data.Photo;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class OzAsset {

    public final String mId;
    public final String mRevision;

    public final String mCaptureDate;
    public final String mImportFolder;
    public final String mImportTimestamp;
    public final String mSha256;
    public final String mFileName;
    public final String mImportedOnDevice;
    public final String mImportedBy;

    public final int mWidth;
    public final int mHeight;
    public final Uri mMediaUri;
    public final long mFileSize;

    public final File mThumbFile;
    public final File mScreenFile;
    public final File mFullResFile;

    /**
     * Written under "version" in toJSON and fixed at "1" for every asset.
     */
    public final String version = "1";

    private static final String VERSION = "version";
    private static final String CAPTURE_DATE = "captureDate";
    private static final String IMPORT_SOURCE = "importSource";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String IMPORT_FOLDER = "folder";
    private static final String IMPORTED_ON_DEVICE = "importedOnDevice";
    private static final String IMPORT_TIMESTAMP = "importTimestamp";
    private static final String IMPORTED_BY = "importedBy";
    private static final String SHA256 = "sha256";
    private static final String FILE_NAME = "fileName";
    private static final String FILE_SIZE = "fileSize";

    /**
     * Gives a new asset two fresh ids from Oz.ozUUID, one for the asset and one for its first
     * revision.
     */
    public OzAsset(Photo photo) {
        this(photo, Oz.getInstance().ozUUID(), Oz.getInstance().ozUUID());
    }

    public OzAsset(Photo photo, String assetId, String revisionId) {

        mId = assetId;
        mRevision = revisionId;
        mCaptureDate = photo.getCaptureDate(); // TODO - may need to convert to ISO8601 date
        mImportFolder = photo.getImportFolder();
        mWidth = photo.getWidth();
        mHeight = photo.getHeight();
        // The time of this import, in the capture date's format.
        Time now = new Time();
        now.set(System.currentTimeMillis());
        // The pattern gives local time with no zone suffix: year-month-day, a "T", then
        // hours:minutes:seconds.
        mImportTimestamp = now.format("%Y-%m-%dT%H:%M:%S"); // TODO - may need to convert to ISO8601 date
        mSha256 = photo.getSHA256();
        mFileName = photo.getFileName();
        // Device label made of the model name, then ", Android OS " and the OS release string.
        mImportedOnDevice = Build.MODEL + ", Android OS " + Build.VERSION.RELEASE;
        // Throws if Oz has no account, since the account is used without a null check.
        mImportedBy = Oz.getInstance().getAccount().getAccountId();
        mFileSize = photo.getFileSize();
        mMediaUri = photo.getMediaUri();

        mThumbFile = photo.getRenditionFile(Photo.Rendition.THUMBNAIL_RENDITION);
        mScreenFile = photo.getRenditionFile(Photo.Rendition.SCREEN_RENDITION);
        mFullResFile = photo.getFile();
    }

    public File getRenditionFile(Photo.Rendition rendition) {
        File file = null;

        switch (rendition) {
            case THUMBNAIL_RENDITION:
                file = mThumbFile;
                break;
            case SCREEN_RENDITION:
                file = mScreenFile;
                break;
            case FULL_RES_RENDITION:
                file = mFullResFile;
                break;
        }
        // Null for a rendition kind with no case here.
        return file;
    }

    public JSONObject toJSON() {
        JSONObject assetJSON = new JSONObject();
        try {
            assetJSON.put(VERSION, version);
            assetJSON.put(CAPTURE_DATE, mCaptureDate);
            // Width and height go directly on the asset, not in the import source
            assetJSON.put(WIDTH, mWidth);
            assetJSON.put(HEIGHT, mHeight);

            JSONObject importSource = new JSONObject();
            // org.json drops a key whose value is null, so a missing folder, file name or other
            // string field leaves its key out.
            importSource.put(IMPORT_FOLDER, mImportFolder);
            importSource.put(IMPORTED_ON_DEVICE, mImportedOnDevice);
            importSource.put(IMPORT_TIMESTAMP, mImportTimestamp);
            importSource.put(IMPORTED_BY, mImportedBy);
            importSource.put(SHA256, mSha256);
            importSource.put(FILE_NAME, mFileName);
            importSource.put(FILE_SIZE, mFileSize);

            assetJSON.put(IMPORT_SOURCE, importSource);

        } catch (JSONException e) {
            // On a JSON error the object built so far is returned, and no exception reaches the
            // caller.
            e.printStackTrace();
        }
        return assetJSON;
    }
}
