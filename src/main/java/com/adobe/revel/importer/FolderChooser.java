/*
 * Lets the user pick one image folder from the device's media store in a single-choice dialog.
 * getFolders queries the distinct bucket name and id pairs of external images, sorted
 * case-insensitively, and keeps only buckets that folderHasPhotos confirms have rows. Ahead of
 * these it places an entry with a null id, which stands for all items. showFolderChooserDialog
 * builds the labels on a worker thread and shows the dialog on the UI thread, with the entry equal
 * to the caller's selection preselected. It reports a tapped entry or a cancel through
 * FolderChooserListener. The activity is held only weakly, and every use dereferences it.
 */
package com.adobe.revel.importer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class FolderChooser {
    /**
     * Held weakly so the chooser does not by itself keep the activity reachable; each use goes
     * through get().
     */
    private final WeakReference<Activity> mActivityRef;
    /**
     * Replaced with a freshly queried list on each showFolderChooserDialog call.
     */
    private List<FolderChooserResponse> mFolders;

    /**
     * Pairs a display name with a media-store bucket id; a null id stands for the whole library
     * rather than one bucket.
     */
    public static class FolderChooserResponse {
        public final String folderName;
        public final String folderId;

        public FolderChooserResponse(final String folderName,
                                     final String folderId) {
            this.folderName = folderName;
            this.folderId = folderId;
        }

        /**
         * Uses the same label and null id as the first entry getFolders builds, so it equals that
         * entry and preselects it in the dialog.
         */
        public static FolderChooserResponse getDefaultFolder(final Context context) {
            return new FolderChooserResponse(context.getString(R.string.all_items), null);
        }

        public boolean isAllPhotos() {
            return folderId == null;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof FolderChooserResponse)) {
                return false;
            }

            FolderChooserResponse fcr = (FolderChooserResponse) obj;
            // Both fields are compared null-safely, which lets a selection kept from an earlier
            // dialog match its counterpart in a newly queried list.
            return (folderName == null ? fcr.folderName == null : folderName.equals(fcr.folderName)) &&
                   (folderId == null ? fcr.folderId == null : folderId.equals(fcr.folderId));
        }

        @Override
        public int hashCode() {
            // Sums the field hashes onto 53, so objects that are equal always hash alike; swapping
            // name and id gives the same sum, which only causes a collision.
            int hash = 53;
            hash += folderName == null ? 0 : folderName.hashCode();
            hash += folderId == null ? 0 : folderId.hashCode();
            return hash;
        }

        @Override
        public String toString() {
            return "folderName=" + folderName + ", folderId=" + folderId;
        }
    }

    public interface FolderChooserListener {
        /**
         * Receives the tapped entry on the UI thread.
         */
        public void onFolderSelected(FolderChooserResponse folder);
        /**
         * Runs on the UI thread when the dialog is canceled rather than closed by a tap.
         */
        public void onChooserCanceled();
    }

    public FolderChooser(final Activity activity) {
        mActivityRef = new WeakReference<Activity>(activity);
    }

    public void showFolderChooserDialog(final FolderChooserResponse selection,
                                        final FolderChooserListener listener) {
        // The folder queries run on the calling thread. Each dialog keeps its own list, so that the
        // clicked index maps back to its response even when the chooser is opened again.
        mFolders = getFolders();
        final List<FolderChooserResponse> folders = mFolders;

        // The label loop runs off the UI thread, and the dialog is then built inside runOnUiThread
        // because Android views must be created on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int i = 0;
                int selectedItem = 0;
                final String[] finalNames = new String[folders.size()];
                // Index i is the same in finalNames and folders, which is what lets whichButton
                // index folders. If nothing matches the selection, the first entry (all items)
                // stays checked.
                for (ListIterator<FolderChooserResponse> itr = folders.listIterator(); itr.hasNext(); i++) {
                    FolderChooserResponse folder = itr.next();
                    // For example, if the selection equals the third entry, selectedItem becomes
                    // 2.
                    if (selection != null && selection.equals(folder)) {
                        selectedItem = i;
                    }
                    finalNames[i] = folder.folderName;
                }

                final int finalSelectedItem = selectedItem;
                Activity activity = mActivityRef.get();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(mActivityRef.get())
                            .setTitle(R.string.folder_picker_title)
                            .setSingleChoiceItems(finalNames, finalSelectedItem, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (listener != null) {
                                        // whichButton is the tapped row's position, the same index
                                        // that filled finalNames.
                                        listener.onFolderSelected(folders.get(whichButton));
                                    }
                                    // Dismissing on the tap makes the choice final, without a
                                    // confirm button.
                                    dialog.dismiss();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (listener != null) {
                                        listener.onChooserCanceled();
                                    }
                                }
                            })
                            .create()
                            .show();
                    }
                });
            }
        }).start();
    }

    /**
     * Returns the all-items entry first, then one entry per named bucket with at least one image,
     * in the query's case-insensitive name order.
     */
    private List<FolderChooserResponse> getFolders() {
        List<FolderChooserResponse> folders = new ArrayList<FolderChooserResponse>();

        // Add the "All Photos" folder.
        folders.add(new FolderChooserResponse(mActivityRef.get().getString(R.string.all_items), null));

        // Get the distinct folders from the user's photos.
        final String[] projection = {
            "DISTINCT " + Media.BUCKET_DISPLAY_NAME,
            Media.BUCKET_ID,
        };

        ContentResolver cr = mActivityRef.get().getContentResolver();

        // The DISTINCT prefix in the projection yields one row per name and id pair instead of one
        // per image. The selection drops blank bucket names, and COLLATE NOCASE sorts beach before
        // Camera.
        final Cursor cursor = cr.query(Media.EXTERNAL_CONTENT_URI,
                                       projection,
                                       "LENGTH(" + Media.BUCKET_DISPLAY_NAME + ") > 0",
                                       null,
                                       Media.BUCKET_DISPLAY_NAME + " COLLATE NOCASE");

        try {
            // When moveToFirst is false there are no buckets, and the list holds only the
            // all-items entry.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    final String folderName = cursor.getString(cursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME));
                    final String folderId = cursor.getString(cursor.getColumnIndex(Media.BUCKET_ID));

                    FolderChooserResponse item = new FolderChooserResponse(folderName, folderId);

                    // Before we add the folder, let's quickly make sure it has photos.
                    Activity activity = mActivityRef.get();
                    final ContentResolver contentResolver = activity.getContentResolver();
                    // Each bucket costs one more query, run on the same thread as the outer loop.
                    if (folderHasPhotos(contentResolver, item)) {
                        folders.add(item);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            // Closing in finally releases the cursor even if a per-folder query throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return folders;
    }

    private boolean folderHasPhotos(final ContentResolver cr, final FolderChooserResponse folderResponse) {
        // The all-items entry is counted as non-empty without a query.
        if (folderResponse.isAllPhotos()) {
            return true;
        }

        final String projection[] = {
            Media._ID,
        };

        // The folder id is passed as the only selection argument to the clause
        // PhotoGrid.getWhereClause returns; only the row count of the result is used.
        final Cursor cursor =  cr.query(Media.EXTERNAL_CONTENT_URI,
                                        projection,
                                        PhotoGrid.getWhereClause(folderResponse),
                                        new String[] { folderResponse.folderId },
                                        Media._ID + " DESC");

        boolean hasPhotos = false;
        // A null cursor counts as no photos, so that bucket is left out of the list.
        if (cursor != null) {
            hasPhotos = cursor.getCount() > 0;
            cursor.close();
        }

        return hasPhotos;
    }
}
