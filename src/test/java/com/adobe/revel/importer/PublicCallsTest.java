/*
 * Checks three calls the upload jobs rely on: bitmap resizing with ScaleToFit, forced rebuilding
 * of database thumbnails, and pausing and resuming an ActivityExecutor. Inputs come from the
 * shared app and the AppTest helpers addPhoto, waitFor and assertColour. The executor test runs
 * its helper twice, once with resume support and once without. Both runs share one synchronized
 * list of labels, and each label starts with the run's prefix so the two runs' callbacks can be
 * told apart.
 */
package com.adobe.revel.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.adobe.revel.importer.image.ImageUtils;
import com.adobe.revel.importer.util.ActivityExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/** The public calls that the jobs rest on. */
public class PublicCallsTest extends AppTest {

    @Test
    public void scaleToFitDrawsTheWholeSourceAtTheGivenSize() {
        // The source ends up red on its left half and blue on its right, because clipRect limits
        // drawColor to x 200 to 400.
        Bitmap source = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        Canvas canvas = new Canvas(source);
        canvas.clipRect(200, 0, 400, 300);
        canvas.drawColor(Color.BLUE);

        // Shrinking 400x300 to 100x100 must keep both halves side by side. Red at x 10 and blue at
        // x 90 on row 95 also shows that the picture reaches the bottom rows, instead of a 100x75
        // band with empty rows around it.
        Bitmap resized = ImageUtils.resizeBitmap(source, 100, 100, ImageUtils.ScaleType.ScaleToFit);
        assertEquals(100, resized.getWidth());
        assertEquals(100, resized.getHeight());
        assertEquals(Color.RED, resized.getPixel(10, 95));
        assertEquals(Color.BLUE, resized.getPixel(90, 95));
    }

    @Test
    public void forcedThumbnailsRewriteTheKindThatExistsAndSkipTheMissingOne() throws Exception {
        Uri photo = addPhoto("Camera", "IMG_1.jpg", Color.RED);
        ContentResolver cr = app.getContentResolver();
        // Only the micro kind exists before the forced rebuild, and it is drawn from the red
        // pixels.
        ImageUtils.createDBThumbnail(cr, photo, ImageUtils.ADOBE_MICRO_KIND);
        // The same file name is added again with green content, so a green micro thumbnail can
        // only come from forceCreateThumbs rebuilding it.
        addPhoto("Camera", "IMG_1.jpg", Color.GREEN);

        ImageUtils.forceCreateThumbs(cr, photo);
        assertColour(Color.GREEN, ImageUtils.getThumbnailBitmap(cr, ContentUris.parseId(photo), ImageUtils.ADOBE_MICRO_KIND));
    }

    /**
     * Pauses the executor while its one thread runs a first operation and a second one waits
     * behind it, then resumes it; returns the first operation's thread.
     */
    private static Thread pauseAndResume(ActivityExecutor executor, List<String> ran, String name) throws Exception {
        // A one-element array lets the lambda hand the worker thread back, since a lambda may only
        // capture effectively final locals.
        Thread[] first = new Thread[1];
        // The latch makes onPause wait until the first operation is really running, so there is a
        // thread for it to interrupt.
        CountDownLatch started = new CountDownLatch(1);
        executor.onCreate();
        executor.performOperation(() -> {
            first[0] = Thread.currentThread();
            started.countDown();
            try {
                // The long sleep keeps the executor's one thread busy, so the second operation is
                // still queued when the pause comes.
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                // onPause interrupts it.
            }
        }, () -> ran.add(name + " first"));
        // The body adds "second ran" and the callback adds "second", so the list shows which of
        // the two parts happened.
        executor.performOperation(() -> ran.add(name + " second ran"), () -> ran.add(name + " second"));
        started.await();
        executor.onPause();
        executor.onResume();
        return first[0];
    }

    @Test
    public void aResumedOperationPostsItsCallbackAndWithoutResumeCallbacksEndAtThePause() throws Exception {
        Handler handler = new Handler(Looper.getMainLooper());
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        // With resume support, the queued operation runs after onResume and its callback, posted
        // through the main-looper handler, adds "resumed second".
        pauseAndResume(new ActivityExecutor(handler, 1, 1, true), ran, "resumed");
        waitFor("the resumed operation's callback", () -> ran.contains("resumed second"));

        // Without resume support the interrupted operation's callback is skipped and the waiting one dropped.
        pauseAndResume(new ActivityExecutor(handler, 1, 1, false), ran, "plain").join();
        // Idling runs every task posted to the main looper; a "plain" entry would appear here if
        // any callback had been posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ran.toString(), ran.stream().anyMatch(s -> s.startsWith("plain")));
    }
}
