package com.adobe.revel.importer.util;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

/**
 * Runs operations on a foreground pool and a lower-priority background pool and posts each
 * callback through the handler. With resume support, tasks that never started before onPause are
 * kept and resubmitted by onResume.
 */
public class ActivityExecutor {

    final private static String TAG = "ActivityExecutor";

    // number of threads
    protected final int mNumThreads;
    protected final int mNumBgThreads;

    // executor service that runs the tasks
    protected ExecutorService mExecutorService;
    protected ExecutorService mBackgroundExecutorService;

    // whether the executor supports resuming/processing the operations after they're paused
    protected final boolean mSupportResumeOperations;

    // handler to run the callbacks
    protected Handler mHandler;

    // list of pending operations to be resumed when Activity is resumed
    protected ArrayList<Runnable> mPendingOps = new ArrayList<Runnable>();

    protected ArrayList<Runnable> mPendingBgOps = new ArrayList<Runnable>();

    /**
     * Used in place of a null callback, so CallbackTask always has a Runnable to return and post.
     */
    private final Runnable nullRunnable = new Runnable() {
        public void run() {
        }
    };

    /**
     * Create the ActivityExecutor and configure it with the handler that will run the callbacks and the number of threads it
     * will use to execute the tasks
     * @param handler Handler that will run operations' callbacks after the execution
     * @param numThreads Number of threads to be used
     * @param numBackgroundThreads Number of background threads to be used
     * @param supportResumeOperations Whether to suspend and resume incomplete operations
     */
    public ActivityExecutor(Handler handler, int numThreads, int numBackgroundThreads, boolean supportResumeOperations) {
        // Every completed task posts through the handler, so it cannot be null.
        if (handler == null)
            throw new IllegalArgumentException("Handler cannot be null");

        mHandler = handler;
        mNumThreads = numThreads;
        mNumBgThreads = numBackgroundThreads;
        mSupportResumeOperations = supportResumeOperations;
    }

    /**
     * Create the ActivityExecutor and configure it with the handler that will run the callbacks and one thread
     * will use to execute the tasks
     * @param handler Handler that will run operations' callbacks after the execution
     */
    public ActivityExecutor(Handler handler) {
        // One foreground thread, one background thread, no resume support.
        this(handler, 1, 1, false);
    }

    /**
     * Call on Activity's onCreate() to create the executor service
     */
    public void onCreate() {
        mExecutorService = createExecutorService();
        mBackgroundExecutorService = createBGExecutorService();
    }

    /**
     * Call this on Activity's onResume() to resume tasks that are still pending, e.g. that weren't finished when onPause() was called
     */
    public void onResume() {
        // Only a pool that onPause shut down is recreated. If onCreate was never called, the field
        // stays null and nothing is resubmitted.
        if (mExecutorService != null && mExecutorService.isShutdown()) {
            mExecutorService = createExecutorService();

            if (mSupportResumeOperations && mPendingOps != null && !mPendingOps.isEmpty()) {
                int end = mPendingOps.size();
                for (int i = 0; i < end; i++) {
                    Runnable op = mPendingOps.get(i);
                    mExecutorService.submit(op);
                }
                mPendingOps.clear();
            }
        }

        if (mBackgroundExecutorService != null && mBackgroundExecutorService.isShutdown()) {
            mBackgroundExecutorService = createBGExecutorService();

            if (mSupportResumeOperations && mPendingBgOps != null && !mPendingBgOps.isEmpty()) {
                int end = mPendingBgOps.size();
                for (int i = 0; i < end; i++) {
                    Runnable op = mPendingBgOps.get(i);
                    mBackgroundExecutorService.submit(op);
                }
                mPendingBgOps.clear();
            }
        }
    }

    /**
     * Call this on the Activity's onPause() to store the operations that weren't executed yet
     * At this point any operations that are running asynchronously will be requested to stop as well
     */
    public void onPause() {

        List<Runnable> pendingOps = null;
        List<Runnable> pendingBgOps = null;

        if (mExecutorService != null) {
            // get the list of pending operations.
            // These will be re-run when the Activity is resumed
            pendingOps = mExecutorService.shutdownNow();
        }

        // shutdownNow interrupts running tasks and returns only queued tasks that never started.
        // Interrupted tasks are not kept.
        if (mBackgroundExecutorService != null) {
            pendingBgOps = mBackgroundExecutorService.shutdownNow();
        }

        // Without resume support, the unstarted tasks are dropped.
        if (mSupportResumeOperations) {
            if (pendingOps != null)
                mPendingOps.addAll(pendingOps);
            if (pendingBgOps != null)
                mPendingBgOps.addAll(pendingBgOps);
        }
    }

    /**
     * Call this on the Activity's onDestroy() to release resources
     */
    public void onDestroy() {
        // After this the pending lists are null; the null checks in onResume cover that.
        stopExecutorService();

        // remove operations
        if (mPendingOps != null) {
            mPendingOps.clear();
            mPendingOps = null;
        }
        if (mPendingBgOps != null) {
            mPendingBgOps.clear();
            mPendingBgOps = null;
        }
    }

