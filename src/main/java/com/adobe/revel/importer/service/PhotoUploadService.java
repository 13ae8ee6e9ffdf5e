/*
 * Runs a background Android service that turns share, delete and requeue intents or direct calls
 * into upload tasks, keeps them in a queue and sends them one at a time on a dedicated upload
 * thread. Intents and bound calls hand their work to a single-thread executor. That work creates
 * upload-status rows through UploadStatus, appends FileUploadTask entries and wakes the upload
 * thread with notify on its monitor. The upload thread waits until the network is reachable and
 * the queue is non-empty, then runs the head task, which removes itself from the queue when its
 * request ends. Connectivity and SD-card broadcasts, a Timer for network loss and stuck sockets,
 * and InternalProgress snapshots sent to ProgressListener objects all share the queue, the current
 * task and the service state fields. The service stops itself once the queue is empty and no
 * queuing work is pending.
 */
package com.adobe.revel.importer.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.RemoteViews;

import com.adobe.revel.importer.FullScreen;
import com.adobe.revel.importer.PhotoGrid;
import com.adobe.revel.importer.R;
import com.adobe.revel.importer.image.ImageUtils;
import com.adobe.revel.importer.provider.UploadStatus;
import com.adobe.revel.importer.service.UploadService.UploadServiceType;
import com.adobe.revel.importer.util.NotificationTextInfo;
import com.adobe.revel.importer.util.UploadIntent;
import com.adobe.revel.oz.Oz;
import com.adobe.revel.oz.OzException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

public class PhotoUploadService extends Service {

    private static final String TAG = "PhotoUploadService";
    
    /**
     * Intent actions handled by onStartCommand; each one requeues the pending rows of one upload
     * service type for its logged-in user.
     */
    public static final String ACTION_REQUEUE_CAROUSEL = "com.adobe.carousel.capture.requeue_carousel";
    public static final String ACTION_REQUEUE_FACEBOOK = "com.adobe.carousel.capture.requeue_facebook";
    public static final String ACTION_REQUEUE_TWITTER = "com.adobe.carousel.capture.requeue_twitter";

    private static final String EMPTY_STRING = "";
    
    // network timeout is set to 90 seconds
    private static final int NO_CONNECTION_TIME_OUT = 90 * 1000; 
    
    // ssl socket timeout is set to 60 seconds
    private static final int STUCK_SSL_SOCKET_TIMEOUT = 60 * 1000;
    
    // notifications
    private static final int UPLOAD_FAILED_NOTIFICATION = 2;
    /**
     * Type codes passed to showNotification; they pick the text and the notification id, but are
     * not the ids themselves.
     */
    private static final int NO_NETWORK_NOTIFICATION = 3; 
    private static final int NO_SDCARD_NOTIFICATION = 4; 
    
    // Binder given to clients
    private final IBinder mBinder = new UploadServiceBinder();
    
    // task executor, upload thread
    private ExecutorService mTaskExecutor; 
    /**
     * Single worker that sends uploads; it is replaced by newUploadThread when found dead, and
     * other threads wake it by calling notify while holding its monitor.
     */
    private UploadThread mUploadThread;
    /**
     * FIFO of pending tasks, changed by the executor, the upload thread, the broadcast receivers
     * and the Timer thread; the head stays in place while it runs and is polled only when its
     * request ends.
     */
    private ConcurrentLinkedQueue<FileUploadTask> mUploadQueue;
    /**
     * True while a queuing runnable is submitted but not finished; stopIfPossible will not stop
     * the service while it is set, because the queue may still be about to fill.
     */
    private AtomicBoolean mProcessingUploads;
    /**
     * Task the upload thread is running, or null between tasks; receivers and timer tasks read it
     * to abort or watch the running request.
     */
    private FileUploadTask mCurrentUpload;
    /**
     * URI of the photo whose running upload a delete aborted, so uploadFile reports the outcome as
     * a cancellation, not a failure; cleared when that photo is queued again.
     */
    private Uri mCanceledUri;
    /**
     * URI of the photo aborted by StuckSSLSocket, so the error that abort causes retries the
     * request once.
     */
    private Uri mStuckUri;
    
    // network
    private NetworkState mNetworkState;
    private int mNetworkType; // ConnectivityManager.TYPE_WIFI, TYPE_MOBILE, etc., or -1 if there is no active network
    /**
     * Runs the 90 s no-network task and the 60 s stuck-socket checks on its own thread.
     */
    private Timer mTimer;
    /**
     * Pending no-network task, kept so a reconnect can cancel it before it fires.
     */
    private TimerTask mCancelTask;
    
    /**
     * Last state given to listeners; addProgressListener replays it to each new listener.
     */
    private State mServiceState;
    private InternalProgress mInternalProgress;
    
    private NotificationTextInfo.ItemInfo mNotificationTextInfo;
    /**
     * Set last in onCreate and cleared in onDestroy; stopIfPossible submits nothing while it is
     * false.
     */
    private boolean mInitialized;
    /**
     * Status reads and writes through setUploadStatus, setUploadStatusToPrevious and
     * getUploadStatus happen only while this is true.
     */
    private boolean mHasSDCard;
    /**
     * Row selection by id, used both to query and to delete a single status row.
     */
    private static final String STATUS_ID_SELECTION = "_id=?";
    
    /**
     * Restarts uploads on connectivity changes: a lost connection starts the no-network timer,
     * while failover, a return from unavailable to connected, or any change of network type wakes
     * the upload thread or replaces it.
     */
    private final BroadcastReceiver mNetworkBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
                boolean isNoConnection = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                Log.d(TAG, "network connectivity changed: fail over=" + (isFailover ? "true" : "false") + " no connectivity=" + (isNoConnection ? "true" : "false"));
                Log.d(TAG, "reason=" + intent.getStringExtra(ConnectivityManager.EXTRA_REASON));

