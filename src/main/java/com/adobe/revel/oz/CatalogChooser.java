/*
 * Shows a catalog picker without blocking the UI thread. A worker thread gets the list from Oz's
 * session cache, which may need a network request, and turns it into display names and the
 * position to check. It then posts the dialog's creation to the activity's UI thread. A tap hands
 * the listener the Catalog at that index of the same list and closes the dialog.
 */
package com.adobe.revel.oz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.adobe.revel.importer.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Shows a single-choice dialog listing the user's catalogs, the current one checked. The pick is
 * reported to the listener.
 */
public class CatalogChooser {
    private static final String TAG = "CatalogChooser";

    /**
     * A weak reference, so a pending chooser does not keep the activity alive.
     */
    private final WeakReference<Activity> mActivityRef;

    public interface ChooserListener {
        public void onCatalogSelected(Catalog catalog);
    }

    public CatalogChooser(final Activity activity) {
        mActivityRef = new WeakReference<Activity>(activity);
    }

    public void showCatalogChooserDialog(final String selectionId, final ChooserListener listener) {
        // A plain thread because getCachedCatalogs can block on the network the first time in a
        // session; when it fails, the error is only logged and no dialog is shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Catalog> catalogs;
                try {
                    catalogs = Oz.getInstance().getCachedCatalogs();
                } catch (OzException e) {
                    Log.e(TAG, "could not list the catalogs: " + e.getMessage());
                    return;
                }
                // Stays -1, leaving no row checked, when selectionId matches no catalog id; a null
                // selectionId never matches, since equals(null) is false.
                int selectedItem = -1;
                final String[] names = new String[catalogs.size()];
                for (int i = 0; i < names.length; i++) {
                    if (catalogs.get(i).getId().equals(selectionId)) {
                        selectedItem = i;
                    }
                    names[i] = catalogs.get(i).getName();
                }

                final int finalSelectedItem = selectedItem;
                // Looked up only once the list is ready; if the activity has already been
                // collected, the dialog is dropped.
                Activity activity = mActivityRef.get();
                if (activity == null) {
                    return;
                }
                // The dialog must be built and shown on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(mActivityRef.get())
                            .setTitle(R.string.catalog_picker_title)
                            .setSingleChoiceItems(names, finalSelectedItem, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (listener != null) {
                                        // whichButton is the tapped row, and names was filled in
                                        // the order of catalogs, so the index picks the matching
                                        // Catalog.
                                        listener.onCatalogSelected(catalogs.get(whichButton));
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                    }
                });
            }
        }).start();
    }
}