    // create the executor with the requested number of threads
    private ExecutorService createExecutorService() {
        ExecutorService es = null;

        // A value of 1 gives a single-thread executor and more than 1 a fixed pool. A value of 0
        // or less leaves the pool null, so performOperation throws IllegalStateException.
        if (mNumThreads == 1)
            es = Executors.newSingleThreadExecutor();
        else if (mNumThreads > 0)
            es = Executors.newFixedThreadPool(mNumThreads);

        return es;
    }

    private ExecutorService createBGExecutorService() {
        ExecutorService es = null;

        if (mNumBgThreads == 1)
            es = Executors.newSingleThreadExecutor(new BackgroundThreadFactory());
        else if (mNumBgThreads > 0)
            es = Executors.newFixedThreadPool(mNumBgThreads, new BackgroundThreadFactory());

        return es;
    }

    /**
     * Stops the executor service immediately, cancels all running tasks.
     */
    public void stopExecutorService() {
        if (mExecutorService != null && !mExecutorService.isShutdown())
            mExecutorService.shutdownNow();
        if (mBackgroundExecutorService != null && !mBackgroundExecutorService.isShutdown())
            mBackgroundExecutorService.shutdownNow();
    }

    /**
     * Running tasks are interrupted and queued ones are discarded, not saved to the pending lists.
     */
    public void restartExecutorService() {
        stopExecutorService();
        mExecutorService = createExecutorService();
        mBackgroundExecutorService = createBGExecutorService();
    }

    public boolean isExecutorServiceRunning() {
        return (mExecutorService != null && !mExecutorService.isShutdown());
    }

    public boolean isBackgroundExecutorServiceRunning() {
        return (mBackgroundExecutorService != null && !mBackgroundExecutorService.isShutdown());
    }

    /**
     * Executes the operation and calls the callback when the operation completes
     * @param operation Operation to be called asynchronously
     * @param callback Callback that will be called from the main thread
     */
    public Future<Runnable> performOperation(Runnable operation, Runnable callback) {
        if (mExecutorService == null)
            throw new IllegalStateException("The executor is null. Threads requested at creation=" + mNumThreads);
        return performOp(mExecutorService, operation, callback);
    }

    public Future<Runnable> performBackgroundOperation(Runnable operation, Runnable callback) {
        if (mBackgroundExecutorService == null)
            throw new IllegalStateException("The executor is null. Background threads requested at creation=" + mNumBgThreads);
        return performOp(mBackgroundExecutorService, operation, callback);
    }

    /**
     * submit() returns Future<?>, so the cast to Future<Runnable> is unchecked.
     */
    @SuppressWarnings("unchecked")
    private Future<Runnable> performOp(ExecutorService exec, Runnable operation, Runnable callback) {
        if (callback == null)
            callback = nullRunnable;

        CallbackTask op = new CallbackTask(exec, operation, callback);
        Future<Runnable> result = null;
        // Returns null if the pool is already shut down; the operation then never runs and its
        // callback is never posted.
        if (!exec.isShutdown())
            result = (Future<Runnable>) exec.submit(op);

        return result;
    }

    /**
     * A FutureTask whose result is the callback itself, so get() yields the Runnable to post on
     * the handler.
     */
    class CallbackTask extends FutureTask<Runnable> {

        private final ExecutorService mExec;
        private final Runnable mCallback;
        private final boolean mBackground;

        public CallbackTask(ExecutorService exec, Runnable operation, Runnable callback) {
            super(operation, callback);
            mExec = exec;
            mCallback = callback;
            mBackground = exec == mBackgroundExecutorService;
        }

        @Override
        protected void done() {
            // Callbacks are skipped once the pool is shut down; with resume support, the pool is
            // the one that onResume made to run the kept tasks. Otherwise the callback is posted
            // even when the operation threw, so it runs whether or not the work succeeded.
            ExecutorService exec = !mSupportResumeOperations ? mExec
                    : mBackground ? mBackgroundExecutorService : mExecutorService;
            if (exec != null && !exec.isShutdown()) {
                try {
                    Runnable callback = get();
                    mHandler.post(callback);
                } catch (InterruptedException e) {
                    mHandler.post(mCallback);
                } catch (ExecutionException e) {
                    Log.e(TAG, "execution exception" + e);
                    e.printStackTrace();
                    mHandler.post(mCallback);
                }
            }
        }
    }

    private static class BackgroundThreadFactory implements ThreadFactory {
        private final ThreadFactory mDefaultFactory;

        public BackgroundThreadFactory() {
            mDefaultFactory = Executors.defaultThreadFactory();
        }

        public Thread newThread(Runnable r) {
            Thread t = mDefaultFactory.newThread(r);
            // Priority 3 (1 + 2), below the normal 5, so background work yields to foreground
            // threads.
            t.setPriority(Thread.MIN_PRIORITY + 2);
            return t;
        }
    }
}
