/*
 * Shows photos one at a time at screen size in a swipeable gallery, starting at the photo whose
 * media URI came in the intent. onCreate loads the media ids of the selected folder into
 * mPhotoIds, or those of the default folder when the photo is not in the selected one. The adapter
 * serves each id as both item and item id, so the gallery's selected item id is a media id. Each
 * view loads its bitmap through PhotoGrid.showThumbnail into mImages on mExecutor, whose lifecycle
 * calls follow the activity's. The menu uploads the shown photo to the auto-import catalog, or
 * cancels its upload, through PhotoUploadService.
 */
package com.adobe.revel.importer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.Images.Media;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.adobe.revel.importer.image.ImageUtils;
import com.adobe.revel.importer.service.PhotoUploadService;
import com.adobe.revel.importer.service.UploadService;
import com.adobe.revel.importer.util.ActivityExecutor;
import com.adobe.revel.importer.util.MobileGallery;
import com.adobe.revel.importer.util.MoreHandler;
import com.adobe.revel.importer.util.UploadIntent;
import com.adobe.revel.oz.Catalog;
import com.adobe.revel.oz.Oz;
import com.adobe.revel.oz.OzException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One photo large (the extra curURI), swiping through the photos of its folder. With the extra
 * checkAccount and no session it goes to Launch instead.
 */
public class FullScreen extends Activity {

    /**
     * Runs the loads of this screen; onCreate, onResume, onPause and onDestroy pass each lifecycle
     * step on to it.
     */
    private ActivityExecutor mExecutor;
    /**
     * Bitmaps by media id, written from background loads, so the map is synchronized. A key with a
     * null value marks a load in progress, so a redrawn view does not start a second one.
     */
    private final Map<Long, Bitmap> mImages = Collections.synchronizedMap(new HashMap<Long, Bitmap>());
    /**
     * Media ids of the folder, newest first; a gallery position is an index into this array.
     */
    private long[] mPhotoIds;
    private MobileGallery mGallery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Handler is created on the main thread, so work posted to it runs there.
        mExecutor = new ActivityExecutor(new Handler());
        mExecutor.onCreate();
        // Without a session, a launch that asked for the check goes to Launch. This activity then
        // ends before any layout is set, which leaves mGallery null.
        if (getIntent().getBooleanExtra("checkAccount", false) && !Oz.getInstance().isLoggedIn()) {
            startActivity(new Intent(this, Launch.class));
            finish();
            return;
        }
        setContentView(R.layout.fullscreen);

        Uri photoUri = getIntent().getParcelableExtra("curURI");
        long photoId = Long.parseLong(photoUri.getLastPathSegment());
        mPhotoIds = PhotoGrid.queryPhotoIds(getContentResolver(), ((WichiCamApp) getApplication()).getSelectedAlbum());
        int position = indexOf(photoId);
        if (position < 0) {
            // The photo is not in the selected folder, as when a notification opens it.
            mPhotoIds = PhotoGrid.queryPhotoIds(getContentResolver(), FolderChooser.FolderChooserResponse.getDefaultFolder(this));
            // If the photo is in neither folder, indexOf gives -1 and the gallery starts at the
            // first photo.
            position = Math.max(indexOf(photoId), 0);
        }
        mGallery = (MobileGallery) findViewById(R.id.fullScreenGallery);
        mGallery.setAdapter(new ImageAdapter());
        mGallery.setSelection(position);
    }

    /**
     * Linear search for the position of a media id; returns -1 when the id is absent.
     */
    private int indexOf(long photoId) {
        for (int i = 0; i < mPhotoIds.length; i++) {
            if (mPhotoIds[i] == photoId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mExecutor.onResume();
        // The loads that onPause dropped left empty entries: the views load them again.
        mImages.values().removeAll(Collections.singleton(null));
        // mGallery is null here only when onCreate redirected to Launch.
        if (mGallery != null) {
            ((BaseAdapter) mGallery.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mExecutor.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mExecutor.onDestroy();
    }

    private Uri getCurrentUri() {
        // The adapter's item ids are media ids, so a selected id of 42 gives the external images
        // URI ending in /42.
        return Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, Long.toString(mGallery.getSelectedItemId()));
    }

    private void uploadCurrentPhoto() {
        final Uri photoUri = getCurrentUri();
        // One-element array used as a holder: the anonymous runnables can only capture final
        // locals, and the first runnable fills it for the second to read.
        final Catalog[] catalog = new Catalog[1];
        mExecutor.performOperation(new Runnable() {
            @Override
            public void run() {
                try {
                    // On an OzException the slot stays null, and the second runnable shows an
                    // error toast instead of starting an upload.
                    catalog[0] = Oz.getInstance().getAutoImportCatalog();
                } catch (OzException e) {
                    e.printStackTrace();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (catalog[0] == null) {
                    Toast.makeText(FullScreen.this, R.string.upload_options_albums_error, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(Intent.ACTION_SEND, null, FullScreen.this, PhotoUploadService.class);
                    intent.putExtra(Intent.EXTRA_STREAM, photoUri);
                    intent.putExtra(UploadIntent.EXTRA_ALBUM, catalog[0].getId());
                    intent.putExtra(UploadIntent.EXTRA_UPLOAD_SERVICE, UploadService.UploadServiceType.Carousel);
                    startService(intent);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fullscreen_menu, menu);
        getMenuInflater().inflate(R.menu.more_submenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menuUpload:
            uploadCurrentPhoto();
            return true;
        case R.id.menuCancelUpload:
            // Asks the upload service to cancel, passing the URI of the photo shown now.
            startService(new Intent(Intent.ACTION_DELETE, getCurrentUri(), this, PhotoUploadService.class));
            return true;
        default:
            // Items not handled here go to the shared More submenu handler, then to the platform.
            return MoreHandler.handleMoreMenuItem(this, item) || super.onOptionsItemSelected(item);
        }
    }

    /**
     * Serves mPhotoIds: both getItem and getItemId give the media id at a position.
     */
    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mPhotoIds.length;
        }

        @Override
        public Object getItem(int position) {
            return mPhotoIds[position];
        }

        @Override
        public long getItemId(int position) {
            return mPhotoIds[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.fullscreen_view_item, parent, false);
            // Loads the screen-size kind here, while the grid loads the micro kind, so each screen
            // keeps its own cache.
            PhotoGrid.showThumbnail(mExecutor, mImages, getContentResolver(), parent,
                    (ImageView) view.findViewById(R.id.image), mPhotoIds[position], ImageUtils.ADOBE_SCREEN_KIND);
            return view;
        }
    }
}
