/*
 * Drives PhotoUploadService end to end against the local Http server. It covers single and
 * multiple sends, partial holdings on the server, failures with notifications, network loss,
 * deletes and cancels, requeueing after a restart, and saving a captured photo. Each test signs in
 * first, and mCatalog is the target catalog throughout. Uploads start from intents built by send
 * or sendMultiple and are passed to startUploads. Progress is followed through the UploadStatus
 * rows, which waitUploaded polls. What reached the server is read from Http.OZ: its catalogs with
 * their assets and revisions, and its request log.
 */
package com.adobe.revel.importer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.AdapterView;

import com.adobe.revel.importer.data.Photo;

import com.adobe.revel.importer.provider.UploadStatus;
import com.adobe.revel.importer.service.PhotoUploadService;
import com.adobe.revel.importer.service.UploadService;
import com.adobe.revel.oz.Oz;
import com.adobe.revel.standin.Http;
import com.adobe.revel.standin.OzStandIn;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class UploadTest extends AppTest {
    /**
     * Runs before every test, so each test starts signed in with a catalog to upload to.
     */
    @Before
    public void signInToTheValidAccount() throws Exception {
        signInForUploads();
    }

    /**
     * The extras are the ones the service reads from a send: the photo stream, the catalog id
     * under "albumId", and the Carousel upload type.
     */
    private Intent send(Uri photo) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, photo);
        intent.putExtra("albumId", mCatalog);
        intent.putExtra("uploadService", UploadService.UploadServiceType.Carousel);
        return intent;
    }

    private void waitUploaded(Uri... photos) {
        // A poll passes only when every photo reads UPLOADED at the same time. A failed status
        // keeps it waiting until waitFor gives up.
        waitFor("the uploads", () -> {
            for (Uri photo : photos) {
                if (status(photo) != UploadStatus.Status.UPLOADED) {
                    return false;
                }
            }
            return true;
        });
    }

    /** The only revision the catalog holds. */
    private OzStandIn.Revision held() {
        // Each asset maps to its revisions. The size check makes the first asset the only one, and
        // its first revision is returned.
        OzStandIn.Catalog catalog = Http.OZ.catalogs.get(mCatalog);
        assertEquals(1, catalog.assets.size());
        return catalog.assets.values().iterator().next().values().iterator().next();
    }

    private static String queryData(Uri photo) {
        // Reads the DATA column of the photo's first row, which is its file path, so callers can
        // reach the file's bytes and modified time.
        android.database.Cursor c = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                .query(photo, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        c.moveToFirst();
        String path = c.getString(0);
        c.close();
        return path;
    }

    @Test
    public void oneSentPhotoGoesUpInOrderWhileTheProgressNotificationShows() throws Exception {
        Uri photo = addPhoto("Camera", "IMG_1.jpg");
        // Taken years before it is imported.
        new File(queryData(photo)).setLastModified(1262347200000L);
        // The time is cut to whole seconds because importTimestamp is written without
        // milliseconds, so an import in the same second still compares as at least sent. For
        // example, 1234567 ms becomes 1234000.
        long sent = System.currentTimeMillis() / 1000 * 1000;
        List<Integer> statuses = new ArrayList<>();
        // The observer adds a status only when it differs from the last one added, so repeated
        // change notices for the same status add nothing.
        UploadStatus.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                int s = status(photo);
                if (statuses.isEmpty() || statuses.get(statuses.size() - 1) != s) {
                    statuses.add(s);
                }
            }
        });
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Boolean> ongoing = new ArrayList<>();
        PhotoUploadService service = startUploads(send(photo));
        service.addProgressListener(new PhotoUploadService.ProgressListener() {
            public void onProgressUpdate(PhotoUploadService.Progress progress) {
                // Each FILE_SENT progress event records whether an ongoing notification is showing
                // at that moment.
                if (progress.mProgressType == PhotoUploadService.Progress.Type.FILE_SENT) {
                    ongoing.add(shadowOf(nm).getAllNotifications().stream()
                            .anyMatch(n -> (n.flags & Notification.FLAG_ONGOING_EVENT) != 0));
                }
            }

            public void onUploadServiceStateChanged(PhotoUploadService.State state) {
            }
        });
        waitUploaded(photo);
        // The progress notification is removed once the service goes idle, so this wait also waits
        // for the service to finish.
        waitFor("the idle service", () -> shadowOf(nm).getAllNotifications().isEmpty());

        // The list is cut at the first QUEUED, which drops any status seen before the photo was
        // queued; after that it must be exactly queued, uploading, uploaded.
        assertEquals(List.of(UploadStatus.Status.QUEUED, UploadStatus.Status.UPLOADING, UploadStatus.Status.UPLOADED),
                statuses.subList(statuses.indexOf(UploadStatus.Status.QUEUED), statuses.size()));
        // Exactly one file-sent event happened, and the ongoing notification was showing when it
        // did.
        assertEquals(List.of(true), ongoing);
        OzStandIn.Revision revision = held();
        // The parts are checked in the order they were stored: both renditions first, then the
        // master.
        assertEquals(List.of("144h", "1024", "master"), new ArrayList<>(revision.files.keySet()));
        assertArrayEquals(Files.readAllBytes(new File(queryData(photo)).toPath()), revision.files.get("master"));
        // The 144h rendition is 160 pixels high, and the 1024 rendition is 1024 pixels high and
        // keeps the source's blue.
        assertEquals(160, BitmapFactory.decodeByteArray(revision.files.get("144h"), 0, revision.files.get("144h").length).getHeight());
        Bitmap screen = BitmapFactory.decodeByteArray(revision.files.get("1024"), 0, revision.files.get("1024").length);
        assertEquals(1024, screen.getHeight());
        assertColour(Color.BLUE, screen);
        assertEquals("IMG_1.jpg", revision.metadata.getJSONObject("importSource").getString("fileName"));
        // The capture date comes from the file's modified time set above, not from the time of the
        // upload.
        assertTrue(revision.metadata.getString("captureDate").startsWith("2010-01-"));
        long imported = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .parse(revision.metadata.getJSONObject("importSource").getString("importTimestamp")).getTime();
        assertTrue(imported >= sent && imported <= System.currentTimeMillis());
    }

    private Intent sendMultiple(Uri... photos) {
        // The single-send intent is reused for its extras; then the action changes and the stream
        // extra is replaced by the list of photos.
        Intent intent = send(null);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(photos)));
        return intent;
    }

    @Test
    public void severalPhotosGoUpWithTheirCaptionsBySendMultipleAndThroughTheBinder() throws Exception {
        Uri red = addPhoto("Camera", "R.jpg", Color.RED);
        Uri green = addPhoto("Camera", "G.jpg", Color.GREEN);
        Uri blue = addPhoto("Camera", "B.jpg", Color.BLUE);
        Intent multiple = sendMultiple(red, green);
        // Captions pair with the photos by index.
        multiple.putStringArrayListExtra("captions", new ArrayList<>(List.of("red", "green")));
        PhotoUploadService service = startUploads(multiple);
        // The third photo goes up through the service's own method instead of an intent, into the
        // same catalog.
        service.uploadMultiplePhotos(UploadService.UploadServiceType.Carousel, mCatalog,
                new Uri[] { blue }, new String[] { "blue" });
        waitUploaded(red, green, blue);

        assertEquals(3, Http.OZ.catalogs.get(mCatalog).assets.size());
        List<String> captions = new ArrayList<>();
        // Ordering by image_id gives red, green, blue because the photos were added in that order.
        Cursor cursor = UploadStatus.query(new String[] { "caption" }, null, null, "image_id ASC");
        while (cursor.moveToNext()) {
            captions.add(cursor.getString(0));
        }
        cursor.close();
        assertEquals(List.of("red", "green", "blue"), captions);
    }

    @Test
    public void aPhotoTheServerHoldsInPartSendsOnlyWhatIsMissingAndFailsWhenItSaysNotWhat() throws Exception {
        Uri photo = addPhoto("Camera", "IMG_2.jpg");
        startUploads(send(photo));
        waitUploaded(photo);
        OzStandIn.Revision revision = held();
        // held parts -> the renditions and masters sent again
        Object[][] cases = {
            { List.of(), 2, 1 },
            { List.of("144h"), 1, 1 },
            { List.of("1024"), 2, 1 },
            { List.of("144h", "1024"), 0, 1 },
            { List.of("144h", "1024", "master"), 0, 0 },
        };
        for (Object[] c : cases) {
            // retainAll leaves the server holding only the case's parts. Every round restores all
            // three, so each case starts from a full revision.
            revision.files.keySet().retainAll((List<?>) c[0]);
            // Deleting the status row makes the photo read as not uploaded, so the next send
            // uploads it again.
            UploadStatus.delete("image_id=?", new String[] { photo.getLastPathSegment() });
            // Counting the requests first means the slice taken afterwards holds only this round's
            // requests.
            int before = Http.OZ.requests.size();
            startUploads(send(photo));
            waitUploaded(photo);
            List<String> sent;
            // The copy is made while holding the list's lock, so requests the server adds during
            // the copy cannot disturb it.
            synchronized (Http.OZ.requests) {
                sent = new ArrayList<>(Http.OZ.requests.subList(before, Http.OZ.requests.size()));
            }
            assertEquals(c[0].toString(), c[1], (int) sent.stream().filter(r -> r.contains("/renditions/")).count());
            assertEquals(c[0].toString(), c[2], (int) sent.stream().filter(r -> r.endsWith("/master")).count());
            assertEquals(3, revision.files.size());
        }
        // All rounds went into the one existing asset; none of them created a second asset.
        assertEquals(1, Http.OZ.catalogs.get(mCatalog).assets.size());

        // A 412 without a body fails the upload, with its notification.
        Http.OZ.bare412 = true;
        UploadStatus.delete("image_id=?", new String[] { photo.getLastPathSegment() });
        startUploads(send(photo));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Failure notifications use the photo's media id as their notification id.
        waitFor("the failure notification", () -> shadowOf(nm).getNotification((int) ContentUris.parseId(photo)) != null);
    }

    @Test
    public void aFailedUploadShowsANotificationThatOpensThePhotoFullScreen() throws Exception {
        Uri photo = addPhoto("Camera", "IMG_3.jpg");
        Intent intent = send(photo);
        intent.putExtra("albumId", "nosuchcatalog");
        // A stuck socket was aborted on this photo: its retry still fails for real.
        ReflectionHelpers.setField(startUploads(new Intent(Intent.ACTION_RUN)), "mStuckUri", photo);
        // The real send names a catalog the server does not have, so its upload fails.
        startUploads(intent);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = (int) ContentUris.parseId(photo);
        waitFor("the failure notification", () -> shadowOf(nm).getNotification(id) != null);

        // contentIntent is a PendingIntent; its shadow gives back the intent it wraps.
        Intent open = shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent();
        assertEquals(FullScreen.class.getName(), open.getComponent().getClassName());
        assertEquals(photo, open.getParcelableExtra("curURI"));
        assertTrue(open.getBooleanExtra("checkAccount", false));
        FullScreen screen = Robolectric.buildActivity(FullScreen.class, open).setup().get();
        // FullScreen opens at the failed photo: the gallery's selected item id is the photo's
        // media id.
        assertEquals(id, ((AdapterView<?>) screen.findViewById(R.id.fullScreenGallery)).getSelectedItemId());

        // With checkAccount set, the same intent opened after logout sends the user to Launch
        // instead.
        Oz.getInstance().logOut(false);
        FullScreen signedOut = Robolectric.buildActivity(FullScreen.class, open).setup().get();
        assertEquals(Launch.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theNetworksReturnStopsTheCancelOfEachLossBeforeIt() {
        PhotoUploadService service = startUploads(new Intent(Intent.ACTION_RUN));
        // A connectivity broadcast with EXTRA_NO_CONNECTIVITY counts as a loss; without that extra
        // it counts as the network coming back.
        Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        app.sendBroadcast(lost);
        // Idling the main looper runs the receiver, which schedules the cancel task read next.
        shadowOf(Looper.getMainLooper()).idle();
        TimerTask firstCancel = ReflectionHelpers.getField(service, "mCancelTask");
        app.sendBroadcast(lost);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // A true result would mean the first loss's task was still pending after the second loss
        // and the return. False shows that it was cancelled.
        assertFalse("the first loss still cancels uploads", firstCancel.cancel());
    }

    @Test
    public void deletingARunningUploadCancelsItAndDeletesWhatWasSent() throws Exception {
        Uri photo = addPhoto("Camera", "IMG_4.jpg");
        // The master upload is held so the delete arrives while that upload is still running; the
        // held handle is closed when the block ends.
        try (AutoCloseable held = Http.OZ.holdMasters()) {
            startUploads(send(photo));
            waitFor("the master upload", () -> Http.OZ.requests.contains("WAIT master"));
            // The asset exists on the server before its master has been sent.
            assertEquals(1, Http.OZ.catalogs.get(mCatalog).assets.size());
            // ACTION_DELETE with the photo's own Uri cancels only that photo's upload.
            startUploads(new Intent(Intent.ACTION_DELETE, photo));
            waitFor("the asset deleted", () -> Http.OZ.catalogs.get(mCatalog).assets.isEmpty());
        }
        // Deleting also removes the status row, so the photo reads NOT_UPLOADED.
        waitFor("the status row gone", () -> status(photo) == UploadStatus.Status.NOT_UPLOADED);
    }

    @Test
    public void deletingWithoutAPhotoIdCancelsEveryUpload() throws Exception {
        Uri red = addPhoto("Camera", "R.jpg", Color.RED);
        Uri green = addPhoto("Camera", "G.jpg", Color.GREEN);
        try (AutoCloseable held = Http.OZ.holdMasters()) {
            startUploads(sendMultiple(red, green));
            waitFor("the master upload", () -> Http.OZ.requests.contains("WAIT master"));
            // The whole images collection Uri names no single photo, so every upload is cancelled.
            startUploads(new Intent(Intent.ACTION_DELETE, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
            waitFor("the asset deleted", () -> Http.OZ.catalogs.get(mCatalog).assets.isEmpty());
        }
        waitFor("no queued photos", () -> status(red) == UploadStatus.Status.NOT_UPLOADED
                && status(green) == UploadStatus.Status.NOT_UPLOADED);
        // The pause gives a cancelled upload time to create an asset again; the check after it
        // shows none came back.
        Thread.sleep(500);
        assertTrue(Http.OZ.catalogs.get(mCatalog).assets.isEmpty());
    }

    @Test
    public void aRunOrARequeueAfterARestartPicksUpTheUsersQueuedRows() throws Exception {
        Uri photo = addPhoto("Camera", "IMG_5.jpg");
        long row = UploadStatus.getUploadStatusId(OzStandIn.VALID, ContentUris.parseId(photo), mCatalog, "", true);
        // A row left UPLOADING looks like an upload cut short when the process ended.
        UploadStatus.setUploadStatus(row, UploadStatus.Status.UPLOADING, false);
        // ACTION_RUN picks up that row and uploads the photo.
        startUploads(new Intent(Intent.ACTION_RUN));
        waitUploaded(photo);

        Uri later = addPhoto("Camera", "IMG_6.jpg", Color.RED);
        row = UploadStatus.getUploadStatusId(OzStandIn.VALID, ContentUris.parseId(later), mCatalog, "", true);
        UploadStatus.setUploadStatus(row, UploadStatus.Status.QUEUED, false);
        // A QUEUED row is picked up by ACTION_REQUEUE_CAROUSEL in the same way.
        startUploads(new Intent(PhotoUploadService.ACTION_REQUEUE_CAROUSEL));
        waitUploaded(later);
        assertEquals(2, Http.OZ.catalogs.get(mCatalog).assets.size());
    }

    @Test
    public void cancelAllDropsNewQueuedRowsAndRestoresTheOthers() {
        // previous status, status -> status after, -1 for a deleted row
        int[][] rows = { { 0, 2, -1 }, { 1, 2, 1 }, { 0, 3, 0 }, { 1, 3, 1 }, { 0, 1, 1 } };
        long[] ids = new long[rows.length];
        for (int i = 0; i < rows.length; i++) {
            // Image ids 0 to 4 give each table row its own status row for this user and catalog.
            ids[i] = UploadStatus.getUploadStatusId(OzStandIn.VALID, i, mCatalog, "", true);
            // The two calls set the row's earlier status and then its current one; the table's
            // first two columns follow this order.
            UploadStatus.setUploadStatus(ids[i], rows[i][0], false);
            UploadStatus.setUploadStatus(ids[i], rows[i][1], true);
        }
        long other = UploadStatus.getUploadStatusId("other@example.com", 0, mCatalog, "", true);
        // Another user's queued row must still be queued after cancelAll runs for the VALID
        // account.
        UploadStatus.setUploadStatus(other, UploadStatus.Status.QUEUED, true);

        UploadStatus.cancelAll(OzStandIn.VALID);
        for (int i = 0; i < rows.length; i++) {
            Cursor cursor = UploadStatus.query(new String[] { "status" }, "_id=?", new String[] { "" + ids[i] }, null);
            // A row that moveToFirst cannot find was deleted and is compared as -1.
            assertEquals("row " + i, rows[i][2], cursor.moveToFirst() ? cursor.getInt(0) : -1);
            cursor.close();
        }
        assertEquals(UploadStatus.Status.QUEUED, UploadStatus.getUploadStatus(other));
    }

    @Test
    public void aCapturedPhotoIsSavedUnderDcimWithItsRenditionsAndHash() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.YELLOW);
        Uri[] scanned = new Uri[1];
        Photo photo = new Photo(app, bitmap);
        // save returns the saved path, and the listener receives the Uri that the media scan
        // produced.
        String path = photo.save(new Photo.SaveListener() {
            public void onSaveComplete(String p, Uri uri) {
                scanned[0] = uri;
            }

            public void onSaveFailed(Exception e) {
                throw new AssertionError(e);
            }
        });

        File file = new File(path);
        // The file name carries the date and time of the save in digits.
        assertTrue(path, path.matches(".*/DCIM/Camera/IMG_\\d{8}_\\d{6}\\.jpg"));
        assertEquals(1600, BitmapFactory.decodeFile(path).getWidth());
        String name = file.getName().replace(".jpg", "");
        // Rendition files are named from the master's base name; the thumbnail adds _160.
        assertEquals(name + "_160.jpg", photo.getRenditionFile(Photo.Rendition.THUMBNAIL_RENDITION).getName());
        assertEquals(1024, BitmapFactory.decodeFile(photo.getRenditionFile(Photo.Rendition.SCREEN_RENDITION).getPath()).getHeight());
        assertEquals(160, BitmapFactory.decodeFile(photo.getRenditionFile(Photo.Rendition.THUMBNAIL_RENDITION).getPath()).getHeight());
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
            // Each byte is written as two lowercase hex digits, the form getSHA256 is compared
            // against.
            sha.append(String.format("%02x", b));
        }
        assertEquals(sha.toString(), photo.getSHA256());
        // The media row for the scanned Uri points at the same path that save returned.
        assertEquals(path, queryData(scanned[0]));
    }
}
