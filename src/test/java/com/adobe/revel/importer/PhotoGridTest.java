/*
 * Drives the PhotoGrid and FullScreen activities as a user would, after signing in the valid
 * account and starting the upload service with ACTION_RUN. Each test adds photos, opens the grid
 * and waits until its adapter holds the expected count. It then checks ordering, thumbnails,
 * folder filtering, selection and upload, cancellation, menus and the full-screen gallery.
 * Http.OZ.holdMasters keeps master uploads open, so in-flight states such as the progress bar or a
 * cancel can be checked before they finish. Results are read back through status and the
 * carousel's assets on the server.
 */
package com.adobe.revel.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.adobe.revel.importer.image.ImageUtils;
import com.adobe.revel.importer.provider.UploadStatus;
import com.adobe.revel.oz.Oz;
import com.adobe.revel.standin.Http;
import com.adobe.revel.standin.MediaStoreStandIn;
import com.adobe.revel.standin.OzStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PhotoGridTest extends AppTest {
    @Before
    public void signInToTheValidAccount() throws Exception {
        signInForUploads();
        // Started here, so the service exists and is bound before any activity sends it intents.
        startUploads(new Intent(Intent.ACTION_RUN));
    }

    private PhotoGrid openGrid(int photos) {
        PhotoGrid grid = Robolectric.buildActivity(PhotoGrid.class).setup().get();
        // The grid fills asynchronously, so it is polled until it holds the given number of
        // photos.
        waitFor("the photos", () -> grid(grid).getAdapter().getCount() == photos);
        return grid;
    }

    private static GridView grid(PhotoGrid grid) {
        return (GridView) grid.findViewById(R.id.photoGrid);
    }

    private static View item(PhotoGrid grid, int position) {
        // Builds a new cell for the position rather than reading one on screen, so it reflects the
        // adapter's current state.
        return grid(grid).getAdapter().getView(position, null, grid(grid));
    }

    @Test
    public void theGridShowsAllPhotosNewestFirstWithThumbnails() throws Exception {
        Uri a = addPhoto("Camera", "A.jpg", Color.RED);
        Uri b = addPhoto("Camera", "B.jpg", Color.GREEN);
        PhotoGrid grid = openGrid(2);
        assertEquals("All items", ((TextView) grid.findViewById(R.id.folderTitle)).getText().toString());
        // B was added after A, so newest first puts B at position 0 and A at position 1.
        assertEquals(ContentUris.parseId(b), grid(grid).getAdapter().getItemId(0));
        assertEquals(ContentUris.parseId(a), grid(grid).getAdapter().getItemId(1));

        // Until its load is done, the cell shows a drawable without a bitmap.
        waitFor("the thumbnail", () -> shown(item(grid, 0).findViewById(R.id.image)) != null);
        assertColour(Color.GREEN, shown(item(grid, 0).findViewById(R.id.image)));
        // The store is read once the grid's thread has made the other thumbnail too.
        waitFor("the other thumbnail", () -> shown(item(grid, 1).findViewById(R.id.image)) != null);
        // Once both thumbnails are shown, B's stored micro thumbnail must be GRID_THUMB_SIZE wide.
        assertEquals(ImageUtils.GRID_THUMB_SIZE, ImageUtils.getThumbnailBitmap(app.getContentResolver(),
                ContentUris.parseId(b), ImageUtils.ADOBE_MICRO_KIND).getWidth());
    }

    @Test
    public void everyThumbnailShowsAfterFullScreenAndBack() throws Exception {
        for (int i = 0; i < 13; i++) {
            addPhoto("Camera", i + ".jpg");
        }
        ActivityController<PhotoGrid> controller = Robolectric.buildActivity(PhotoGrid.class);
        PhotoGrid grid = controller.get();
        // A tap while the thumbnails load: FullScreen covers the grid before they are made.
        try (AutoCloseable held = MediaStoreStandIn.holdFiles()) {
            controller.setup();
            waitFor("the cells", () -> grid(grid).getChildCount() > 0);
            grid(grid).performItemClick(null, 0, grid(grid).getAdapter().getItemId(0));
            // The grid is paused and stopped while the files are still held, as when FullScreen
            // covers it, so its thumbnails cannot be made before it leaves the screen.
            controller.pause().stop();
        }
        ActivityController<FullScreen> screen = Robolectric.buildActivity(FullScreen.class,
                shadowOf(grid).getNextStartedActivity()).setup();
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        // After FullScreen is gone, the grid restarts, and every visible cell must still get its
        // bitmap, including those not made before the stop.
        controller.restart().resume();
        waitFor("every thumbnail", () -> {
            for (int i = 0; i < grid(grid).getChildCount(); i++) {
                if (shown(grid(grid).getChildAt(i).findViewById(R.id.image)) == null) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void pickingAFolderShowsOnlyItsPhotos() throws Exception {
        addPhoto("Camera", "A.jpg", Color.RED);
        Uri shot = addPhoto("Screenshots", "S.jpg", Color.GREEN);
        PhotoGrid grid = openGrid(2);
        grid.findViewById(R.id.folderTitle).performClick();
        waitFor("the folder picker", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < picker.getListView().getCount(); i++) {
            names.add(picker.getListView().getItemAtPosition(i).toString());
        }
        // All items comes first, then each DCIM folder that holds photos.
        assertEquals(List.of("All items", "Camera", "Screenshots"), names);
        // Index 2 is Screenshots, so only S.jpg should remain.
        shadowOf(picker).clickOnItem(2);

        waitFor("the folder's photos", () -> grid(grid).getAdapter().getCount() == 1);
        assertEquals(ContentUris.parseId(shot), grid(grid).getAdapter().getItemId(0));
        // The choice is also stored as the app's selected album.
        assertEquals("Screenshots", app.getSelectedAlbum().folderName);
        assertEquals("Screenshots", ((TextView) grid.findViewById(R.id.folderTitle)).getText().toString());
    }

    @Test
    public void theGridTellsWhenThereAreNoPhotosOrNothingIsSelected() throws Exception {
        PhotoGrid grid = openGrid(0);
        assertEquals(View.VISIBLE, grid.findViewById(R.id.message).getVisibility());
        assertEquals(app.getString(R.string.photogrid_no_local_photos), ((TextView) grid.findViewById(R.id.message)).getText());
        // Entering select mode and uploading with nothing picked must give the no-selection toast.
        shadowOf(grid).clickMenuItem(R.id.menuSelectPhotos);
        shadowOf(grid).clickMenuItem(R.id.menuUpload);
        assertEquals(app.getString(R.string.photogrid_upload_no_images_selected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectedPhotosGoToTheAutoImportCarouselWhileTheBarShowsProgress() throws Exception {
        Uri a = addPhoto("Camera", "A.jpg", Color.RED);
        Uri b = addPhoto("Camera", "B.jpg", Color.GREEN);
        addPhoto("Camera", "C.jpg", Color.BLUE);
        PhotoGrid grid = openGrid(3);
        shadowOf(grid).clickMenuItem(R.id.menuSelectPhotos);
        // In newest-first order, C is at position 0, B at 1 and A at 2, so only C is left
        // unpicked.
        grid(grid).performItemClick(null, 1, ContentUris.parseId(b));
        grid(grid).performItemClick(null, 2, ContentUris.parseId(a));
        assertEquals(View.VISIBLE, item(grid, 1).findViewById(R.id.check).getVisibility());
        assertEquals(View.GONE, item(grid, 0).findViewById(R.id.check).getVisibility());

        try (AutoCloseable held = Http.OZ.holdMasters()) {
            shadowOf(grid).clickMenuItem(R.id.menuUpload);
            // Http.OZ records "WAIT master" when a held master upload arrives, which shows the
            // batch is in flight.
            waitFor("the master upload", () -> Http.OZ.requests.contains("WAIT master"));
            waitFor("the progress bar", () -> grid.findViewById(R.id.progressBottomBar).getVisibility() == View.VISIBLE);
            // With the first photo's master held, the text must show 2 remaining for the batch.
            waitFor("the remaining count", () -> ((TextView) grid.findViewById(R.id.progressText)).getText().toString()
                    .equals("Uploading to Val's Carousel, 2 remaining"));
            // On a 320dp-wide screen the bar has room beside its text and Cancel.
            View bar = grid.findViewById(R.id.progressBar);
            waitFor("the bar's width", () -> bar.getWidth() > 0);
            assertTrue(grid.findViewById(R.id.progressText).getWidth() > 0
                    && grid.findViewById(R.id.uploadCancelButton).getWidth() > 0);
        }
        waitFor("the uploads", () -> status(a) == UploadStatus.Status.UPLOADED && status(b) == UploadStatus.Status.UPLOADED);
        waitFor("the bar to go", () -> grid.findViewById(R.id.progressBottomBar).getVisibility() == View.GONE);
        // Exactly two assets, so C was never sent and no photo was uploaded twice.
        assertEquals(2, Http.OZ.catalogs.get(mCatalog).assets.size());
        // The status mark shows on B at position 1 but not on C at position 0.
        assertEquals(View.VISIBLE, item(grid, 1).findViewById(R.id.status).getVisibility());
        assertEquals(View.GONE, item(grid, 0).findViewById(R.id.status).getVisibility());
    }

    @Test
    public void cancelAllStopsARunningBatch() throws Exception {
        Uri a = addPhoto("Camera", "A.jpg", Color.RED);
        Uri b = addPhoto("Camera", "B.jpg", Color.GREEN);
        PhotoGrid grid = openGrid(2);
        shadowOf(grid).clickMenuItem(R.id.menuSelectPhotos);
        // Select all picks both photos for the batch.
        shadowOf(grid).clickMenuItem(R.id.menuSelectAll);
        try (AutoCloseable held = Http.OZ.holdMasters()) {
            shadowOf(grid).clickMenuItem(R.id.menuUpload);
            waitFor("the master upload", () -> Http.OZ.requests.contains("WAIT master"));
            shadowOf(grid).clickMenuItem(R.id.menuCancelAllUploads);
            // Cancel all sends a startService intent, which reaches the service only when
            // delivered here.
            startUploads(nextStartedService());
            // Cancelling must remove the held upload's asset from the carousel while the hold is
            // still on.
            waitFor("the asset deleted", () -> Http.OZ.catalogs.get(mCatalog).assets.isEmpty());
        }
        // After cancelling, neither photo is left queued or uploaded.
        waitFor("no queued photos", () -> status(a) == UploadStatus.Status.NOT_UPLOADED
                && status(b) == UploadStatus.Status.NOT_UPLOADED);
    }

    @Test
    public void moreOpensSettingsAboutAndHelp() {
        PhotoGrid grid = openGrid(0);
        shadowOf(grid).clickMenuItem(R.id.menuSettings);
        // Each menu item starts its own activity, read back in the order it was clicked.
        assertEquals(Settings.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
        shadowOf(grid).clickMenuItem(R.id.menuAbout);
        assertEquals(About.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
        shadowOf(grid).clickMenuItem(R.id.menuHelp);
        Intent help = shadowOf(grid).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // Help opens the support address from the go_carousel_support string in a viewer.
        assertEquals(app.getString(R.string.go_carousel_support), help.getDataString());
    }

    @Test
    public void aPhotoOpensFullScreenSwipesUploadsAndCancels() throws Exception {
        Uri a = addPhoto("Camera", "A.jpg", Color.RED);
        Uri b = addPhoto("Camera", "B.jpg", Color.GREEN);
        PhotoGrid grid = openGrid(2);
        grid(grid).performItemClick(null, 0, ContentUris.parseId(b));
        Intent open = shadowOf(grid).getNextStartedActivity();
        // curURI carries the content URI of the tapped photo, B.
        assertEquals(b, open.getParcelableExtra("curURI"));

        FullScreen screen = Robolectric.buildActivity(FullScreen.class, open).setup().get();
        AdapterView<?> gallery = (AdapterView<?>) screen.findViewById(R.id.fullScreenGallery);
        assertEquals(ContentUris.parseId(b), gallery.getSelectedItemId());
        // The gallery holds the folder's photos in the grid's order; a swipe selects the next one.
        assertEquals(2, gallery.getCount());
        gallery.setSelection(1);
        assertEquals(ContentUris.parseId(a), gallery.getSelectedItemId());
        // The gallery loads each full-size photo asynchronously, so it is polled until a bitmap is
        // shown.
        waitFor("the photo", () -> shown(gallery.getSelectedView()) != null);
        assertColour(Color.RED, shown(gallery.getSelectedView()));

        shadowOf(screen).clickMenuItem(R.id.menuUpload);
        // A one-slot array lets the lambda keep the intent it took, because nextStartedService
        // removes it from the queue.
        Intent[] send = new Intent[1];
        waitFor("the upload intent", () -> (send[0] = nextStartedService()) != null);
        assertEquals(a, send[0].getParcelableExtra(Intent.EXTRA_STREAM));
        startUploads(send[0]);
        waitFor("the upload", () -> status(a) == UploadStatus.Status.UPLOADED);

        // Cancel upload on the photo that has already been uploaded sends ACTION_DELETE with that
        // photo as the data.
        shadowOf(screen).clickMenuItem(R.id.menuCancelUpload);
        Intent delete = nextStartedService();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals(a, delete.getData());
    }
}