                // The extras only describe the change; the active network gives the new type and
                // state, which default to -1 and DISCONNECTED when there is none.
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                
                int newNetworkType = -1;
                NetworkInfo.State networkState = NetworkInfo.State.DISCONNECTED;
                if (info != null) {
                    networkState = info.getState();
                    newNetworkType = info.getType();
                    Log.d(TAG, "active network: state=" + networkState + " type=" + newNetworkType);
                }
                // EXTRA_NO_CONNECTIVITY is checked first. Example: mNetworkType is TYPE_WIFI and
                // the broadcast reports an active TYPE_MOBILE network without
                // EXTRA_NO_CONNECTIVITY; the types differ, so uploads restart on the new network.
                if (isNoConnection) {
                    handleNetworkUnavailable();
                } else if (isFailover || 
                           (mNetworkState == NetworkState.NETWORK_UNAVAILABLE && networkState == NetworkInfo.State.CONNECTED) ||
                           (newNetworkType != mNetworkType)) {
                    Log.d(TAG, "restart uploads");
                    // The no-network notification is only shown after a loss, so it is cleared
                    // only when coming back from the unavailable state.
                    if (mNetworkState == NetworkState.NETWORK_UNAVAILABLE) {
                        cancelNoNetworkNotification();
                    }
                    
                    mNetworkState = NetworkState.NETWORK_CONNECTED;
                    mNetworkType = newNetworkType;
                    
                    // A reconnect within the 90 s window keeps cancelUploadsAndWait from aborting
                    // the upload and showing the notification.
                    if (mCancelTask != null) {
                        mCancelTask.cancel();
                        mCancelTask = null;
                    }

                    // A live thread is woken from wait so canUpload runs again; if it is still
                    // inside a request, the socket may be stuck on the old network, so a
                    // StuckSSLSocket check is armed.
                    if (mUploadThread != null && mUploadThread.isAlive() && !mUploadThread.isInterrupted()) {
                        synchronized (mUploadThread) {
                            Log.d(TAG, "notifying upload thread network connected");
                            mUploadThread.notify();
                            if (mCurrentUpload != null) {
                                // The check passes the bytes sent so far; it aborts only if, 60 s
                                // later, the same task is running and mFileBytesSent has not moved
                                // from this value.
                                TimerTask sslSocketTask = new StuckSSLSocket(mCurrentUpload, mInternalProgress.mFileBytesSent);
                                mTimer.schedule(sslSocketTask, STUCK_SSL_SOCKET_TIMEOUT);
                            }
                        }
                    }
                    else {
                        Log.w(TAG, "upload thread is dead");
                        // A dead thread cannot be woken, so a new one is started and
                        // reQueueAllMedia reloads pending Carousel rows on the executor, skipping
                        // photos already in the queue.
                        newUploadThread();
                        Runnable requeue = new Runnable() {
                            public void run() {
                                reQueueAllMedia();
                                mProcessingUploads.compareAndSet(true, false);
                            }
                        };
                        // Set before submit, so a stop check already waiting on the executor sees
                        // the flag and cannot stop the service before the requeue finishes.
                        mProcessingUploads.set(true);
                        mTaskExecutor.submit(requeue);
                    }
                }
            }
        }
    };
    
    /**
     * On SD-card eject this stops status writes, interrupts the upload thread, aborts the running
     * request, drops all queued tasks with one notification when any were pending, and stops the
     * service.
     */
    private final BroadcastReceiver mStorageCardListener = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                mHasSDCard = false;
                // mHasSDCard is cleared before the interrupt, so status writes made while the
                // thread unwinds are already no-ops; the interrupt makes a waiting thread return
                // from run.
                mUploadThread.interrupt();
                if (mCurrentUpload != null) {
                    mCurrentUpload.abortRequest();
                }
                if (mUploadQueue.size() > 0) {
                    showNotification(null,  null,  NO_SDCARD_NOTIFICATION, UploadServiceType.None);
                    mUploadQueue.clear();
                }
                stopSelf();
            }
        }
    };
    
    /**
     * Returned from onBind so a bound client in the same process can call the service's public
     * methods directly.
     */
    public class UploadServiceBinder extends Binder {
        public PhotoUploadService getService() {
            return PhotoUploadService.this;
        }
    }
    
    /**
     * Order matters here: mInternalProgress must exist before addProgressListener, and the queue
     * before newUploadThread, because the new thread's canUpload peeks the queue at once;
     * mInitialized is set last so no stop check is submitted during setup.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        mInternalProgress = new InternalProgress();
        mServiceState = State.UPLOAD_SERVICE_IDLE;
        mInternalProgress.setServiceState(mServiceState);
        // Status writes are skipped for the whole service life when external storage is not
        // mounted at creation.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mHasSDCard = false;
        } else {
            mHasSDCard = true;
        } 
        // The notification listener is registered first, and addListener replays IDLE to it right
        // away.
        addProgressListener(new ProgressNotification());
        startTaskExecutor();
        mUploadQueue = new ConcurrentLinkedQueue<FileUploadTask>();
        
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null) {
            mNetworkState = info.isConnected() ? NetworkState.NETWORK_CONNECTED : NetworkState.NETWORK_UNAVAILABLE;
            mNetworkType = info.getType();
        }
        else {
            mNetworkState = NetworkState.NETWORK_UNAVAILABLE;
            mNetworkType = -1;
        }
        newUploadThread();
        mTimer = new Timer();
        mProcessingUploads = new AtomicBoolean(false);
        
        // The eject filter needs the file scheme, because media broadcasts carry the volume path
        // as file data and a filter without a scheme would not match them.
        this.registerReceiver(mNetworkBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        IntentFilter ejectFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
        ejectFilter.addDataScheme("file");
        registerReceiver(mStorageCardListener, ejectFilter);
        
        NotificationTextInfo notificationTextInfo = new NotificationTextInfo(this);
        mNotificationTextInfo = notificationTextInfo.getTitleInfo();
        mInitialized = true;
    }
    
    /**
     * Reloads only Carousel rows; used when a dead upload thread is replaced.
     */
    private void reQueueAllMedia() {
        reQueueMedia(UploadServiceType.Carousel);
    }
    
    /**
     * Rebuilds queue entries from the status store for the logged-in user of serviceType, in row
     * id order so the oldest rows go first; does nothing when the service is absent or logged out.
     */
    private void reQueueMedia(UploadServiceType serviceType) {
        UploadService service = UploadService.getService(serviceType);
        if (service != null && service.isLoggedIn()) {
            String userId = service.getUserId();
            // queued (2) or uploading (3) entries of the current user
            String selection = "user_name=? AND (status=2 OR status=3)";
            String order = "_id ASC";

            Cursor cursor = null;
            try {
                cursor = UploadStatus.query(null, selection, new String[] { userId }, order);
                if (cursor != null && cursor.moveToFirst()) {
                    int userIdCol = cursor.getColumnIndex(UploadStatus.Status.USER_NAME);
                    int mediaIdCol = cursor.getColumnIndex(UploadStatus.Status.IMAGE_ID);
                    int statusIdCol = cursor.getColumnIndex(UploadStatus.Status._ID);
                    int captionCol = cursor.getColumnIndex(UploadStatus.Status.CAPTION);
                    int albumCol = cursor.getColumnIndex(UploadStatus.Status.ALBUM_ID);
                    int statusCol = cursor.getColumnIndex(UploadStatus.Status.STATUS);
                    do {
                        // The selection already filters by user name; this re-check keeps any row
                        // whose stored name differs from userId out of the queue.
                        if (userId.compareTo(cursor.getString(userIdCol)) == 0) {
                            Uri photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(mediaIdCol));
                            // Photos already queued for this service type are skipped, so repeated
                            // requeue calls add no duplicate tasks.
                            if (isQueued(serviceType, photoUri)) {
                                continue;
                            }
                            long uploadStatusId = cursor.getLong(statusIdCol);
                            String caption = cursor.getString(captionCol);
                            int status = cursor.getInt(statusCol);
                            // Rows left as uploading by an interrupted run go back to queued,
                            // since they restart from the beginning.
                            if (status != UploadStatus.Status.QUEUED) {
                                UploadStatus.setUploadStatus(uploadStatusId, UploadStatus.Status.QUEUED, false);
                            }
                            String albumId = cursor.getString(albumCol);
                            // A photo may map to several requests; each becomes its own task with
                            // the same status id and adds its bytes and one count to the group
                            // totals.
                            UploadService.UploadRequest[] uploadRequests = service.getUploadRequest(photoUri, uploadStatusId, caption, albumId);
                            for (UploadService.UploadRequest request : uploadRequests) {
                                request.setRequestProgressListener(mInternalProgress);
                                mInternalProgress.addToGroupTotalBytes(request.getTotalBytes());
                                FileUploadTask uploadTask = new FileUploadTask(serviceType, request, photoUri, uploadStatusId, userId);
                                mUploadQueue.add(uploadTask);
                            }
                        }
                    } while(cursor.moveToNext());

                    // Notified only when the cursor had rows; notify must be called while holding
                    // the thread's monitor.
                    synchronized (mUploadThread) {
                        mUploadThread.notify();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Scans a snapshot array because the upload thread and receivers change the queue
     * concurrently; a match needs both the service type and the URI, so the same photo under
     * another service is not treated as queued.
     */
    private boolean isQueued(UploadServiceType serviceType, Uri photoUri) {
        boolean queued = false;
        if (mUploadQueue != null && !mUploadQueue.isEmpty()) {
            FileUploadTask[] uploads = mUploadQueue.toArray(new FileUploadTask[0]);
            for (int i = 0; i < uploads.length; i++) {
                FileUploadTask task = uploads[i];
                if (task.mServiceType == serviceType && task.mPhotoUri.compareTo(photoUri) == 0) {
                    queued = true;
                    break;
                }
            }
        }
        
        return queued;
    }
    
    /**
     * Registers a listener and immediately replays the current service state, plus a progress
     * snapshot while uploading.
     */
    public void addProgressListener(ProgressListener listener) {
        if (listener != null) {
            mInternalProgress.addListener(listener, mServiceState);   
        }
    }
    
    public boolean hasProgressListener(ProgressListener listener) {
        return mInternalProgress.isRegistered(listener);
    }
    
    public void removeProgressListener(ProgressListener listener) {
        if (listener != null) {
            mInternalProgress.removeListener(listener);
        }
    }
    
    /**
     * captions[i] belongs to photoUris[i]. The work runs on the executor, and all new rows are set
     * to queued in one batch before the worker is woken.
     */
    public void uploadMultiplePhotos(final UploadServiceType serviceType, final String albumId, final Uri[] photoUris, final String[] captions) {
        // These checks run on the caller's thread, so bad arrays throw to the caller before any
        // work is submitted.
        if (photoUris == null) {
            throw new IllegalArgumentException("photoUris cannot be null");
        }
        if (captions == null) {
            throw new IllegalArgumentException("captions cannot be null");
        }
        if (photoUris.length != captions.length) {
            throw new IllegalArgumentException("photoUris and captions arrays must be the same length");
        }
        Runnable upload = new Runnable() {
            public void run() {
                try {
                    UploadService service = UploadService.getService(serviceType);
                    String userId = service.getUserId();
                    // Each createUploadTask call also appends the photo's tasks to the queue; an
                    // id of -1 marks a row that could not be created or found.
                    long[] uploadStatusIds = new long[photoUris.length];
                    for (int i = 0; i < photoUris.length; i++) {
                        uploadStatusIds[i] = createUploadTask(service, userId, photoUris[i], albumId, captions[i]);
                    }
                    UploadStatus.setUploadStatus(uploadStatusIds, UploadStatus.Status.QUEUED, true);
                    synchronized (mUploadThread) {
                        mUploadThread.notify();
                    }
                    mProcessingUploads.compareAndSet(true, false);
                }
                catch(Exception e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                    mProcessingUploads.compareAndSet(true, false);
                    stopIfPossible();
                }
            }
        };
        mProcessingUploads.set(true);
        mTaskExecutor.submit(upload);
    }
    
    /**
     * Hands each intent action to a runnable on the single-thread executor, so queue building
     * stays off the main thread and runs in arrival order; a null intent, as after a sticky
     * restart, requeues pending uploads.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            String intentAction = intent.getAction();
            // A non-null intent must carry an action, since equals is called on it.
            if (intentAction.equals(Intent.ACTION_SEND)) {
                Runnable upload = new Runnable() {
                    public void run() {
                        try {
                            createAndQueueUploadTask(intent, true);
                            mProcessingUploads.compareAndSet(true, false);
                        }
                        catch(Exception e) {
                            Log.e(TAG, e.getMessage());
                            e.printStackTrace();
                            // Nothing was queued, so the service may stop.
                            mProcessingUploads.compareAndSet(true, false);
                            stopIfPossible();
                        }
                    }
                };
                mProcessingUploads.set(true);
                mTaskExecutor.submit(upload);
            }
            else if (intentAction.equals(Intent.ACTION_SEND_MULTIPLE)) {
                Runnable upload = new Runnable() {
                    public void run() {
                        try {
                            handleMultipleUploads(intent);
                            mProcessingUploads.compareAndSet(true, false);
                        }
                        catch(Exception e) {
                            Log.e(TAG, e.getMessage());
                            e.printStackTrace();
                            mProcessingUploads.compareAndSet(true, false);
                            stopIfPossible();
                        }
                    }
                };
                mProcessingUploads.set(true);
                mTaskExecutor.submit(upload);
            }
            else if (intentAction.equals(Intent.ACTION_DELETE)) {
                // Deletes do not set mProcessingUploads; handleDelete submits its own stop check
                // at the end.
                Runnable delete = new Runnable() {
                    public void run() {
                        try {
                            handleDelete(intent);
                        }
                        catch(Exception e) {
                            Log.e(TAG, e.getMessage());
                            e.printStackTrace();
                        }
                    }
                };
                mTaskExecutor.submit(delete);
            }
            else if (intentAction.equals(ACTION_REQUEUE_CAROUSEL)) {
                Runnable requeue = new Runnable() {
                    public void run() {
                        reQueueMedia(UploadServiceType.Carousel);
                        mProcessingUploads.compareAndSet(true, false);
                    }
                };
                mProcessingUploads.set(true);
                mTaskExecutor.submit(requeue);
                // The stop check is submitted after the requeue on the same single-thread
                // executor, so it runs after the rows are queued and sees the result.
                stopIfPossible();
            }
            else if (intentAction.equals(ACTION_REQUEUE_FACEBOOK)) {
                Runnable requeue = new Runnable() {
                    public void run() {
                        reQueueMedia(UploadServiceType.Facebook);
                        mProcessingUploads.compareAndSet(true, false);
                    }
                };
                mProcessingUploads.set(true);
                mTaskExecutor.submit(requeue);
                stopIfPossible();
            }
            else if (intentAction.equals(ACTION_REQUEUE_TWITTER)) {
                Runnable requeue = new Runnable() {
                    public void run() {
                        reQueueMedia(UploadServiceType.Twitter);
                        mProcessingUploads.compareAndSet(true, false);
                    }
                };
                mProcessingUploads.set(true);
                mTaskExecutor.submit(requeue);
                stopIfPossible();
            }
            else if (intentAction.equals(Intent.ACTION_RUN)) {
                startIfNotRunning();
            }
        }
        else {
            startIfNotRunning();
        }
        
        // restart the service if it goes away
        return START_STICKY;
    }

    /**
     * Only an empty queue is reloaded from the store; either way a stop check is submitted, which
     * stops the service when nothing is pending.
     */
    private void startIfNotRunning() {
        if (mUploadQueue.isEmpty()) {
            // requeue the pending uploads of the current user
            Runnable requeue = new Runnable() {
                public void run() {
                    reQueueMedia(UploadServiceType.Carousel);
                    mProcessingUploads.compareAndSet(true, false);
                    // This check and the one submitted below both run after the requeue, because
                    // the executor has only one thread.
                    stopIfPossible();
                }
            };
            mProcessingUploads.set(true);
            mTaskExecutor.submit(requeue);
        }
        stopIfPossible();
    }
    
    /**
     * A URI with a numeric id removes every queued task of that photo; any other URI cancels
     * everything. For the running task, abortRequest may return a follow-up cancel task, which is
     * appended after the queue changes and the thread is woken.
     */
    private void handleDelete(Intent intent) {
        Uri photoUri = intent.getData();
        FileUploadTask cancelTask = null;
        boolean cancelAll = false;
        try {
            // parseId reads the last path segment as a long: a URI ending in /42 gives 42, while
            // one ending in a word throws NumberFormatException.
            ContentUris.parseId(photoUri);    
        }
        catch (NumberFormatException nfe) {
            // The uri has no numeric id, so clear the queue and cancel the current upload.
            cancelAll = true;
        }
        if (cancelAll) {
            // Snapshot taken before clearing, so the running task can still be found and the user
            // of the tasks read.
            FileUploadTask[] uploads = mUploadQueue.toArray(new FileUploadTask[0]);
            mUploadQueue.clear();
            for (int i = 0; i < uploads.length; i++) {
                FileUploadTask task = uploads[i];
                if (mCurrentUpload == task) {
                    mCanceledUri = task.mPhotoUri;
                    cancelTask = mCurrentUpload.abortRequest();
                    // no cancel request is needed if the upload has already finished
                    int status = getUploadStatus(task.mUploadStatusId);
                    if (status == UploadStatus.Status.UPLOADED) {
                        cancelTask = null;
                    }
                }
            }
            if (uploads.length > 0) {
                // cancelAll is passed only the user of the first snapshotted task; with an empty
                // queue nothing is cancelled in the store.
                UploadStatus.cancelAll(uploads[0].mUserId);
            }
        }
        else {
            // Pausing makes canUpload return false, so the upload thread does not begin a new task
            // while tasks are being removed; a task already running is aborted below instead.
            mUploadThread.setPaused(true);
            boolean uploadDeleted = false;
            Iterator<FileUploadTask> iter = mUploadQueue.iterator();
            while (iter.hasNext()) {
                FileUploadTask task = iter.next();
                if (task.mPhotoUri.compareTo(photoUri) == 0) {
                    iter.remove();
                    if (mCurrentUpload == task) {
                        mCanceledUri = photoUri;
                        cancelTask = mCurrentUpload.abortRequest();
                    }
                    // The row goes back to UPLOADED if it had been uploaded before, otherwise it
                    // is deleted; the group totals shrink by the removed request's bytes and one
                    // count.
                    setUploadStatusToPrevious(task.mUploadStatusId);
                    mInternalProgress.removeFromGroupTotal(task.mUploadRequest.getTotalBytes());
                    uploadDeleted = true;
                }
            }
            if (!uploadDeleted) {
                Log.w(TAG, "upload is not queued and was not canceled, uri=" + photoUri);
            }
            mUploadThread.setPaused(false);
        }
        // The cancel task goes to the tail, behind any tasks still queued.
        if (cancelTask != null) {
            mUploadQueue.add(cancelTask);
            synchronized (mUploadThread) {
                mUploadThread.notify();
            }
        }
        stopIfPossible();
    }
    
    /**
     * The check runs on the executor after every runnable submitted before it; the service stops
     * only if the queue is empty and no queuing work is flagged. Nothing is submitted before
     * onCreate finishes or after onDestroy.
     */
    private void stopIfPossible() {
        Runnable stopTask = new Runnable() {
            public void run() {
                if (mUploadQueue != null && mUploadQueue.isEmpty() && !mProcessingUploads.get()) {
                    PhotoUploadService.this.stopSelf();
                }
            }
        };
        if (mInitialized && mTaskExecutor != null) {
            mTaskExecutor.submit(stopTask);
        }
    }
    
    /**
     * The new thread goes straight into wait if the queue is empty or the network is down.
     */
    private void newUploadThread() {
        mUploadThread = new UploadThread("Revel Importer Upload Thread");
        mUploadThread.start();
    }
    
    /**
     * Splits an ACTION_SEND_MULTIPLE intent into one ACTION_SEND-style intent per URI and queues
     * each without setting its status, then sets all rows to QUEUED in one batch and wakes the
     * worker.
     */
    private void handleMultipleUploads(Intent intent) {
        ArrayList<Uri> uris = null;
        Object object = intent.getExtras().get(Intent.EXTRA_STREAM);
        if (object instanceof java.util.ArrayList<?>) {
            uris = (ArrayList<Uri>) object;
        }
        if (uris == null) {
            throw new IllegalArgumentException("Intent for multiple uploads must contain an Intent.EXTRA_STREAM with a list of Uris");
        }
        // When captions are given, the list needs an entry at every index of the URI list, or get
        // throws and the whole intent fails. Null URIs are skipped and their slots keep the array
        // default of 0.
        ArrayList<String> captions = intent.getStringArrayListExtra(UploadIntent.EXTRA_CAPTIONS);
        String albumId = intent.getStringExtra(UploadIntent.EXTRA_ALBUM);
        int size = uris.size();
        long[] uploadStatusIds = new long[size];
        for (int index = 0; index < size; index++) {
            Uri uri = uris.get(index);
            if (uri != null) {
                Intent newIntent = new Intent(Intent.ACTION_SEND);
                newIntent.putExtra(Intent.EXTRA_STREAM, uri);
                if (captions != null) {
                    newIntent.putExtra(UploadIntent.EXTRA_CAPTION, captions.get(index));
                }
                if (albumId != null) {
                    newIntent.putExtra(UploadIntent.EXTRA_ALBUM, albumId);
                }
                // The service type is copied from the original extras into each per-photo intent.
                UploadServiceType serviceType = (UploadServiceType) intent.getExtras().get(UploadIntent.EXTRA_UPLOAD_SERVICE);
                newIntent.putExtra(UploadIntent.EXTRA_UPLOAD_SERVICE, serviceType);
                uploadStatusIds[index] = createAndQueueUploadTask(newIntent, false);
            }
        }
        UploadStatus.setUploadStatus(uploadStatusIds, UploadStatus.Status.QUEUED, true);
        synchronized (mUploadThread) {
            mUploadThread.notify();
        }
    }
    
    /**
     * Creates a file upload task for a single photo uploaded from intent with EXTRA_STREAM set to the
     * mediaStore uri of the photo. There may be multiple upload requests, if the upload handler 
     * determines that parts of the media have to be sent as separate uploads.
     * @param intent passed into the service. 
     * @return uploadStatusId of the upload status created.
     */
    private long createAndQueueUploadTask(Intent intent, boolean setStatusQueued) {
        // Stays -1 when the service is absent or logged out, and no task is queued in that case.
        long uploadStatusId = -1;
        Bundle extras = intent.getExtras();
        Uri photoUri = (Uri) extras.get(Intent.EXTRA_STREAM);
        UploadServiceType serviceType = (UploadServiceType) extras.get(UploadIntent.EXTRA_UPLOAD_SERVICE);
        if (photoUri == null) {
            throw new IllegalArgumentException("Intent for upload must contain an Intent.EXTRA_STREAM with a valid Uri");
        }
        if (serviceType == null) {
            throw new IllegalArgumentException("Intent for upload must contain an UploadIntent.EXTRA_UPLOAD_SERVICE with an UploadServiceType");
        }
        UploadService service = UploadService.getService(serviceType);
        if (service != null && service.isLoggedIn()) {
            String albumId = intent.getStringExtra(UploadIntent.EXTRA_ALBUM);
            String userId = service.getUserId();
            String caption = intent.getStringExtra(UploadIntent.EXTRA_CAPTION);
            // A caption left out of the intent becomes an empty string before the status row is
            // looked up.
            if (caption == null) {
                caption = EMPTY_STRING;
            }
            uploadStatusId = createUploadTask(service, userId, photoUri, albumId, caption);
            // Single uploads set their status and wake the worker here; batch callers pass false
            // and do both once for all ids.
            if (setStatusQueued) {
                setUploadStatus(uploadStatusId, UploadStatus.Status.QUEUED);
                synchronized (mUploadThread) {
                    mUploadThread.notify();
                }
            }
        }
        return uploadStatusId;
    }
    
    /**
     * Looks up or creates the status row for this user, photo, album and caption, then appends one
     * task per request the service returns. The URI needs a numeric id, else parseId throws; -1 is
     * returned with nothing queued when no row is available.
     */
    private long createUploadTask(UploadService service, String userId, Uri photoUri, String albumId, String caption) {
        long mediaId = ContentUris.parseId(photoUri);
        long uploadStatusId = UploadStatus.getUploadStatusId(userId, mediaId, albumId, caption, true);
        if (uploadStatusId != -1) {
            // A photo queued again is no longer the one that a delete canceled.
            if (mCanceledUri != null && mCanceledUri.compareTo(photoUri) == 0) {
                mCanceledUri = null;
            }
            UploadService.UploadRequest[] uploadRequests = service.getUploadRequest(photoUri, uploadStatusId, caption, albumId);
            if (uploadRequests.length > 0) {
                for (UploadService.UploadRequest request : uploadRequests) {
                    request.setRequestProgressListener(mInternalProgress);
                    mInternalProgress.addToGroupTotalBytes(request.getTotalBytes());
                    FileUploadTask uploadTask = new FileUploadTask(service.getServiceType(), request, photoUri, uploadStatusId, userId);
                    mUploadQueue.add(uploadTask);
                }
            }
        }
        else {
            Log.e(TAG, "Couldn't create or retrieve a Uri for the upload status");
        }
        return uploadStatusId;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        startIfNotRunning();
        return mBinder;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mInitialized) {
            mInitialized = false;
            mServiceState = State.UPLOAD_SERVICE_STOPPED;
            mInternalProgress.setServiceState(mServiceState);
            mInternalProgress.mProgressListeners.clear();
            unregisterReceiver(mNetworkBroadcastReceiver);
            unregisterReceiver(mStorageCardListener);
            mTaskExecutor.shutdown();
            mTaskExecutor = null;
            mUploadQueue.clear();
            mUploadThread.interrupt();
            mUploadThread = null;
            mTimer.cancel();
        }
    }

    /**
     * Checks only the system's active network; canUpload adds the reachability test on top.
     */
    private NetworkState getNetworkState() {
        NetworkState networkState = NetworkState.NETWORK_UNAVAILABLE;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null) {
            networkState = info.isConnected() ? NetworkState.NETWORK_CONNECTED : NetworkState.NETWORK_UNAVAILABLE;
        }
        else {
            Log.w(TAG, "getNetworkState, no active network");
        }
        return networkState;
    }
    
    /**
     * Called from the receiver and from uploadFile on a no-network error. It starts a 90 s timer
     * after which the running upload is aborted and the user told, unless a reconnect cancels it
     * first; listeners see NO_NETWORK right away.
     */
    private void handleNetworkUnavailable() {
        Log.w(TAG, "NOT connected, show notification after timeout");
        mNetworkState = NetworkState.NETWORK_UNAVAILABLE;
        // An earlier loss's cancel is replaced, so the connectivity receiver can cancel the one left.
        if (mCancelTask != null) {
            mCancelTask.cancel();
        }
        mCancelTask = new TimerTask() {
            @Override
            public void run() {
                cancelUploadsAndWait();
            }
        };
        mTimer.schedule(mCancelTask, NO_CONNECTION_TIME_OUT);
        mServiceState = State.UPLOAD_SERVICE_NO_NETWORK;
        mInternalProgress.setServiceState(mServiceState);
    }
    
    /**
     * One worker thread, so submitted runnables run strictly in submission order.
     */
    private void startTaskExecutor() {
        mTaskExecutor = Executors.newSingleThreadExecutor(new BackgroundThreadFactory());
    }
    
    /**
     * Runs on the Timer thread 90 s after connectivity was lost. The running request is aborted
     * and its row set back to queued.
     */
    private void cancelUploadsAndWait() {
        // Setting QUEUED keeps the row eligible for reQueueMedia, whose selection includes queued
        // rows.
        if (mCurrentUpload != null) {
            mCurrentUpload.abortRequest();
            setUploadStatus(mCurrentUpload.mUploadStatusId, UploadStatus.Status.QUEUED);
        }
        
        // The notification is shown only when tasks remain; with an empty queue the loss is not
        // announced.
        if (mUploadQueue.size() > 0) {
            showNotification(null,  null,  NO_NETWORK_NOTIFICATION, UploadServiceType.None);
        }
    }
    
    /**
     * Gives executor threads priority NORM_PRIORITY - 2, that is 5 - 2 = 3, below the default of
     * 5.
     */
    private static class BackgroundThreadFactory implements ThreadFactory {
        private final ThreadFactory mDefaultFactory;
        
        public BackgroundThreadFactory() {
            mDefaultFactory = Executors.defaultThreadFactory();
        }
        
        public Thread newThread(Runnable r) {
            Thread t = mDefaultFactory.newThread(r);
            // set priority to low background
            t.setPriority(Thread.NORM_PRIORITY - 2);
            return t;
        }
    }
    
    /**
     * Runs queued tasks one at a time. Between tasks it sleeps in wait on its own monitor until
     * another thread calls notify; each wake re-evaluates canUpload, so an early wake just waits
     * again.
     */
    class UploadThread extends Thread {
        
        /**
         * Set by handleDelete around queue removal; read only through canUpload.
         */
        private boolean mPaused;
        
        public UploadThread(String name) {
            super(name);
            // Priority 2 on the 1 to 10 scale, below the executor threads' 3.
            this.setPriority(2);
            mPaused = false;
        }
        
        public void setPaused(boolean pause) {
            mPaused = pause;
        }

        /**
         * Refreshes mNetworkState on every call: connected only if the active network is connected
         * and Oz.getInstance().isNetworkReachable() also returns true. Uploading needs that, no
         * interrupt, no pause, and a queue head.
         */
        private boolean canUpload() {
            mNetworkState = getNetworkState();
            if (mNetworkState == NetworkState.NETWORK_CONNECTED) {
                mNetworkState = Oz.getInstance().isNetworkReachable() ? NetworkState.NETWORK_CONNECTED : NetworkState.NETWORK_UNAVAILABLE;
            }
            return !this.isInterrupted() && !mPaused && mNetworkState == NetworkState.NETWORK_CONNECTED && mUploadQueue.peek() != null;
        }
        
        @Override
        public void run() {
            
            while (!this.isInterrupted()) {
                while (!canUpload()) {
                    try {
                        synchronized (this) {
                            // While connected, the group counters are reset before waiting;
                            // without a network they are kept, so the batch resumes with its
                            // totals.
                            if (mNetworkState == NetworkState.NETWORK_CONNECTED) {
                                mInternalProgress.reset();
                                mServiceState = PhotoUploadService.State.UPLOAD_SERVICE_IDLE;
                            }
                            else {
                                mServiceState = PhotoUploadService.State.UPLOAD_SERVICE_NO_NETWORK;
                            }
                            mInternalProgress.setServiceState(mServiceState);
                            this.wait();
                        }
                    }
                    catch (InterruptedException ie) {
                        mInternalProgress.reset();
                        mServiceState = PhotoUploadService.State.UPLOAD_SERVICE_IDLE;
                        mInternalProgress.setServiceState(mServiceState);
                        return;
                    }
                }
                // The head is peeked, not polled; uploadFile removes it when the request ends, so
                // a task cut off by a network loss stays first and is retried.
                Runnable uploadItem = mUploadQueue.peek();
                if (uploadItem != null && !this.isInterrupted()) {
                    if (uploadItem instanceof PhotoUploadService.FileUploadTask) {
                        mCurrentUpload = (FileUploadTask) uploadItem;
                    }
                    else {
                        Log.w(TAG, "upload item is not a FileUploadHandler");
                    }
                    mServiceState = PhotoUploadService.State.UPLOAD_SERVICE_UPLOADING;
                    mInternalProgress.setServiceState(mServiceState);
                    // Runs the task on this thread, so the next head is not looked at until this
                    // request returns.
                    uploadItem.run();
                    mCurrentUpload = null;
                 }
            }
        }
    }
    
    private void setUploadStatus(long uploadStatusId, int status) {
        if (mHasSDCard) {
            UploadStatus.setUploadStatus(uploadStatusId, status, false);
        }
    }
    
    /**
     * Nothing happens without an SD card or without a row matching the id.
     */
    private void setUploadStatusToPrevious(long uploadStatusId) {
        String[] columns = new String[] { UploadStatus.Status.PREVIOUS_STATUS };
        Cursor cursor = null;
        if (mHasSDCard) {
            try {
                cursor = UploadStatus.query(columns, STATUS_ID_SELECTION, new String[] { Long.toString(uploadStatusId)}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int previousStatus = cursor.getInt(0);
                    // UPLOADED is restored on cancel. Any other previous status means the
                    // row only existed for this upload, so it is deleted.
                    if (previousStatus == UploadStatus.Status.UPLOADED) {
                        setUploadStatus(uploadStatusId, previousStatus);
                    }
                    else {
                        UploadStatus.delete(STATUS_ID_SELECTION, new String [] { Long.toString(uploadStatusId) });
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
    
    /**
     * Returns NOT_UPLOADED when there is no SD card.
     */
    private int getUploadStatus(long uploadStatusId) {
        int status = UploadStatus.Status.NOT_UPLOADED;
        if (mHasSDCard) {
            status = UploadStatus.getUploadStatus(uploadStatusId);
        }
        return status;
    }
    
    /**
     * Counts any active network as connected, whatever its state, unlike getNetworkState, which
     * also requires isConnected.
     */
    private boolean isNetworkConnected() {
        boolean connected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null) {
            connected = true;
        }
        return connected;
    }
    
    /**
     * Performs one task's request on the upload thread, then decides from the outcome what happens
     * to the queue head, the status row and the progress listeners. It runs only if the task's
     * user is still the logged-in user; otherwise the task is dropped.
     */
    private void uploadFile(UploadServiceType serviceType, FileUploadTask uploadTask) {
   
        UploadService service = UploadService.getService(serviceType);
        String fileName = null;
        
        if (service != null) {
            if (service.isLoggedIn() && uploadTask.mUserId.compareTo(service.getUserId()) == 0) {
                if (isNetworkConnected()) {
                    try {
                        Thread currentThread = Thread.currentThread();
                        if (currentThread.isInterrupted()) {
                            return;
                        }
                        // A photo that a delete aborted keeps its status; any other photo is
                        // marked UPLOADING before the request.
                        if (mCanceledUri == null || mCanceledUri.compareTo(uploadTask.mPhotoUri) != 0) {
                            setUploadStatus(uploadTask.mUploadStatusId, UploadStatus.Status.UPLOADING);
                        }
                        UploadService.UploadRequest uploadReq = uploadTask.mUploadRequest;
                        boolean resultSuccess = true;
                        // Delete requests send no progress and write no status; they are run and
                        // dequeued.
                        if (uploadReq.isDeleteRequest()) {
                            resultSuccess = uploadReq.doRequest();
                            // The head is polled only if it is still this task, because
                            // handleDelete may already have removed it, and polling then would
                            // drop a different task.
                            if (mUploadQueue.peek() == uploadTask) {
                                mUploadQueue.poll();
                            }
                        }
                        else {
                            fileName = uploadReq.getFileName();
                            // Increments the group index and tells listeners a new file started,
                            // which makes the notification load its thumbnail.
                            mInternalProgress.startNewUpload(uploadTask.mPhotoUri, uploadReq.getAlbumId(), uploadReq.getTotalBytes());
                
                            resultSuccess = uploadReq.doRequest();
                            // set the status and remove the request from the queue
                            if (mUploadQueue.peek() == uploadTask) {
                                mUploadQueue.poll();
                            }
                            // The request decides the next status. Only UPLOADED reports
                            // FILE_SENT, so a request that leaves the photo at another status
                            // reports no completion.
                            int nextState = uploadReq.getNextUploadStatus();
                            setUploadStatus(uploadTask.mUploadStatusId, nextState);
                            // Example: success with nextState UPLOADED gives FILE_SENT; failure
                            // after a delete of this photo gives FILE_CANCELED; any other failure
                            // gives FILE_ERROR, NOT_UPLOADED and a failed notification.
                            if (resultSuccess) {
                                if (nextState == UploadStatus.Status.UPLOADED) {
                                    mInternalProgress.setFileFinished();
                                }
                            }
                            else if (mCanceledUri != null && mCanceledUri.compareTo(uploadTask.mPhotoUri) == 0) {
                                mInternalProgress.setFileCanceled();
                            }
                            else {
                                // upload failed, mark it as failed and show the failed notification
                                mInternalProgress.setFileError();
                                setUploadStatus(uploadTask.mUploadStatusId, UploadStatus.Status.NOT_UPLOADED);
                                showNotification(fileName, uploadTask.mPhotoUri, UPLOAD_FAILED_NOTIFICATION, serviceType);
                            }
                        }
                    } catch (OzException ex) {
                      Log.e(TAG, ex.getMessage() + " Cause=" + ex.getCause());
                      ex.printStackTrace();
                      if (ex.mError == OzException.Error.NoNetworkError) {
                          handleNetworkUnavailable();
                      }
                      else if (getNetworkState() == NetworkState.NETWORK_CONNECTED) {
                          if (mCanceledUri != null && mCanceledUri.compareTo(uploadTask.mPhotoUri) == 0) {
                              Log.d(TAG, "in progress upload aborted, uri=" + mCanceledUri);
                              mInternalProgress.setFileCanceled();
                          }
                          else if (mStuckUri != null && mStuckUri.compareTo(uploadTask.mPhotoUri) == 0) {
                              Log.d(TAG, "stuck ssl socket, upload aborted, uri=" + mStuckUri);
                              // Retried once for the abort; a later error of this photo is a failure.
                              mStuckUri = null;
                              resetRequest(uploadTask);
                              mInternalProgress.setFileRequeued();
                          }
                          else {
                              // A real failure removes the task and its status row and shows the
                              // failed notification, but only while the SD card is present.
                              if (mHasSDCard) {
                                  Log.d(TAG, "error uploading, deleting status, showing failed notification");
                                  mInternalProgress.setFileError();
                                  mUploadQueue.poll();
                                  UploadStatus.delete(uploadTask.mUploadStatusId);
                                  showNotification(fileName, uploadTask.mPhotoUri, UPLOAD_FAILED_NOTIFICATION, serviceType);
                              }
                          }
                      }
                      else {
                          // not an upload canceled exception or stuck ssl socket exception
                          // and connection is lost, so set status to queued to
                          // make sure this file gets retried later
                          Log.i(TAG, "no network, setting current upload to queued");
                          // The network dropped mid-request, so the status goes back to queued.
                          // The task stays at the head and is retried.
                          setUploadStatus(uploadTask.mUploadStatusId, UploadStatus.Status.QUEUED);
                          mInternalProgress.setFileRequeued();
                      }
                    } finally {
                        // Every outcome inside the try, including the early return on interrupt,
                        // submits a stop check, so the service can end once the last task is done.
                        stopIfPossible();
                    }
                }
            }
            else {
                // not logged in, or we have different users, so dequeue and move on
                mUploadQueue.poll();
                stopIfPossible();
            }
        }
        else {
            Log.e(TAG, "No a valid session for file upload");
        }
    }
    
    /**
     * Calls reset on the request so it can be sent again, then attaches the progress listener once
     * more.
     */
    private void resetRequest(FileUploadTask uploadTask){
        UploadService.UploadRequest request = uploadTask.mUploadRequest;
        request.reset();
        request.setRequestProgressListener(mInternalProgress);
    }
    
    /**
     * Builds a one-off error notification. A failed upload uses the photo's media id as the
     * notification id, so each photo gets its own and photoUri must have a numeric id; the
     * no-network case uses R.string.app_name, which cancelNoNetworkNotification removes; the
     * SD-card case uses R.string.app_name_short.
     */
    private void showNotification(String fileName, Uri photoUri, int notificationType, UploadServiceType serviceType) {
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
        String tickerMsg = null;
        String contentMsg = null;
        Uri bitmapUri = null;
        int notificationId = R.string.app_name;
        
        switch(notificationType) {
          case UPLOAD_FAILED_NOTIFICATION:
              tickerMsg = getString(R.string.upload_error);
              contentMsg = getString(R.string.error_not_uploaded, fileName);
              bitmapUri = getImageThumbnail(photoUri);
              notificationId = (int) ContentUris.parseId(photoUri);
              break;
          case NO_NETWORK_NOTIFICATION:
              tickerMsg = getString(R.string.network_unavailable);
              contentMsg = getString(R.string.uploads_stopped);
              break;
          case NO_SDCARD_NOTIFICATION:
              tickerMsg = getString(R.string.no_sdcard_error);
              contentMsg = getString(R.string.uploads_stopped_no_sdcard);
              notificationId = R.string.app_name_short;
              break;
        }
        Notification n = new Notification();
        n.tickerText = tickerMsg;
        n.icon = R.drawable.icn_notification_error;

        // sets an Intent to put the FullScreen activity into the notification
        Intent fullScreenIntent = new Intent(this, FullScreen.class);
        // For the network and SD-card cases photoUri is null, so the intent carries no photo.
        fullScreenIntent.putExtra("curURI", photoUri);
        fullScreenIntent.putExtra("checkAccount", true);
        fullScreenIntent.setData(photoUri);
        PendingIntent fullScreenPending = PendingIntent.getActivity(this, 0, fullScreenIntent, 0);
        
        // sets content intent
        n.contentIntent = fullScreenPending;
        
        // sets the content view
        RemoteViews notification = new RemoteViews(getPackageName(), R.layout.upload_notification_view);
        notification.setTextViewText(R.id.notif_text, contentMsg);
        notification.setTextColor(R.id.notif_text, mNotificationTextInfo.color);
        notification.setFloat(R.id.notif_text, "setTextSize", mNotificationTextInfo.size);
        if (bitmapUri != null) {
            notification.setImageViewUri(R.id.notif_photo, bitmapUri);
        }
        n.contentView = notification;

        // sets the type of notification 
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        // goes ahead and notifies
        manager.notify(notificationId, n);
    }

    /**
     * Cancels by the same id that showNotification uses for NO_NETWORK_NOTIFICATION.
     */
    private void cancelNoNetworkNotification() {
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        int notificationId = R.string.app_name;
        manager.cancel(notificationId);
    }
    
    /**
     * Returns a thumbnail content URI for the photo, or null. It tries
     * ImageUtils.ADOBE_MICRO_KIND, then MINI_KIND, and if no row comes back asks MediaStore to
     * generate a mini thumbnail and queries again.
     */
    private Uri getImageThumbnail(Uri photoUri) {
        Uri bitmapUri = null;
        String[] projection = { MediaStore.Images.Media._ID };
        long id = ContentUris.parseId(photoUri);
        Cursor cursor = null;
        try {
            // The first query asks for the app's own micro kind. Only a null cursor falls back to
            // MINI_KIND here.
            cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(getContentResolver(), id, 
                    ImageUtils.ADOBE_MICRO_KIND, projection);
            if (cursor == null) {
                cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(getContentResolver(), id, 
                        MediaStore.Images.Thumbnails.MINI_KIND, projection);
            }
            if (cursor == null || cursor.getCount() <= 0) {
                Log.w(TAG, "Mini thumbnail not available");
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at half size with inSampleSize 2; the returned bitmap is not kept, only
                // the thumbnail row the call creates matters.
                options.inSampleSize = 2;
                options.inPurgeable = true;
                // generates the thumbnail so that it can be queried below
                MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, options);
                if (cursor != null) {
                    cursor.close();
                }
                cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(getContentResolver(), id, 
                        MediaStore.Images.Thumbnails.MINI_KIND, projection);
            }
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int idColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                // The thumbnail row id replaces the media id, so the URI points into the
                // thumbnails table, not at the image.
                id = cursor.getInt(idColumn);
                bitmapUri = ContentUris.withAppendedId(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, id);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bitmapUri;
    }

    /**
     * Shows an ongoing progress notification while the state is UPLOADING and cancels it in every
     * other state. Its Notification is built on the state change but posted only from progress
     * updates.
     */
    private class ProgressNotification implements ProgressListener {
        private static final long UPDATE_INTERVAL = 1000;

        private static final int NOTIFICATION_ID = 2131165183;
        
        private final NotificationManager mNM;
        private Notification mNotification;
        private Bitmap mBitmap;
        private long mLastUpdateMillis;
        
        public ProgressNotification() {
            mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        }
        
        public void onUploadServiceStateChanged(State state) {
            switch(state) {
              case UPLOAD_SERVICE_IDLE:
                  hideNotification();
                  break;
              case UPLOAD_SERVICE_NO_NETWORK:
                  hideNotification();
                  break;
              case UPLOAD_SERVICE_STOPPED:
                  hideNotification();
                  break;
              case UPLOAD_SERVICE_UPLOADING:
                  showNotification();
                  break;
            }
        }
        
        public void onProgressUpdate(Progress progress) {
            updateContentView(progress);
        }
        
        /**
         * Builds the notification but does not post it; setting mLastUpdateMillis to 0 makes the
         * next progress update post at once.
         */
        private void showNotification() {
            mNotification = new Notification();
            mNotification.flags = Notification.FLAG_ONGOING_EVENT;
            mNotification.tickerText = EMPTY_STRING;
            mNotification.icon = R.drawable.icn_notification;

            // sets an Intent to put the PhotoGrid activity into the notification
            final Intent gridIntent = new Intent(PhotoUploadService.this, PhotoGrid.class);
            final PendingIntent appPending = PendingIntent.getActivity(PhotoUploadService.this, 0, gridIntent, 0);
            
            // sets content intent
            mNotification.contentIntent = appPending;
            
            mLastUpdateMillis = 0;
        }
    
        private void hideNotification() {
            // Cancels by NOTIFICATION_ID, the same id updateContentView posts with.
            mNM.cancel(NOTIFICATION_ID);
        }
        
        /**
         * Throttles posts to one per second, with FILE_START always posted. Example: after a post
         * at 10000 ms, an update at 10800 ms is skipped and one at 11001 ms is posted; 11000 ms is
         * skipped because the test is strictly greater.
         */
        private void updateContentView(Progress progress) {
            if (mNotification != null) {
                long curMillis = System.currentTimeMillis();
                if (curMillis > (mLastUpdateMillis + UPDATE_INTERVAL) || 
                        progress.mProgressType == Progress.Type.FILE_START) {
                    // sets the content view
                    mNotification.contentView = new RemoteViews(getPackageName(), 
                            R.layout.upload_notification_progress_view);
                    mNotification.contentView.setTextColor(R.id.notification_progress_text,
                            mNotificationTextInfo.color);
                    mNotification.contentView.setFloat(R.id.notification_progress_text, "setTextSize", mNotificationTextInfo.size);
                    mNotification.contentView.setTextColor(R.id.notification_progress_remaining_count,
                            mNotificationTextInfo.color);
                    mNotification.contentView.setFloat(R.id.notification_progress_remaining_count, "setTextSize", mNotificationTextInfo.size);
                    mNotification.contentView.setProgressBar(R.id.notification_progress_bar, (int)progress.mGroupMaxBytes, (int)progress.mGroupBytesSent, false);
                    mLastUpdateMillis = curMillis;
                    // The remaining count includes the file in progress: with mGroupCount 5 and
                    // mGroupIndex 1 after the first FILE_START it shows 5, and after the fifth
                    // start it shows 1.
                    mNotification.contentView.setTextViewText(R.id.notification_progress_remaining_count, 
                            String.valueOf(progress.mGroupCount - progress.mGroupIndex + 1));
                    
                    // The thumbnail is loaded only when a file starts and reused for that file's
                    // later updates; on IOException it stays null and no image is set.
                    if (progress.mProgressType == Progress.Type.FILE_START) {
                        try {
                            mBitmap = null;
                            float imageSize = getResources().getDimension(R.dimen.notificationImageSize);
                            mBitmap = ImageUtils.loadBitmap(getContentResolver(), progress.mCurrentMediaUri,
                                    Math.round(imageSize), false);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (mBitmap != null) {
                        mNotification.contentView.setImageViewBitmap(R.id.notification_current_upload_image,
                                mBitmap);
                    }
                    mNM.notify(NOTIFICATION_ID, mNotification);
                }
            }
        }
    }
    
    /**
     * Immutable snapshot handed to listeners, so they never see InternalProgress change while
     * reading it.
     */
    public static class Progress {

        public static enum Type {FILE_START, PROGRESS, FILE_SENT, FILE_ERROR, FILE_CANCELED};
        
        public final Uri mCurrentMediaUri; // photo, video, etc. being uploaded
        public final String mAlbumId;
        public final long mFileBytesSent;         // bytes uploaded for current file
        public final long mFileMaxBytes;          // total bytes of the current file to upload
        public final long mGroupBytesSent;        // bytes uploaded for all files in group
        public final long mGroupMaxBytes;         // total bytes of all files in each group
        public final int mGroupIndex;             // current file number being uploaded
        public final int mGroupCount;             // count of files to be uploaded
        public final Type mProgressType;
        
        public Progress(Progress progress) {
            mCurrentMediaUri = progress.mCurrentMediaUri;
            mAlbumId = progress.mAlbumId;
            mFileBytesSent = progress.mFileBytesSent;
            mFileMaxBytes = progress.mFileMaxBytes;
            mGroupBytesSent = progress.mGroupBytesSent;
            mGroupMaxBytes = progress.mGroupMaxBytes;
            mGroupIndex = progress.mGroupIndex;
            mGroupCount = progress.mGroupCount;
            mProgressType = progress.mProgressType;
        }
        
        /**
         * Package-private, so only the service builds snapshots from the live counters.
         */
        Progress(InternalProgress intProgress) {
            mCurrentMediaUri = intProgress.mCurrentMediaUri;
            mAlbumId = intProgress.mAlbumId;
            mFileBytesSent = intProgress.mFileBytesSent;
            mFileMaxBytes = intProgress.mFileMaxBytes;
            mGroupBytesSent = intProgress.mGroupBytesSent;
            mGroupMaxBytes = intProgress.mGroupMaxBytes;
            mGroupIndex = intProgress.mGroupIndex;
            mGroupCount = intProgress.mGroupCount;
            mProgressType = intProgress.mProgressType;
        }
        
        @Override
        public String toString() {
            return "Progress[mediaUri=" + mCurrentMediaUri + ", albumId=" + mAlbumId +
                   ", file bytes sent=" + mFileBytesSent + ", file bytes max=" + mFileMaxBytes +
                   ", group bytes sent=" + mGroupBytesSent + ", group bytes max=" + mGroupMaxBytes +
                   ", group index=" + mGroupIndex + ", group count=" + mGroupCount + "]";
        }
    }
    
    /**
     * Mutable counters that upload requests report into, turned into Progress snapshots for
     * listeners. Group totals grow as tasks are queued, shrink when tasks are deleted, and are
     * zeroed by reset when the worker idles with a network.
     */
    private static class InternalProgress implements UploadService.RequestProgressListener {
    
        Uri mCurrentMediaUri;    // photo, video, etc. being uploaded
        String mAlbumId; 
        /**
         * Bytes reported by the previous callback for the current file, used to turn absolute
         * counts into group deltas.
         */
        long mLastBytesSent; 
        long mFileBytesSent;		// bytes uploaded for current file
        long mFileMaxBytes; 	    // total bytes of the current file to upload
        long mGroupBytesSent; 		// bytes uploaded for all files in the current group
        long mGroupMaxBytes; 		// total bytes of all files in the current group
        int mGroupIndex; 			// current file number being uploaded
        int mGroupCount; 			// count of files to be uploaded
        Progress.Type mProgressType;
        
        final HashSet<ProgressListener> mProgressListeners;
    
        InternalProgress() {
            mProgressListeners = new HashSet<ProgressListener>();
        }
        
        /**
         * bytesSent is the running total for the file, so only the increase is added to the group.
         * Example: after startNewUpload, reports of 4096 then 10000 add 4096 and 5904, raising
         * mGroupBytesSent by 10000 in all.
         */
        public void onRequestProgress(Uri mediaUri, long bytesSent) {
            mFileBytesSent = bytesSent;
            mGroupBytesSent += (bytesSent - mLastBytesSent);
            mLastBytesSent = bytesSent;
            notifyListeners(Progress.Type.PROGRESS);
        }
        
        // NOTE: this may interrupt a current group, depending on when it is called.
        //       So call this when an upload is actually starting.
        void startNewUpload(Uri mediaUri, String albumId, long totalBytes) {
            mCurrentMediaUri = mediaUri;
            mAlbumId = albumId;
            mFileBytesSent = 0;
            mFileMaxBytes = totalBytes;
            // Each start increments the index; setFileRequeued decrements it so a retried file
            // keeps its place in the count.
            mGroupIndex++;
            notifyListeners(Progress.Type.FILE_START);
            // Zeroed after notifying but before the request reports, so the first delta counts
            // from zero.
            mLastBytesSent = 0;
        }
        
        void setFileFinished() {
            notifyListeners(Progress.Type.FILE_SENT);
        }
        
        void setFileError() {
            notifyListeners(Progress.Type.FILE_ERROR);
        }

        void setFileCanceled() {
            notifyListeners(Progress.Type.FILE_CANCELED);
        }

        void setFileRequeued() {
            // Takes back the current file's bytes and index so a retry counts from zero. Example:
            // a group at 30000 bytes, with 10000 sent for this file and index 3, becomes 20000 and
            // 2; the next startNewUpload brings the index back to 3.
            mGroupBytesSent -= mFileBytesSent;
            mGroupIndex--;
            notifyListeners(Progress.Type.PROGRESS);
        }
        
        /**
         * Called once per queued request, so a photo split into two requests counts as two files.
         */
        void addToGroupTotalBytes(long totalBytes) {
            mGroupMaxBytes += totalBytes;
            mGroupCount++;
        }
        
        void removeFromGroupTotal(long totalBytes) {
            mGroupMaxBytes -= totalBytes;
            mGroupCount--;
        }
        
        /**
         * Does not notify; the next start or progress call reports the cleared values.
         */
        void reset() {
            mCurrentMediaUri = null;
            mAlbumId = null;
            mLastBytesSent = 0;
            mFileBytesSent = 0; 
            mFileMaxBytes = 0; 
            mGroupBytesSent = 0; 
            mGroupMaxBytes = 0;
            mGroupIndex = 0; 
            mGroupCount = 0;
            mProgressType = Progress.Type.FILE_START;
        }

        void setServiceState(State state) {
            notifyListeners(state);
        }
        
        /**
         * Builds one snapshot and gives the same object to every listener, under the set's lock.
         */
        void notifyListeners(Progress.Type progressType) {
            mProgressType = progressType;
            Progress progress = new Progress(this);
            synchronized (mProgressListeners) {
                for (ProgressListener listener : mProgressListeners) {
                    listener.onProgressUpdate(progress);
                }
            }
        }
        
        void notifyListeners(State state) {
            synchronized (mProgressListeners) {
                for (ProgressListener listener : mProgressListeners) {
                    listener.onUploadServiceStateChanged(state);
                }
            }
        }
    
        /**
         * The lock is reentrant, so the nested notifyListeners calls take it again without
         * blocking. notifyListeners goes to every registered listener, so existing listeners also
         * receive this replay.
         */
        void addListener(ProgressListener listener, State currentServiceState) {
            if (listener != null) {
                synchronized (mProgressListeners) {
                    mProgressListeners.add(listener);
                    notifyListeners(currentServiceState);
                    if (currentServiceState == State.UPLOAD_SERVICE_UPLOADING) {
                        notifyListeners(Progress.Type.PROGRESS);
                    }
                }
            }
        }
        
        boolean isRegistered(ProgressListener listener) {
            return mProgressListeners.contains(listener);
        }
        
        void removeListener(ProgressListener listener) {
            if (listener != null) {
                synchronized (mProgressListeners) {
                    mProgressListeners.remove(listener);
                }
            }
        }
    }

    /**
     * Timer task armed on reconnect during an upload. It aborts the request only if the same task
     * is still current, its byte count has not changed since arming, and the upload thread is
     * RUNNABLE rather than waiting; it then marks the URI as stuck and sets the row back to
     * QUEUED.
     */
    private class StuckSSLSocket extends TimerTask {

        final FileUploadTask mUpload;
        final long mFileBytesSent;
        
        StuckSSLSocket(FileUploadTask currentUpload, long fileBytesSent) {
            mUpload = currentUpload;
            mFileBytesSent = fileBytesSent;
        }
        
        @Override
        public void run() {
           // Example: armed at 52000 bytes; if after 60 s mInternalProgress.mFileBytesSent still
           // reads 52000 for the same task, the socket is taken as stuck. Any progress, or a
           // finished task, leaves the request alone.
           if (mUpload == mCurrentUpload && mFileBytesSent == mInternalProgress.mFileBytesSent && mUploadThread.getState() == Thread.State.RUNNABLE) {
               Log.w(TAG, "ssl socket is stuck!, canceling request");
               mCurrentUpload.abortRequest();
               mStuckUri = mCurrentUpload.mPhotoUri;
               setUploadStatus(mCurrentUpload.mUploadStatusId, UploadStatus.Status.QUEUED);
           }
        }
    }
    
    /**
     * One request for one photo, tied to the service type, status row and user it was queued with;
     * running it calls uploadFile on the current thread.
     */
    class FileUploadTask implements Runnable, Comparable<FileUploadTask> {

        final UploadServiceType mServiceType;
        final UploadService.UploadRequest mUploadRequest;
        final Uri mPhotoUri;				 // corresponds to upload Id
        final long mUploadStatusId;
        final String mUserId;

        /**
         * Creation time, used only to order tasks of equal priority.
         */
        final Long mRequestTime;
        
        FileUploadTask(UploadServiceType serviceType, UploadService.UploadRequest uploadRequest, Uri photoUri, long uploadStatusId, String userId) {
            mServiceType = serviceType;
            mUploadRequest = uploadRequest;
            mPhotoUri = photoUri;
            mUploadStatusId = uploadStatusId;
            mUserId = userId;
            mRequestTime = System.currentTimeMillis();
        }
        
        /**
         * Stops the in-flight request and asks the service for a follow-up cancel request; returns
         * it wrapped as a task for the caller to queue, or null when the service gives none or
         * there is no request.
         */
        public FileUploadTask abortRequest() {
            FileUploadTask cancelTask = null;
            
            if (mUploadRequest != null) {
                mUploadRequest.abortRequest();

                UploadService service = UploadService.getService(mServiceType);
                UploadService.UploadRequest cancelRequest = service.getUploadCancelRequest(mPhotoUri, mUploadStatusId, mUploadRequest);
                if (cancelRequest != null) {
                    cancelTask = new FileUploadTask(mServiceType, cancelRequest, mPhotoUri, mUploadStatusId, mUserId);
                }
            }
            return cancelTask;
        }
        
        /**
         * Orders by request priority, then by creation time. Distinct tasks never compare equal:
         * with equal priority and equal time the result is 1, and only a task compared with itself
         * gives 0.
         */
        public int compareTo(FileUploadTask another) {
            int result = this.mUploadRequest.getPriority().compareTo(another.mUploadRequest.getPriority());
            if (result == 0 && this != another) {
                result = this.mRequestTime < another.mRequestTime ? -1 : 1;
            }
            return result;
        }
        
        public void run() {
            PhotoUploadService.this.uploadFile(this.mServiceType, this);
        }
        
        @Override
        public String toString() {
            return "FileUploadTask:" + mUploadRequest.toString();
        }
    }
    
    /**
     * Reported to listeners through onUploadServiceStateChanged; STOPPED is sent only from
     * onDestroy.
     */
    public static enum State {UPLOAD_SERVICE_IDLE, UPLOAD_SERVICE_UPLOADING, UPLOAD_SERVICE_NO_NETWORK, UPLOAD_SERVICE_STOPPED};
    /**
     * canUpload recomputes the network state on every check, so a value set by the receiver lasts
     * only until the next check.
     */
    public static enum NetworkState {NETWORK_CONNECTED, NETWORK_UNAVAILABLE}; 
    
    /**
     * Callbacks run on the thread that caused the change, such as the main thread, the upload
     * thread or a Timer thread, while InternalProgress holds the listener set's lock.
     */
    public static interface ProgressListener {
        public void onProgressUpdate(Progress progress);
        public void onUploadServiceStateChanged(State state);
    }
}
