/*
 * Shows the photos of the selected folder in a grid, each cell with an upload mark and a selection
 * check, and lets the user upload the selected photos to the auto-import catalog. loadPhotos
 * queries the media ids, the user id and the catalog in the background, then swaps mPhotoIds and
 * refreshes the adapter. The Handler created in onCreate serves the executor, the upload progress
 * relay and the upload-status observer, so all of them touch views on the main thread. The bound
 * PhotoUploadService receives uploads and reports progress to mUploadProgress. Folder changes come
 * back through onFolderSelected.
 */
package com.adobe.revel.importer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore.Images.Media;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.adobe.revel.importer.image.ImageUtils;
import com.adobe.revel.importer.provider.UploadStatus;
import com.adobe.revel.importer.service.PhotoUploadService;
import com.adobe.revel.importer.service.UploadProgress;
import com.adobe.revel.importer.service.UploadService;
import com.adobe.revel.importer.util.ActivityExecutor;
import com.adobe.revel.importer.util.CarouselProgressView;
import com.adobe.revel.importer.util.MoreHandler;
import com.adobe.revel.oz.Catalog;
import com.adobe.revel.oz.Oz;
import com.adobe.revel.oz.OzException;
import com.adobe.revel.oz.OzUploadService;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The photos of the selected folder, newest first, with their upload marks. Photos can be
 * selected and uploaded to the auto-import carousel; a bar shows the progress of uploads.
 */
public class PhotoGrid extends Activity implements FolderChooser.FolderChooserListener {

    private ActivityExecutor mExecutor;
    /**
     * Micro thumbnails by media id, filled from background loads, so the map is synchronized; a
     * null value means a load is running.
     */
    private final Map<Long, Bitmap> mThumbs = Collections.synchronizedMap(new HashMap<Long, Bitmap>());
    /**
     * Media ids the user checked. Changed from UI callbacks and cleared whenever the folder or the
     * mode changes.
     */
    private final Set<Long> mSelected = new HashSet<Long>();
    /**
     * Starts empty so the adapter has a count before the first load ends.
     */
    private long[] mPhotoIds = new long[0];
    /**
     * In multi-select mode a tap toggles the check instead of opening the photo, and the options
     * menu changes.
     */
    private boolean mMultiSelect;
    /**
     * mUserId and mCatalog are both set by the background part of loadPhotos; while either is
     * null, every cell shows as not uploaded.
     */
    private String mUserId;
    private Catalog mCatalog;

    private TextView mFolderTitle;
    private TextView mMessage;
    private View mProgressBottomBar;
    private CarouselProgressView mProgressView;
    private TextView mProgressText;
    private PhotoAdapter mAdapter;

    private PhotoUploadService mUploadService;
    private UploadProgress mUploadProgress;
    private ContentObserver mStatusObserver;

