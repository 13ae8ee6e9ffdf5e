package com.adobe.revel.importer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore.Images;
import android.util.Log;

import com.adobe.revel.importer.WichiCamApp;
import com.adobe.revel.importer.util.UploadIntent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Watches each visible subdirectory of DCIM and hands images to PhotoUploadService once the media
 * store has a row for them. The service cannot be bound, since onBind returns null.
 */
public class FileChangeService extends Service {
    private final static String TAG = "FileChangeService";

    private Handler mHandler;
    private Set<String> mNewFileSet;
    private ArrayList<FileObserver> mFileObservers;

    private final static int RETRY_INTERVAL = 2 * 1000;
    private final static int MAX_RETRIES = 5;

    private final static int RETRY_MEDIA_LOOKUP_MSG = 2;

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize the set of newly created files
        // (synchronized: the file observers' thread adds while retries on the main looper remove)
        mNewFileSet = Collections.synchronizedSet(new TreeSet<String>());

        // Initialize the file observers.
        initFileObservers();

        // Add a listener to respond to the sdcard yanking.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addDataScheme("file");
        registerReceiver(mStorageCardListener, intentFilter);

        // Initialize the handler for delaying the query of the image
        // until the image is in the media database.
        mHandler = new Handler(mHandlerCallback);

