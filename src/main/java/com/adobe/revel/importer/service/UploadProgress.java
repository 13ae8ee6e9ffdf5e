/*
 * Keeps the newest upload progress and service state in atomic references, so any thread can read
 * them through the getters, and tells the supplied Handler's thread about changes with messages.
 * Progress reports are throttled to about one message per 500 ms. A state change always sends a
 * message, and the receiving thread is expected to read the value through getState.
 */
package com.adobe.revel.importer.service;

import android.os.Handler;
import android.os.Message;

import com.adobe.revel.importer.service.PhotoUploadService.Progress;
import com.adobe.revel.importer.service.PhotoUploadService.ProgressListener;
import com.adobe.revel.importer.service.PhotoUploadService.State;

import java.util.concurrent.atomic.AtomicReference;

public class UploadProgress implements ProgressListener {
    private final Handler mHandler;
    private final AtomicReference<Progress> mProgress;
    private final AtomicReference<State> mState;
    private static final int UPDATE_INTERVAL = 500; // in milliseconds
    private long mLastTimeMillis;

    public static final int UPDATE_PROGRESS_MSG = 8834;
    public static final int UPDATE_SERVICE_STATE = 8835;

    public UploadProgress(Handler h) {
        mHandler = h;
        mProgress = new AtomicReference<Progress>();
        mState = new AtomicReference<State>();
    }

    public Progress getProgress() {
        return mProgress.get();
    }

    public State getState() {
        return mState.get();
    }

    /**
     * Progress of the upload session is set in the progress field of this
     * service object.
     */
    public void onProgressUpdate(Progress progress) {
        // Stored before the throttle check, so getProgress returns the newest value even when no
        // message goes out. The first report always passes because mLastTimeMillis starts at 0.
        // Later, reports 200 ms apart are held back until more than 500 ms have passed, unless a
        // file starts or a file or group byte count reaches its maximum.
        mProgress.set(progress);
        // Some limitation on how often the message is given to the main thread.
        if (System.currentTimeMillis() - mLastTimeMillis > UPDATE_INTERVAL
                || progress.mProgressType == Progress.Type.FILE_START
                || (progress.mFileBytesSent == progress.mFileMaxBytes)
                || (progress.mGroupBytesSent == progress.mGroupMaxBytes)) {
            Message m = mHandler.obtainMessage(UPDATE_PROGRESS_MSG, progress);
            mHandler.sendMessage(m);
            mLastTimeMillis = System.currentTimeMillis();
        }
    }

    public void onUploadServiceStateChanged(State newState) {
        mState.set(newState);
        // The message carries no object. Resetting the timer below also holds back a progress
        // message arriving within 500 ms of a state change.
        Message m = mHandler.obtainMessage(UPDATE_SERVICE_STATE);
        mHandler.sendMessage(m);
        mLastTimeMillis = System.currentTimeMillis();
    }
}
