/*
 * Settings screen that shows the signed-in account, confirms and performs logout, turns the media
 * observer service on or off with the auto-upload switch, and lets the user pick the auto-import
 * catalog. Slow work runs either on the single-thread executor or through an Oz async callback.
 * Results come back as messages to mHandler, which updates preference summaries or shows dialogs.
 * onCreate must build mHandler before updateUI queues its background catalog lookup.
 */
package com.adobe.revel.importer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.adobe.revel.importer.util.CaptureDialog;
import com.adobe.revel.oz.Account;
import com.adobe.revel.oz.Catalog;
import com.adobe.revel.oz.CatalogChooser;
import com.adobe.revel.oz.Oz;
import com.adobe.revel.oz.OzException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Settings extends PreferenceActivity {

    /**
     * Dialog id that the account preference passes to showDialog and that onCreateDialog matches
     * to build the logout confirmation.
     */
    private static final int ACCOUNT_LOGOUT_CONFIRM = 43;

    private Preference        mAccountPref;
    private Preference mCurCarouselPref;

    // Message constants
    private static final int MSG_LOGGED_OUT = 1;
    private static final int MSG_GET_IMPORT_CATALOG = 2;
    private static final int MSG_SHOW_NETWORK_ERROR_DIALOG = 3;
    private static final int MSG_SHOW_CATALOG_CHOOSER = 4;

    /**
     * Built in onCreate without a Looper argument, so it is bound to the creating thread's looper;
     * worker and callback threads post here instead of touching preferences directly.
     */
    private Handler mHandler;

    // Handler callback from message queue
    private final Handler.Callback mHandlerCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(final Message msg) {

            // Any other what value falls through, and the method still returns true, marking the
            // message handled.
            switch (msg.what) {

                case MSG_LOGGED_OUT:
                    // Sent only after the executor has finished logging out, so the screen closes
                    // once the account state is cleared.
                    finish();
                    break;

                case MSG_SHOW_NETWORK_ERROR_DIALOG:
                    CaptureDialog.Builder pb = new CaptureDialog.Builder(Settings.this);
                    pb.setMessage(getString(R.string.error_network_friendly));
                    pb.setPositiveButton(R.string.ok, null);
                    pb.create().show();
                    break;

                case MSG_SHOW_CATALOG_CHOOSER:
                    CatalogChooser cc = new CatalogChooser(Settings.this);
                    // msg.obj carries the current auto-import catalog, and its id is handed to the
                    // chooser.
                    final Catalog catalog = (Catalog) msg.obj;
                    cc.showCatalogChooserDialog(catalog.getId(), new CatalogChooser.ChooserListener() {

                        @Override
                        public void onCatalogSelected(Catalog catalog) {
                            // The chosen catalog is stored through Oz first, then the summary is
                            // redrawn with its name.
                            Oz.getInstance().setAutoImportCatalog(catalog);
                            updateAutoImportCatalog(catalog);
                        }
                        
                    });
                    break;

                case MSG_GET_IMPORT_CATALOG:
                    // updateAutoImportCatalog calls getName on this object, so the message is
                    // expected to carry a non-null Catalog.
                    updateAutoImportCatalog((Catalog) msg.obj);
                    break;
            }

            return true;
        }
    };

    /**
     * One worker thread, so the logout task and the catalog lookup run in the order they are
     * submitted.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to precede updateUI, whose background task posts through mHandler.
        mHandler = new Handler(mHandlerCallback);
        addPreferencesFromResource(R.xml.settings);

        // Account info and logout
        mAccountPref = findPreference("account");
        mAccountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                showDialog(ACCOUNT_LOGOUT_CONFIRM);
                return true;
            }
        });

        // Auto upload turn on / off
        final String autoUploadKey = getString(R.string.settings_auto_upload_key);
        Preference autoImport = findPreference(autoUploadKey);
        autoImport.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                // Only a Boolean value starts or stops the service, but returning true lets the
                // preference store any new value.
                if (newValue instanceof Boolean) {
                    WichiCamApp app = (WichiCamApp) getApplication();
                    boolean value = (Boolean) newValue;
                    if (value) {
                        app.startMediaObserverService();
                    } else {
                        app.stopMediaObserverService();
                    }
                }
                return true;
            }
        });

        // Target carousel chooser
        mCurCarouselPref = findPreference("carousel_chooser");
        mCurCarouselPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Besides showing progress, this dialog acts as a cancel flag: the callback checks
                // isShowing before acting.
                final ProgressDialog progress= new ProgressDialog(Settings.this);
                progress.setMessage(getString(R.string.upload_options_get_carousels));
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing here makes isShowing false, so a late callback posts nothing
                        // after the user cancels.
                        progress.dismiss();
                        Oz.getInstance().cancelCatalogsRequest();
                    }
                });
                progress.setIndeterminate(true);
                progress.show();

                Oz.getInstance().getAutoImportCatalogAsync(new Oz.CatalogCallback() {
                    @Override
                    public void onCatalog(final Catalog catalog) {
                        // A non-null catalog while the dialog is up opens the chooser. A null
                        // catalog while it is up shows the network error. If the user already
                        // cancelled, neither message is sent.
                        if (null != catalog && progress.isShowing()) {
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_CATALOG_CHOOSER, catalog));
                        } else if (progress.isShowing()) {
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_NETWORK_ERROR_DIALOG, catalog));
                        }
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                    }
                });
                return true;
            }
        });

        updateUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // shutdown lets an already queued task finish but refuses new ones.
        mExecutor.shutdown();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Any id other than ACCOUNT_LOGOUT_CONFIRM yields null.
        Dialog d = null;

        if (id == ACCOUNT_LOGOUT_CONFIRM) {
            AlertDialog.Builder logoutConf = new AlertDialog.Builder(this);
            logoutConf.setMessage(getString(R.string.settings_logout_confirm));
            logoutConf.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // The network logout runs off the UI thread. Clearing the auto-import catalog
                    // comes after logOut, and the finish message is sent only when both are done.
                    mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            Oz.getInstance().logOut(true);
                            Oz.getInstance().setAutoImportCatalog(null);
                            mHandler.sendEmptyMessage(MSG_LOGGED_OUT);
                        }
                    });

                }
            });
            // A null listener makes Cancel just close the dialog.
            logoutConf.setNegativeButton(R.string.cancel, null);
            d = logoutConf.create();
        }

        return d;
    }

    /**
     * Updates the auto import carousel
     * 
     * @param importCatalog
     */
    private void updateAutoImportCatalog(final Catalog importCatalog) {
        // The catalog name is formatted into the destination summary string.
        mCurCarouselPref.setSummary(getString(R.string.buttons_destination_summary, importCatalog.getName()));
    }

    private void updateUI() {
        Account acct = Oz.getInstance().getAccount();
        if (acct == null) {
            mAccountPref.setTitle(R.string.settings_summary_signed_out);
            mAccountPref.setSummary("** Sign in to your Revel account");
        } else {
            mAccountPref.setTitle(R.string.settings_summary_signed_in);
            mAccountPref.setSummary(acct.getEmail() + ", " + acct.getFriendlyStatus());
        }

        // The default label is shown at once and is replaced when the background lookup posts
        // MSG_GET_IMPORT_CATALOG.
        String defaultCarouselLabel = getString(R.string.default_carousel);
        mCurCarouselPref.setSummary(getString(R.string.buttons_destination_summary, defaultCarouselLabel));
        mExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    Catalog catalog = Oz.getInstance().getAutoImportCatalog();
                    Message msg = mHandler.obtainMessage(MSG_GET_IMPORT_CATALOG, catalog);
                    mHandler.sendMessage(msg);
                } catch (OzException e) {
                    // On failure nothing is posted, so the summary keeps the default label.
                    e.printStackTrace();
                }
            }
        });
    }
}