        // Start watching files from the camera
        startWatchingDirs();
    }

    private void initFileObservers() {
        ArrayList<FileObserver> the_observers = new ArrayList<FileObserver>();

        // Watch all visible directories under the DCIM folder
        File cameraDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // listFiles returns null when DCIM is missing or unreadable, and then nothing is watched.
        // The list is built once, so folders created later are never observed, even after a
        // remount.
        File dirList[] = cameraDir.listFiles();
        if (dirList != null) {
            for (File dir : dirList) {
                if (dir.isDirectory() && dir.isHidden() == false) {
                    the_observers.add(new CameraFileObserver(dir.getAbsolutePath()));
                }
            }
        }
        mFileObservers = the_observers;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // When auto-upload is off, the service stops itself; onDestroy then stops the observers
        // and unregisters the receiver.
        WichiCamApp app = (WichiCamApp) getApplication();
        if (!app.getAutoUpload()) {
            // stop the service if we've started the service for auto-upload when
            // it is no longer enable
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopWatchingDirs();
        unregisterReceiver(mStorageCardListener);
        mHandler.removeMessages(RETRY_MEDIA_LOOKUP_MSG);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startWatchingDirs() {
        for (FileObserver fileObserver : mFileObservers) {
            fileObserver.startWatching();
        }
    }

    private void stopWatchingDirs() {
        for (FileObserver fileObserver : mFileObservers) {
            fileObserver.stopWatching();
        }
    }

    /**
     * One object per file carries its retry count, and the same object is reposted as msg.obj on
     * every delay.
     */
    class RetryInfo {
        final String mFullFilePath;
        int mRetryCount;

        public RetryInfo(String fullFilePath) {
            mFullFilePath = fullFilePath;
            mRetryCount = 0;
        }

        /**
         * Schedule the query for retry.
         * 
         * @return Returns true if the media query will be retried, otherwise
         *         returns false.
         */
        public boolean retry() {
            // The post-increment tests the old count, so at most MAX_RETRIES (5) lookups are
            // scheduled. Their delays grow as 1*2 s, 2*2 s up to 5*2 s (2, 4, 6, 8 and 10 s, 30 s
            // in all). The sixth call drops the path, so later writes to it are ignored.
            if (mRetryCount++ < MAX_RETRIES) {
                Message msg = mHandler.obtainMessage(RETRY_MEDIA_LOOKUP_MSG, this);
                mHandler.sendMessageDelayed(msg, mRetryCount * RETRY_INTERVAL);
                return true;
            } else if (mNewFileSet.contains(mFullFilePath)) {
                mNewFileSet.remove(mFullFilePath);
                Log.e(TAG, "Maximum media query retries for file=" + mFullFilePath + "reached.");
                return false;
            }

            return false;
        }
    }

    /**
     * Synchronized, so a retry and a CLOSE_WRITE of the same file can't both send it.
     */
    private synchronized boolean sendMediaToUploader(String fullFilePath) {
        if (!mNewFileSet.contains(fullFilePath)) {
            // image not on the list, so there's nothing to do.
            return false;
        }

        // Find the media URI of the image.
        Uri mediaUri = getMediaUri(fullFilePath);
        if (mediaUri != null) {
            // The path is removed before the upload starts. A later CLOSE_WRITE or pending retry
            // for the same file then finds it missing and does nothing, so each CREATE gives at
            // most one upload.
            mNewFileSet.remove(fullFilePath);
            // Pass the uri along to the PhotoUploadService.
            Intent intent = new Intent(Intent.ACTION_SEND, mediaUri, this, PhotoUploadService.class);
            intent.putExtra(UploadIntent.EXTRA_UPLOAD_SERVICE, UploadService.UploadServiceType.Carousel);
            startService(intent);
            return true;
        }

        return false;
    }

    private static final String[] sProjection = new String[] {
            Images.Media._ID, // 0
            Images.Media.DATA // 1
    };

    /**
     * Looks for media URI the database entry using the full file path.
     * 
     * @param fullFilePath The full path of the file to be looked up.
     * @return The media URI associated with the file path. Null is returned if
     *         the entry is not in the mediaprovider yet.
     */
    private Uri getMediaUri(String fullFilePath) {
        Cursor cursor = null;
        Uri mediaUri = null;
        try {
            String where = Images.Media.DATA + "=?";
            cursor = Images.Media.query(getContentResolver(), Images.Media.EXTERNAL_CONTENT_URI, sProjection, where,
                    new String[] { fullFilePath }, Images.Media._ID + " DESC");
            // The rows are sorted by _ID DESC, so if several rows share the path, the newest id is
            // used.
            if ((cursor != null) && cursor.moveToFirst()) {
                int id = cursor.getInt(0);
                mediaUri = ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, id);
            } else {
                Log.w(TAG, "no database entry for file=" + fullFilePath);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mediaUri;
    }

    /*
     * Handles the delayed retries of media lookups.
     */
    private final Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean status = false;
            switch (msg.what) {
                case RETRY_MEDIA_LOOKUP_MSG: {
                    RetryInfo ri = (RetryInfo) msg.obj;
                    // This runs on the looper of the thread that created the service. A failed
                    // lookup schedules the next retry, or gives up after the last one.
                    if (!sendMediaToUploader(ri.mFullFilePath)) {
                        ri.retry();
                    }
                    status = true;
                }
            }
            return status;
        }
    };

    // Listen to storage card on/off events.
    private final BroadcastReceiver mStorageCardListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                startWatchingDirs(); // start or resume
            } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                stopWatchingDirs(); // stop or pause
            }
        }
    };

    /*
     * Watches a camera directory for files that are created and then
     * written.
     */
    class CameraFileObserver extends FileObserver {
        private final String mPath;

        CameraFileObserver(String path) {
            super(path, FileObserver.CREATE | FileObserver.CLOSE_WRITE);
            mPath = path;
        }

        @Override
        public void onEvent(int event, String file) {
            // The event is compared with ==, so only events exactly equal to CREATE or CLOSE_WRITE
            // are handled. Any value with extra bits set falls through and is ignored.
            if (event == FileObserver.CREATE) {
                // Only paths recorded here can ever be uploaded, and names containing "_edit" are
                // never recorded. A CLOSE_WRITE for an unrecorded file still runs the five delayed
                // lookups, and each one returns at once.
                if (!file.contains("_edit")) { // reject edited photos
                    mNewFileSet.add(mPath + "/" + file);
                }
            } else if (event == FileObserver.CLOSE_WRITE) {
                String fullFilePath = mPath + "/" + file;
                if (!sendMediaToUploader(fullFilePath)) {
                    RetryInfo ri = new RetryInfo(fullFilePath);
                    ri.retry();
                }
            }
        }
    }
}
