package com.adobe.revel.importer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.Log;

import com.adobe.revel.importer.WichiCamApp;
import com.adobe.revel.importer.provider.UploadStatus;
import com.adobe.revel.importer.util.UploadIntent;
import com.adobe.revel.oz.Catalog;
import com.adobe.revel.oz.Oz;
import com.adobe.revel.oz.OzException;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Tracks the highest image _ID in the external media store. When it grows, each new id whose
 * DATE_TAKEN is unchanged 30 s later is sent to PhotoUploadService. The last id is kept in the
 * default shared preferences so that restarts do not send photos again.
 */
public class MediaObserverService extends Service {
    private final static String TAG = "MediaObserverService";
    private final static String LAST_ID_KEY = "photoObserverLastId";
    private final static int PROCESS_DELAY = 30; // time to wait before queueing
                                                 // the new photo in seconds
    private ContentObserver mMediaDbObserver;
    private ScheduledExecutorService mExecutor;
    private long mLastPhotoId;
    private long mLastQueryTime;
    private Cursor mCursor;

    @Override
    public void onCreate() {
        super.onCreate();

        // Create a handler on the ui thread to allow for Gallery Observer callbacks so we can process DB changes.
        mMediaDbObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                handleDbChange();
            }
        };

        // Create a thread factory for processing the camera observer callbacks and DB changes.
        mExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thr = new Thread(r, "Photo Observer Service Thread");
                thr.setPriority(Thread.NORM_PRIORITY - 2);
                return thr;
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addDataScheme("file");
        registerReceiver(mStorageCardListener, intentFilter);

        // if sd card is mounted read last photo id and date time and start cursor listener
        String state = Environment.getExternalStorageState();
        boolean externalStorage = state.equals(Environment.MEDIA_MOUNTED);
        // When storage is not mounted or the scanner is running, mLastPhotoId stays 0 and mCursor
        // stays null. The MEDIA_SCANNER_FINISHED branch fills them in later.
        if (externalStorage && !isMediaScannerScanning()) {
            mLastPhotoId = photoIdQuery();
            mLastQueryTime = System.currentTimeMillis();
            mCursor = newPhotoQuery(mLastQueryTime);
            if (mCursor != null) {
                mCursor.registerContentObserver(mMediaDbObserver);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	WichiCamApp app = (WichiCamApp)getApplication();
        if (!app.getAutoUpload()) {
            // stop the service if we've started the service for auto-upload when
            // it is no longer enable
            stopSelf();
        } else {
            // startId 1 is the first start of this instance. Saving the id read in onCreate marks
            // everything already in the store as seen, so photos added while the service was not
            // running are not queued.
            if (startId == 1) {
                // if this service is re-created and the photoIds havent changed while not running we should update so we
                // don't repeat
                writeLastId();
            } else {
                // if this service isn't being created from a shutdown but from an intent from UploadStatus
                long lastId = readLastId();
                // Any difference from the stored id replaces the in-memory value and rescans. For
                // example, a stored 100 with a current top id of 120 makes the runnable probe 101
                // to 120.
                if (lastId != mLastPhotoId) {
                    mLastPhotoId = lastId;
                    handleDbChange();
                }
            }
        }
        
        // say that we want the service to be restarted if killed off.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mStorageCardListener);
        if (mCursor != null)
            mCursor.close();
        // Drops the photos still waiting for their delay, and stops the thread.
        mExecutor.shutdownNow();
    }

    private long readLastId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long lastId = prefs.getLong(LAST_ID_KEY, 0);
        return lastId;
    }

    private void writeLastId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAST_ID_KEY, mLastPhotoId);
        editor.commit();
    }

    private long photoIdQuery() {
        Cursor c = null;
        long id = -1;
        final String[] proj = new String[] {
            Images.ImageColumns._ID
        };
        try {
            c = getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, proj, null, null,
                    Images.ImageColumns._ID + " ASC");
            if (c != null) {
                if (c.moveToLast()) {
                    id = c.getLong(c.getColumnIndex(Images.ImageColumns._ID));
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return id;
    }

    private Cursor newPhotoQuery(long time) {
        final String[] proj = new String[] {
                Images.ImageColumns._ID,
                Images.Media.DATE_TAKEN
        };
        // The rows are never read; the cursor exists only to carry mMediaDbObserver. It selects
        // JPEGs with DATE_TAKEN after the given time, so each re-query starts from the current
        // time.
        final Cursor c = getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, proj,
                Images.ImageColumns.DATE_TAKEN + ">? AND " + Images.ImageColumns.MIME_TYPE
                        + "='image/jpeg'", new String[] {
                    Long.toString(time)
                }, Images.ImageColumns.DATE_TAKEN
                        + " ASC");
        return c;
    }

    private void deleteStatusEntries(long startId, long endId) {

        // This clears the ids after startId up to and including endId, one delete each; for
        // example, (95, 100) clears 96 to 100.
        for (long i = startId + 1; i <= endId; i++) {
            UploadStatus.delete("image_id=?", new String[] {
                Long.toString(i)
            });
        }

    }
    
    private String verifyUriExists(Uri uri) {
    	// check that photo is still there
    	Cursor c = null;
    	String[] projection = new String[] {
    			Images.ImageColumns._ID,
    			Images.Media.DATE_TAKEN
    	};
    	try {
    	    c = getContentResolver().query(uri, projection, null, null, null);    		
    		if (c != null && c.moveToFirst()) {
    			return c.getString(c.getColumnIndex(Images.ImageColumns.DATE_TAKEN));
    		}
    	} finally {
    		if (c != null)
    			c.close();
    	}
    	
    	return null;
    }

    private void handleDbChange() {
        // A change that the main looper delivers after onDestroy finds the executor shut down.
        if (!mExecutor.isShutdown())
            mExecutor.execute(dbChangeRunnable);
    }

    private final Runnable dbChangeRunnable = new Runnable() {

        public void run() {
            // get the new photo id
            long id = photoIdQuery();

            // if we successfully got the device photo id
            // query it against the last photo we have in the service
            // if its bigger then or different then you know a media
            // insert/delete/was modified.
            if (id != -1) {
                // A lower top id is taken as removal of the newest images, so their status rows
                // are cleared.
                if (id < mLastPhotoId) {
                    // a delete occurred so remove statuses we don't need for verification
                    deleteStatusEntries(id, mLastPhotoId);
                    mLastPhotoId = id;
                    writeLastId();
                } else if (id > mLastPhotoId) {
                    // Each id in the gap is probed on its own; for example, a last id of 100 and a
                    // current id of 103 checks 101, 102 and 103. Ids with no image row give null
                    // and are skipped.
                    for (long i = mLastPhotoId + 1; i <= id; i++) {
                        Uri uri = ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, i);
                        String dateTaken = verifyUriExists(uri);

                        // a new/modified media has arrived so queue it up
                        if (dateTaken != null) {
                            // set a delay so any modifications are processed first
                            processNewPhoto(uri, dateTaken);
                            
                        } 
                        // TODO worry about deleting a photo since there is a delay and it might no longer be in the DB so
                        // its hard to keep track of. The problem really rests with if we want to allow people to delete
                        // or modify their photos quickly on the device just before it has a chance to gets sent  
                    }
                    // The new highest id is saved before the delayed QueuePhoto tasks run. A
                    // restart within the 30 s delay therefore treats these ids as already seen.
                    mLastPhotoId = id;
                    writeLastId();

                    // re-query the photos database
                    if (mCursor != null)
                        mCursor.close();
                    mLastQueryTime = System.currentTimeMillis();
                    mCursor = newPhotoQuery(mLastQueryTime);

                    if (mCursor != null) {
                        mCursor.registerContentObserver(mMediaDbObserver);
                    }
                }
            }
        }
    };
    
    private boolean isMediaScannerScanning() {
        boolean result = false;
        Cursor cursor = getContentResolver().query(MediaStore.getMediaScannerUri(),
                new String[] { MediaStore.MEDIA_SCANNER_VOLUME }, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                // This is true only when exactly one row reports the volume "external".
                result = "external".equals(cursor.getString(0));
            }
            cursor.close();
        }
        return result;
    }
    
    /**
     * This will add the photo Uri to the local task queue after a delay of PROCESS_DELAY seconds.
     * 
     * @param photoUri
     * @param dateAdded
     */
    private void processNewPhoto(Uri photoUri, String dateAdded) {
        QueuePhoto q = new QueuePhoto(this, photoUri, dateAdded);
        mExecutor.schedule(q, PROCESS_DELAY, TimeUnit.SECONDS);
    }
    
    /**
     * Using this class since it allows us to add a context in the constructor.
     * It is run by the scheduled executor.
     */
    private class QueuePhoto implements Runnable {
        private final Context mContext;
        private final Uri mPhotoUri;
        private final String mDateTaken;
        
        QueuePhoto(Context context, Uri photoUri, String dateTaken) {
            mContext = context;
            mPhotoUri = photoUri;
            mDateTaken = dateTaken;
        }
        
        public void run() {
        	// make sure date-taken is same otherwise photo has been modified
        	String newDateTaken = verifyUriExists(mPhotoUri);
        	// The photo is sent only if it still exists and DATE_TAKEN is the same text as when it
        	// was queued. Its id is already saved, so a skipped photo is never retried.
        	if (newDateTaken != null && newDateTaken.compareTo(mDateTaken) == 0) {
	            Intent intent = new Intent();
	            intent.setClass(mContext, PhotoUploadService.class);
	            intent.setType("image/jpeg");
	            Catalog autoImportCatalog = null;
	        	try {
	        		autoImportCatalog = Oz.getInstance().getAutoImportCatalog();
	        	} catch (OzException ex) {
	        		// catalog failed to get created? but lets not crash the service
	    			Log.e(TAG, "auto import catalog is null");
	    			ex.printStackTrace();
	        	}
	        	// Without a catalog the intent is built but never sent.
	        	if(autoImportCatalog != null) {
	        		// only upload photos if we have a catalog
		        	intent.putExtra(UploadIntent.EXTRA_ALBUM, autoImportCatalog.getId());
		            intent.putExtra(UploadIntent.EXTRA_UPLOAD_SERVICE, UploadService.UploadServiceType.Carousel);
		            intent.setAction(Intent.ACTION_SEND);
		            intent.putExtra(Intent.EXTRA_STREAM, mPhotoUri);
		            mContext.startService(intent);
	            }
        	} else {
        		// photo has been modified or removed
        		Log.v(TAG, "dates taken are different for uri=" + mPhotoUri);
        	}
        }
    }

    // Listen to storage card on/off events.
    private final BroadcastReceiver mStorageCardListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            	// start or restart the cursor listener
                if (mCursor != null) {
                    mCursor.close();
                    mCursor = null;
                }

                // 0 means the id was never read, and -1 means the store was empty at the last
                // read.
                if (mLastPhotoId == -1 || mLastPhotoId == 0)
                    mLastPhotoId = photoIdQuery();

                if (mLastQueryTime == 0)
                    mLastQueryTime = System.currentTimeMillis();
                mCursor = newPhotoQuery(mLastQueryTime);

                if (mCursor != null) {
                    mCursor.registerContentObserver(mMediaDbObserver);
                }
            } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                // stop listening to the content provider when the sd-card is unmounted
            	if (mCursor != null) {
                    // The observer is detached before the cursor is closed.
                    mCursor.unregisterContentObserver(mMediaDbObserver);
                    mCursor.close();
                    mCursor = null;
                }
            }
        }
    };
}
