package com.adobe.revel.importer.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.Log;

import com.adobe.revel.importer.WichiCamApp;
import com.adobe.revel.importer.image.ImageUtils;
import com.adobe.revel.oz.OzException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A photo backed by a full resolution file in shared storage, with smaller
 * renditions (thumbnail and screen size) kept in the private app space.
 * 
 * A Photo is constructed either from a live Bitmap that still has to be
 * saved, or from an existing file.
 */
public class Photo {

    private static final String TAG = "Photo";
    
    private File mPhotoFile;
    private Time mCaptureTime;
    private Bitmap mBitmap;
    private Context mContext;
    private int mWidth;
    private int mHeight;

    private boolean mIsSaved;
    private AtomicBoolean mIsSaving;
    
    private String mSHA256;
    private SaveListener mSaveListener;
    private Uri mMediaUri;

    public enum Rendition {
        /**
         * A zero size marks the full-resolution rendition. It is served from the original file and
         * never scaled.
         */
        FULL_RES_RENDITION  (    0,    0, ""),
        THUMBNAIL_RENDITION (2000,  160, "144h"),
        SCREEN_RENDITION    (1440, 1024, "1024");
        
        private final PointF mSize;
        private final String mXRenditionType;

        Rendition(int renditionWidth, int renditionHeight, String xRenditionType) {
            mSize = new PointF(renditionWidth, renditionHeight);
            mXRenditionType = xRenditionType;
        }
        
        PointF thumbSizeForRendition(Bitmap bitmap) {
            return thumbSizeForRendition(bitmap.getWidth(), bitmap.getHeight());
        }
        
        /**
         * The ratio is the larger of the two scale factors, so the result keeps the aspect ratio
         * and fits both bounds. For example, 4000x3000 into SCREEN (1440x1024): ratio = max(2.78,
         * 2.93) = 2.93, giving 1365.3x1024. Into THUMBNAIL (2000x160) the ratio is 18.75, giving
         * 213.3x160. An image smaller than the bounds gets a ratio below 1 and is scaled up.
         */
        PointF thumbSizeForRendition(float width, float height) {
            
            // scale so that both dimensions fit inside the rendition size
            float ratio = Math.max(width/mSize.x, height/mSize.y);

            float thumbWidth = width / ratio;
            float thumbHeight = height / ratio;
            PointF thumbSize = new PointF();
            thumbSize.set(thumbWidth, thumbHeight);
            return thumbSize;
        }
        
        PointF renditionSize() {
            return mSize;
        }

        /**
         * The height component doubles as the file name suffix, giving "_160" for thumbnails and
         * "_1024" for screen renditions.
         */
        int getNominalSize() {
            return (int)mSize.y;
        }
        
        boolean isFullSize() {
            return mSize.x == 0.0f && mSize.y == 0.0f;
        }
        
        static boolean createNoMediaFile() {
            // keep WiCHI Cam photos invisible to the Gallery
            boolean hasNoMediaFile = false;
            File privatePicsDir = getPrivatePicturesDir();
            File noMediaFile = new File(privatePicsDir, ".nomedia");
            hasNoMediaFile = noMediaFile.exists();
            if (!hasNoMediaFile) {
                try {
                    hasNoMediaFile = noMediaFile.createNewFile();
                } catch (IOException e) {
                    Log.e("Photo", "Unable to create .nomedia file");
                }
            }
            return hasNoMediaFile;
        }

        File renditionFilePath(String photoFileName) {
            String fileName;
            if (!isFullSize()) {
                // truncate file extension from the photo name.
                int index = Math.max(0, photoFileName.lastIndexOf('.'));
                fileName = photoFileName.substring(0, index);
            } else {
                fileName = photoFileName;
            }

            File renditionFile;
            if (!isFullSize()) {
                File privatePicsDir = getPrivatePicturesDir();

                // e.g. <private pictures>/IMG_20130101_120000_160.jpg
                renditionFile = new File(privatePicsDir, 
                    fileName + "_" + getNominalSize() + ".jpg");
            } else {
                File publicDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM);

                // e.g. /sdcard/DCIM/Camera/IMG_20130101_120000.jpg
                renditionFile = new File(publicDir, "/Camera/" + fileName);
            }
            return renditionFile;
        }

        public String getXRenditionType() {
            return mXRenditionType;
        }
        
        @Override
        public String toString() {
            return "Rendition-" +  (isFullSize() ? "Full" : getNominalSize());
        }

