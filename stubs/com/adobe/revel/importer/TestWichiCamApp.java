/*
 * Stand-in for the device the app starts on: Robolectric creates this WichiCamApp in place of the
 * manifest's one. Before WichiCamApp.onCreate runs, it starts the Oz and IMS stand-ins afresh,
 * registers the media store stand-in, mounts the storage card and sets server_preference, as a
 * tester would, to the server on this machine.
 */
package com.adobe.revel.importer;

import android.os.Environment;
import android.preference.PreferenceManager;

import com.adobe.revel.oz.Oz;
import com.adobe.revel.standin.Http;
import com.adobe.revel.standin.MediaStoreStandIn;

import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

public class TestWichiCamApp extends WichiCamApp {
    @Override
    public void onCreate() {
        try {
            Http.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Http.OZ.reset();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("server_preference", Oz.Server.LOCALHOST.name()).commit();
        super.onCreate();
    }
}
