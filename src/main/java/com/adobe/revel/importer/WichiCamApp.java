/*
 * Application singleton that configures the Oz client at process start. It sets the app version,
 * the server and wire tracing from shared preferences, the thumbnail sizes, the selected album and
 * the first-launch flag. It also listens for Oz login changes. On logout it turns off auto-upload,
 * stops the media observer service and resets the album. Its auto-upload accessors and service
 * start and stop methods are shared with screens such as Settings.
 */
package com.adobe.revel.importer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.adobe.revel.importer.image.ImageUtils;
import com.adobe.revel.importer.service.MediaObserverService;
import com.adobe.revel.oz.HttpRequestManager;
import com.adobe.revel.oz.Oz;
import com.adobe.revel.oz.OzException;

public class WichiCamApp extends Application implements Oz.LogInListener {

    private static final String TAG = "WichiCamApp";
    /**
     * Assigned at the start of onCreate; getInstance returns null before that.
     */
    private static WichiCamApp sInstance;
    private boolean       mFirstLaunch;
    private String mAppVersion;
    /**
     * Preference key that is stored as false after the first run.
     */
    private static final String FIRST_LAUNCH_KEY = "com.adobe.revel.launch.1";

    /**
     * @return The instance of the application
     */
    public static WichiCamApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        final Oz oz = Oz.getInstance();
        oz.addLoginListener(this);

        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The version falls back to an empty string when it cannot be read.
            mAppVersion = pi != null ? pi.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error getting application version");
            mAppVersion = "";
        }
        // The version is written to HttpRequestManager's static field.
        HttpRequestManager.mAppVersion = mAppVersion;

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (null != mPrefs) {
            String name = mPrefs.getString("server_preference", null);
            if (null != name) {
                // Enum valueOf throws IllegalArgumentException if the stored name matches no
                // Oz.Server constant.
                oz.setOzServer(Oz.Server.valueOf(name));
            }
            boolean wireTrace = mPrefs.getBoolean("wire_trace_preference", false);
            HttpRequestManager.getInstance().setWireTracing(wireTrace);
        }

        // Runs only when a session already exists at startup: the observer starts and the catalog
        // cache is refreshed on a low-priority thread.
        if (oz.isLoggedIn()) {
            startMediaObserverService();

            // Update catalog information in background
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        oz.getCachedCatalogs();
                    } catch (OzException e) {
                        e.printStackTrace();
                    }
                }
            }, "GetCatalogsThread");
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }

        // Set sizes of thumbnails in ImageUtils
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        float gridThumbSize = getResources().getDimension(R.dimen.photoGridImageSize);
        // Passes the screen size in pixels and the grid dimension rounded to an int, for example
        // 120.6 becomes 121.
        ImageUtils.setThumbSizes(display.getWidth(), display.getHeight(), Math.round(gridThumbSize));

        mSelectedAlbum = FolderChooser.FolderChooserResponse.getDefaultFolder(this);
        
        // A missing key counts as a first launch. The stored value is set to false, but the field
        // stays true for the rest of this process.
        mFirstLaunch = mPrefs.getBoolean(FIRST_LAUNCH_KEY, true);
        if (mFirstLaunch) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(FIRST_LAUNCH_KEY, false);
            editor.commit();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        stopMediaObserverService();
        Oz.getInstance().removeLoginListener(this);
    }

    public boolean isFirstLaunch() {
        return mFirstLaunch;
    }

    public void setSelectedAlbum(FolderChooser.FolderChooserResponse selectedAlbum) {
        // Null is rejected, so callers reset the album with getDefaultFolder instead, as onLogOut
        // does.
        if (selectedAlbum == null) {
            throw new IllegalArgumentException(
                    "The selected album cannot be null, see FolderChooserResponse.getDefaultFolder()");
        }
        mSelectedAlbum = selectedAlbum;
    }

    public FolderChooser.FolderChooserResponse getSelectedAlbum() {
        return mSelectedAlbum;
    }

    private FolderChooser.FolderChooserResponse mSelectedAlbum;
    private SharedPreferences mPrefs;

    /*
     * Auto Upload preference access
     */
    public boolean getAutoUpload() {
        String key = getString(R.string.settings_auto_upload_key);
        // Returns false when the key has never been written.
        return mPrefs.getBoolean(key, false);
    }

    public void setAutoUpload(boolean set) {
        SharedPreferences.Editor editor = mPrefs.edit();
        String key = getString(R.string.settings_auto_upload_key);
        editor.putBoolean(key, set);
        // commit writes the preference synchronously before returning.
        editor.commit();
    }

    /*
     * Media observer service start stop
     */
    public void startMediaObserverService() {
        Intent mediaWatcher = new Intent();
        mediaWatcher.setClass(this, MediaObserverService.class);
        mediaWatcher.setAction(Intent.ACTION_RUN);
        startService(mediaWatcher);
    }

    public void stopMediaObserverService() {
        Intent mediaWatcher = new Intent();
        mediaWatcher.setClass(this, MediaObserverService.class);
        // Stopping needs only the component class and no action.
        stopService(mediaWatcher);
    }
    
    @Override
    public void onLoginChanged(boolean loggedIn){
        // A true login value is ignored; only logout triggers cleanup.
        if (!loggedIn) {
            onLogOut();
        }
    }
    
    /**
     * Clears the preference, then stops the service and restores the default album, so auto-upload
     * stays off on the next start.
     */
    private void onLogOut(){
        this.setAutoUpload(false);
        this.stopMediaObserverService();
        this.setSelectedAlbum(FolderChooser.FolderChooserResponse.getDefaultFolder(this));
    }
}