        private static File getPrivatePicturesDir() {
            // get path to private pictures directory
            Context context = WichiCamApp.getInstance().getApplicationContext();
            File privatePicsDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            return privatePicsDir;
        }

        private static String makePhotoFileName(Time t) {
            String fileName = t.format("IMG_%Y%m%d_%H%M%S") + ".jpg";
            return fileName;
        }
    }

    public interface SaveListener {
        /**
         * Called after a successful save and media scan
         *
         * @param path The absolute path of the full resolution photo file 
         * @param uri The media uri of the photo, usable with MediaStore.
         */
        void onSaveComplete(String path, Uri uri);
        void onSaveFailed(Exception e);
    }

    /**
     * Constructs a photo from an old file with existing renditions.
     */
    Photo(String uri, String filePath,
            String captureTimeMillis, int width, int height, String sha256) {

        mCaptureTime = new Time();
        // Throws NumberFormatException if the stored value is not a decimal number of
        // milliseconds.
        long millis = Long.parseLong(captureTimeMillis);
        mCaptureTime.set(millis);

        mMediaUri = Uri.parse(uri);
        mContext = null;
        mBitmap = null;

        mWidth = width;
        mHeight = height;

        mPhotoFile = new File(filePath);
        mSHA256 = sha256;
        // Treated as already saved, so save() only reports completion and getRenditionFile
        // resolves paths.
        mIsSaved = true;
        mIsSaving = new AtomicBoolean();
    }

    /**
     * Constructs a photo from a previously saved file. We will create
     * renditions as needed.
     * 
     * @throws OzException
     */
    public Photo(ContentResolver cr, Uri photoUri) throws OzException {
        Cursor cursor = null;
        try {
            cursor = MediaStore.Images.Media.query(cr, photoUri, null);
            if (cursor != null && cursor.moveToFirst()) {
                mCaptureTime = new Time();
                mContext = null;
                mBitmap = null;
                int indexPath = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                String fullPathToFile = cursor.getString(indexPath);

                mPhotoFile = new File(fullPathToFile);
                mMediaUri = photoUri;
                // The file's last-modified time stands in for the capture time.
                mCaptureTime.set(mPhotoFile.lastModified());
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This decodes only the header, so the dimensions are read without allocating
                // pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(fullPathToFile, options);
                mWidth = options.outWidth;
                mHeight = options.outHeight;

                mIsSaved = true;
                mIsSaving = new AtomicBoolean();
                
                // small bitmap for thumb to load.
                // possibly large bitmap for screen to load
                // full res bitmap for sharing only
                boolean hasRenditions = 
                        renditionExists(Rendition.THUMBNAIL_RENDITION) && 
                        renditionExists(Rendition.SCREEN_RENDITION);

                // Renditions are regenerated only when either one is missing from the private
                // pictures directory.
                if (!hasRenditions) {
                    PointF screenSizes = 
                            Rendition.SCREEN_RENDITION.thumbSizeForRendition(mWidth, mHeight);
                    PointF thumbSizes = 
                            Rendition.THUMBNAIL_RENDITION.thumbSizeForRendition(mWidth, mHeight);
                    
                    // The decode size is the longest side of the larger rendition. For a 4000x3000
                    // file: screen 1365.3 rounds to 1365, thumbnail 213, so loadSize is 1365.
                    int loadSize = Math.max(Math.round(Math.max(screenSizes.x, screenSizes.y)), 
                            Math.round(Math.max(thumbSizes.x, thumbSizes.y)));

                    // never load larger than the image itself
                    loadSize = Math.min(Math.max(mWidth, mHeight), loadSize);
                    Bitmap loadedBitmap = ImageUtils.loadBitmap(cr,
                            photoUri, loadSize, true);
                    if (loadedBitmap == null) {

                        throw new OzException(OzException.Error.IOError,
                                "Unable to load bitmap");
                    }
                    makeRenditions(mPhotoFile, loadedBitmap);
                    loadedBitmap.recycle();
                }
                mSHA256 = calcSha256(mPhotoFile);
            } else {
                throw new OzException(OzException.Error.IOError, "file not found: "
                        + photoUri);
            }
        } catch (IOException e) {
            
            throw new OzException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Constructs a new, unsaved photo from a live bitmap. The file name is
     * derived from the current time; call save() to write it out.
     * 
     * @param context a {@link Context} used to save the photo
     * @param bitmap the bitmap content of the photo
     */
    public Photo(Context context, Bitmap bitmap) {
        mCaptureTime = new Time();
        mCaptureTime.setToNow();

        String photoFileName = Rendition.makePhotoFileName(mCaptureTime);
        mContext = context;
        mBitmap = bitmap;
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();
        File fullRes = Rendition.FULL_RES_RENDITION.renditionFilePath(photoFileName);

        mPhotoFile = fullRes;
        mIsSaved = false;
        mIsSaving = new AtomicBoolean();
    }

    /**
     * Saves this photo to external storage and creates its renditions.
     * 
     * If the photo is already saved, the listener is notified right away.
     * If a save is in progress, nothing is done.
     * 
     * @param saveListener notified when the save completes or fails
     * 
     * @return the absolute path of the full resolution photo file.
     */
    public synchronized String save(SaveListener saveListener) throws OzException {
        // Only the first call on an unsaved photo does the work. A call made while a save is in
        // progress invokes neither listener callback.
        if (!mIsSaved && !mIsSaving.get()) {
            
            mIsSaving.set(true);
            mSaveListener = saveListener;
            
            // save full-size version to shared storage and make renditions 
            // in the private app space

            mIsSaved = saveToExternalStorage(mPhotoFile, mBitmap, true);
            
            makeRenditions(mPhotoFile, mBitmap);
            
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    mSHA256 = calcSha256(mPhotoFile);
                    mIsSaving.compareAndSet(true, false);
                }
            });
            t.start();
            
            // clear the reference to the bitmap.
            mBitmap = null;
        } else if (mIsSaved) {
            saveListener.onSaveComplete(mPhotoFile.getAbsolutePath(), mMediaUri);
        }
        return mPhotoFile.getAbsolutePath();
    }
    
    /**
     * Determine if the specified rendition is available on local storage.
     * 
     * @param rendition
     * @return
     */
    private boolean renditionExists(Rendition rendition) {
        File renditionFile = getRenditionFile(rendition);
        return renditionFile.exists();
    }


    /**
     * Returns null until the photo is saved, because the file name only becomes final then.
     */
    public File getRenditionFile(Rendition rendition) {
        File renditionFile = null;
        if (mIsSaved) {
            // convert the name to the expected filepath
            String fileName = mPhotoFile.getName();
            renditionFile = rendition.renditionFilePath(fileName);
        }
        return renditionFile;
    }

    /**
     * Use a partial path to lookup the photo's rendition. Note that this is 
     * only available when the photo is saved!
     * 
     * @param rendition
     * @return
     */
    public Bitmap getRenditionBitmap(Rendition rendition) {

        Bitmap bitmap = null;
        if (rendition == Rendition.FULL_RES_RENDITION && 
            mBitmap != null && !mBitmap.isRecycled()) {

            // use the cached bitmap, if available
            bitmap = mBitmap;
            
        } else if (mIsSaved) {
            File renditionFile = rendition.renditionFilePath(mPhotoFile.getName());
            bitmap = BitmapFactory.decodeFile(renditionFile.getAbsolutePath());
        }
        return bitmap;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * @return Milliseconds expired from the epoch.
     */
    public long getCaptureTime() {
        return mCaptureTime.toMillis(false);
    }

    public String getCaptureDate() {
        // Local time with no zone offset.
        return mCaptureTime.format("%Y-%m-%dT%H:%M:%S");
    }

    /**
     * Gets the folder name that this photo was imported to.
     * 
     * @return The folder name.
     */
    public String getImportFolder() {
        return mPhotoFile.getParent();
    }
    
    public String getSHA256() {
        // compute the hash lazily if it is not known yet
        if (mSHA256 == null && mPhotoFile.exists()) {
            mSHA256 = calcSha256(mPhotoFile);
        }
        
        return mSHA256;
    }

    public String getFileName() {
        return mPhotoFile.getName();
    }

    public File getFile() {
        return mPhotoFile;
    }
    
    public Uri getMediaUri() {
        return mMediaUri;
    }
    
    public long getFileSize() {
        long fileSize = 0;
        if (mPhotoFile.exists()) {
            fileSize = mPhotoFile.length();
        }
        return fileSize;
    }

    private String calcSha256(File photoFile) {
        MessageDigest digester;
        StringBuilder shaFingerprint = new StringBuilder();
        BufferedInputStream fileInputStream = null;

        int BUFFER_SIZE = 8192;
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            digester = MessageDigest.getInstance("SHA-256");
            fileInputStream = new BufferedInputStream(new FileInputStream(photoFile));
            int numRead;
            while ((numRead = fileInputStream.read(buffer)) > 0) {
                digester.update(buffer, 0, numRead);
            }
            byte[] sha256 = digester.digest();

            // Each byte becomes two lowercase hex digits, high nibble first, so the 32-byte digest
            // gives 64 characters. For example, byte 0x0A gives "0a". The byte is promoted to int
            // before masking, and the mask drops the sign-extended bits.
            for (byte hashByte : sha256) {
                shaFingerprint
                        .append(Integer.toHexString((hashByte & 0xF0) >>> 4));
                shaFingerprint.append(Integer.toHexString(hashByte & 0x0F));
            }
        } catch (IOException ioe) {
            Log.e(TAG, ioe.toString());
        } catch (NoSuchAlgorithmException nsae) {
            Log.e(TAG, "no SHA-256 algorithm available!!");
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ioe) {
                    // nothing to do
                }
            }
        }
        
        // The result is never null: on an IOException or a missing algorithm this returns whatever
        // was built, which is empty. So getSHA256 recomputes only a hash that was never computed.
        return shaFingerprint.toString();
    }

    private void mediaScanFinished(String path, Uri uri) {
        mMediaUri = uri;
        
        if (mSaveListener != null) {
            mSaveListener.onSaveComplete(path, uri);
            // The listener is dropped after notifying it, so each save reports completion at most
            // once.
            mSaveListener = null;
        }
    }

    private boolean saveToExternalStorage(File file, Bitmap photo,
            boolean sendMediaScanCompleted) {
        OutputStream os = null;
        boolean success = false;

        try {
            // Creates DCIM/Camera, or the private pictures directory, if it does not exist yet.
            file.getParentFile().mkdirs();

            os = new BufferedOutputStream(new FileOutputStream(file));
            // JPEG quality 70 is used for the full-size file and for both renditions.
            photo.compress(Bitmap.CompressFormat.JPEG, 70, os);
            os.close();
            // Cleared after a successful close so that the finally block does not close it a
            // second time.
            os = null;
            success = true;

            // Only the full-size file is handed to the media scanner. The renditions in the
            // private directory are written without a scan.
            if (sendMediaScanCompleted) {
                MediaScannerConnection.scanFile(mContext,
                        new String[] { file.toString() }, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                mediaScanFinished(path, uri);
                            }
                        });
            }
        } catch (IOException e) {
            Log.e(TAG, "Error writing " + file, e);

            // The listener is cleared after one callback, so a failure on a later rendition write
            // does not notify it again.
            if (mSaveListener != null) {
                mSaveListener.onSaveFailed(e);
                mSaveListener = null;
            }
        } finally {
            if (null != os) {
                try {
                    os.close();
                } catch (IOException ignoreMe) {
                }
            }
        }

        return success;
    }

    private void makeRenditions(File photoFile, Bitmap photo) throws OzException {
        try {
            // Lets skip the full res. For full res, use the original.
            // Also, lets start with the smallest

            // create thumbnail (non-media displayable).
            PointF thumbSizes = Rendition.THUMBNAIL_RENDITION.thumbSizeForRendition(photo);
            // The target size has the source's aspect ratio, so the center crop done by
            // extractThumbnail removes at most a rounding pixel.
            Bitmap thumb = ThumbnailUtils.extractThumbnail(photo, Math.round(thumbSizes.x), 
                    Math.round(thumbSizes.y));
            String fileName = photoFile.getName();
            File thumbFile = Rendition.THUMBNAIL_RENDITION.renditionFilePath(fileName);
            saveToExternalStorage(thumbFile, thumb, false);
            thumb.recycle();
            System.gc();
            
            // create screen rendition
            thumbSizes = Rendition.SCREEN_RENDITION.thumbSizeForRendition(photo);
            thumb = ThumbnailUtils.extractThumbnail(photo, Math.round(thumbSizes.x), 
                    Math.round(thumbSizes.y));
            thumbFile = Rendition.SCREEN_RENDITION.renditionFilePath(fileName);
            saveToExternalStorage(thumbFile, thumb, false);
            thumb.recycle();
            System.gc();

        } catch (OutOfMemoryError e) {
            throw new OzException(OzException.Error.OutOfMemoryError,
                    "Out of memory creating Oz thumbs", e);
        }
    }
}