    private final Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case UploadProgress.UPDATE_PROGRESS_MSG:
                PhotoUploadService.Progress progress = (PhotoUploadService.Progress) msg.obj;
                // A max of at least 1 keeps the bar defined when the group's byte total is 0.
                mProgressView.setMax(Math.max(progress.mGroupMaxBytes, 1));
                mProgressView.setProgress((int) progress.mGroupBytesSent);
                // The remaining count is mGroupCount - mGroupIndex + 1: with 5 photos in the group
                // and mGroupIndex 2, it shows 4.
                mProgressText.setText(getString(R.string.uploading_to_remaining,
                        mCatalog != null ? mCatalog.getName() : "",
                        progress.mGroupCount - progress.mGroupIndex + 1));
                break;
            case UploadProgress.UPDATE_SERVICE_STATE:
                // The bar is shown only while the service is uploading and is hidden in every
                // other state.
                boolean uploading = mUploadProgress.getState() == PhotoUploadService.State.UPLOAD_SERVICE_UPLOADING;
                mProgressBottomBar.setVisibility(uploading ? View.VISIBLE : View.GONE);
                break;
            }
            return true;
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mUploadService = ((PhotoUploadService.UploadServiceBinder) binder).getService();
            // Progress reaches this screen only once the binding is made; onDestroy removes the
            // listener again.
            mUploadService.addProgressListener(mUploadProgress);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mUploadService = null;
        }
    };

    /**
     * The selection of the photos of one folder, its bucket id bound as the single argument; null
     * for all photos.
     */
    public static String getWhereClause(FolderChooser.FolderChooserResponse folder) {
        return folder.isAllPhotos() ? null : Media.BUCKET_ID + "=?";
    }

    /**
     * The media ids of the folder's photos, newest first.
     */
    static long[] queryPhotoIds(ContentResolver cr, FolderChooser.FolderChooserResponse folder) {
        // For all photos both the selection and its arguments are null, so the query is
        // unfiltered; otherwise the folder id fills the "?".
        Cursor cursor = cr.query(Media.EXTERNAL_CONTENT_URI, new String[] { Media._ID },
                getWhereClause(folder), folder.isAllPhotos() ? null : new String[] { folder.folderId },
                Media.DATE_TAKEN + " DESC");
        // A null cursor yields an empty array.
        long[] ids = new long[0];
        if (cursor != null) {
            // The array is sized from the count up front and filled in cursor order, which is
            // DATE_TAKEN descending.
            ids = new long[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                ids[i] = cursor.getLong(0);
            }
            cursor.close();
        }
        return ids;
    }

    /**
     * Shows the photo's thumbnail of the given kind in the image view, loading it in the
     * background the first time, creating it when missing; a loaded one goes to the image view
     * of the parent that shows the photo then.
     */
    static void showThumbnail(ActivityExecutor executor, final Map<Long, Bitmap> cache, final ContentResolver cr,
            final ViewGroup parent, ImageView image, final long id, final int kind) {
        // The tag marks which photo this view shows now. A recycled view gets the new id before
        // its old load can finish.
        image.setTag(id);
        // Shows the cached bitmap, or clears the view with null while the load runs, so a recycled
        // view never keeps the previous photo.
        image.setImageBitmap(cache.get(id));
        if (!cache.containsKey(id)) {
            // Storing null claims the id, so later calls for it only show the cache instead of
            // loading again.
            cache.put(id, null);
            executor.performBackgroundOperation(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = ImageUtils.getThumbnailBitmap(cr, id, kind);
                    // When no thumbnail of that kind exists, asks ImageUtils to create one and
                    // reads again only if creation succeeded. Otherwise null is cached, and the
                    // entry stays empty until onResume clears null entries.
                    if (bitmap == null && ImageUtils.createDBThumbnail(cr,
                            ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id), kind)) {
                        bitmap = ImageUtils.getThumbnailBitmap(cr, id, kind);
                    }
                    cache.put(id, bitmap);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // Finds the view by its tag. If the view was reused for another photo
                    // meanwhile, no view carries this id and the bitmap only stays in the cache.
                    // Example: a cell asked for id 42 and was then rebound to 57, so
                    // findViewWithTag(42) returns null.
                    ImageView shown = (ImageView) parent.findViewWithTag(id);
                    if (shown != null) {
                        shown.setImageBitmap(cache.get(id));
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photogrid);
        // One main-thread Handler serves the executor, the progress relay and the observer;
        // mHandlerCallback handles the progress messages.
        Handler handler = new Handler(mHandlerCallback);
        mExecutor = new ActivityExecutor(handler);
        mExecutor.onCreate();
        // Created with the same handler, whose callback handles the UploadProgress message codes.
        mUploadProgress = new UploadProgress(handler);

        mFolderTitle = (TextView) findViewById(R.id.folderTitle);
        mFolderTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFolderChooser();
            }
        });
        mMessage = (TextView) findViewById(R.id.message);
        mProgressBottomBar = findViewById(R.id.progressBottomBar);
        mProgressView = (CarouselProgressView) findViewById(R.id.progressBar);
        mProgressText = (TextView) findViewById(R.id.progressText);
        findViewById(R.id.uploadCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAllUploads();
            }
        });

        mAdapter = new PhotoAdapter();
        GridView grid = (GridView) findViewById(R.id.photoGrid);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mMultiSelect) {
                    // remove returns false when the id was not checked, so a tap toggles the check
                    // either way.
                    if (!mSelected.remove(id)) {
                        mSelected.add(id);
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    Intent intent = new Intent(PhotoGrid.this, FullScreen.class);
                    // FullScreen reads this extra and parses the media id from its last segment.
                    intent.putExtra("curURI", ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id));
                    startActivity(intent);
                }
            }
        });

        mStatusObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                // Any change in upload status redraws the cells, which read their marks again.
                mAdapter.notifyDataSetChanged();
            }
        };
        UploadStatus.registerContentObserver(mStatusObserver);
        // BIND_AUTO_CREATE creates the service if needed; mUploadService stays null until
        // onServiceConnected.
        bindService(new Intent(this, PhotoUploadService.class), mConnection, Context.BIND_AUTO_CREATE);
        loadPhotos();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mExecutor.onResume();
        // The loads that onPause dropped left empty entries: the cells load them again.
        mThumbs.values().removeAll(Collections.singleton(null));
        mAdapter.notifyDataSetChanged();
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
        // Releases in order: the observer, then the progress listener (only if the service
        // connected), then the binding.
        UploadStatus.unregisterContentObserver(mStatusObserver);
        if (mUploadService != null) {
            mUploadService.removeProgressListener(mUploadProgress);
        }
        unbindService(mConnection);
    }

    private void loadPhotos() {
        final FolderChooser.FolderChooserResponse folder = ((WichiCamApp) getApplication()).getSelectedAlbum();
        mFolderTitle.setText(folder.folderName);
        // Holder array so the background runnable can hand the ids to the runnable that follows
        // it.
        final long[][] ids = new long[1][];
        mExecutor.performOperation(new Runnable() {
            @Override
            public void run() {
                ids[0] = queryPhotoIds(getContentResolver(), folder);
                mUserId = OzUploadService.getInstance().getUserId();
                try {
                    // On an OzException mCatalog keeps its earlier value, which is null on the
                    // first load.
                    mCatalog = Oz.getInstance().getAutoImportCatalog();
                } catch (OzException e) {
                    e.printStackTrace();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The ids are swapped in only in the second runnable, so the adapter never sees a
                // half-filled array; a null holder becomes an empty array.
                mPhotoIds = ids[0] != null ? ids[0] : new long[0];
                // The message view appears only for an empty folder.
                mMessage.setVisibility(mPhotoIds.length == 0 ? View.VISIBLE : View.GONE);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void showFolderChooser() {
        new FolderChooser(this).showFolderChooserDialog(((WichiCamApp) getApplication()).getSelectedAlbum(), this);
    }

    @Override
    public void onFolderSelected(FolderChooser.FolderChooserResponse folder) {
        ((WichiCamApp) getApplication()).setSelectedAlbum(folder);
        // Checks from the old folder are dropped before the new ids load.
        mSelected.clear();
        loadPhotos();
    }

    @Override
    public void onChooserCanceled() {
    }

    private void setMultiSelect(boolean multiSelect) {
        mMultiSelect = multiSelect;
        mSelected.clear();
        mAdapter.notifyDataSetChanged();
        // Makes the platform call onCreateOptionsMenu again, which inflates the menu of the new
        // mode.
        invalidateOptionsMenu();
    }

    private void uploadSelected() {
        // Checks in order: nothing selected, then no service or no catalog yet. Only when both
        // checks pass does it upload.
        if (mSelected.isEmpty()) {
            Toast.makeText(this, R.string.photogrid_upload_no_images_selected, Toast.LENGTH_SHORT).show();
        } else if (mUploadService == null || mCatalog == null) {
            Toast.makeText(this, R.string.upload_options_albums_error, Toast.LENGTH_SHORT).show();
        } else {
            Uri[] uris = new Uri[mSelected.size()];
            String[] captions = new String[uris.length];
            int i = 0;
            // Iterates in HashSet order, so the upload order need not match the grid order; every
            // caption is empty.
            for (long id : mSelected) {
                captions[i] = "";
                uris[i++] = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id);
            }
            mUploadService.uploadMultiplePhotos(UploadService.UploadServiceType.Carousel, mCatalog.getId(), uris, captions);
            // Leaving multi-select also clears the selection and redraws the grid.
            setMultiSelect(false);
        }
    }

    /**
     * A delete of a uri without a media id cancels every upload.
     */
    private void cancelAllUploads() {
        startService(new Intent(Intent.ACTION_DELETE, Media.EXTERNAL_CONTENT_URI, this, PhotoUploadService.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(mMultiSelect ? R.menu.photogrid_multiselect_menu : R.menu.photogrid_normal_menu, menu);
        getMenuInflater().inflate(R.menu.more_submenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menuSelectPhotos:
            setMultiSelect(true);
            return true;
        case R.id.menuPhotoGridNormal:
            setMultiSelect(false);
            return true;
        case R.id.menuSelectAll:
            // Adds every id of the folder; the set keeps a single copy of each.
            for (long id : mPhotoIds) {
                mSelected.add(id);
            }
            mAdapter.notifyDataSetChanged();
            return true;
        case R.id.menuUnselectAll:
            mSelected.clear();
            mAdapter.notifyDataSetChanged();
            return true;
        case R.id.menuUpload:
            uploadSelected();
            return true;
        case R.id.menuSelectAlbum:
            showFolderChooser();
            return true;
        case R.id.menuCancelAllUploads:
            cancelAllUploads();
            return true;
        default:
            return MoreHandler.handleMoreMenuItem(this, item) || super.onOptionsItemSelected(item);
        }
    }

    /**
     * Cells of the grid: getItem gives the photo's content URI and getItemId its media id.
     */
    private class PhotoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mPhotoIds.length;
        }

        @Override
        public Object getItem(int position) {
            return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, mPhotoIds[position]);
        }

        @Override
        public long getItemId(int position) {
            return mPhotoIds[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.grid_view_image_item, parent, false);
            final long id = mPhotoIds[position];
            showThumbnail(mExecutor, mThumbs, getContentResolver(), parent, (ImageView) view.findViewById(R.id.image),
                    id, ImageUtils.ADOBE_MICRO_KIND);

            // Without a user id or a catalog the status cannot be looked up, so the cell shows as
            // not uploaded.
            int status = UploadStatus.Status.NOT_UPLOADED;
            if (mUserId != null && mCatalog != null) {
                status = UploadStatus.getUploadStatus(mUserId, id, mCatalog.getId());
            }
            ImageView mark = (ImageView) view.findViewById(R.id.status);
            // NOT_UPLOADED hides the mark, UPLOADED shows the uploaded icon, and every other
            // status shows the queued icon.
            mark.setVisibility(status == UploadStatus.Status.NOT_UPLOADED ? View.GONE : View.VISIBLE);
            mark.setImageResource(status == UploadStatus.Status.UPLOADED
                    ? R.drawable.grid_item_uploaded : R.drawable.grid_item_queued);
            view.findViewById(R.id.check).setVisibility(mSelected.contains(id) ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}
