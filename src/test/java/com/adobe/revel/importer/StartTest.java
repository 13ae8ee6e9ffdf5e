/*
 * Covers app startup: the defaults on a first launch, and a restart that finds a stored session.
 * restart builds a second WichiCamApp on the first one's base context, so the new app reads the
 * same stored preferences and session. It then runs onCreate as a new process would, and Launch
 * forwards a signed-in user straight to PhotoGrid.
 */
package com.adobe.revel.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.adobe.revel.importer.service.MediaObserverService;
import com.adobe.revel.oz.Oz;
import com.adobe.revel.standin.OzStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends AppTest {

    /** A new process of the app on the same device: a new WichiCamApp over the same storage. */
    static WichiCamApp restart(WichiCamApp app) {
        WichiCamApp restarted = new WichiCamApp();
        // attachBaseContext is protected in ContextWrapper, so it is reached through reflection.
        ReflectionHelpers.callInstanceMethod(restarted, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
        restarted.onCreate();
        return restarted;
    }

    @Test
    public void firstStartAppliesTheSettingsAndLaunchWaitsForSignIn() {
        // A first start uses the LOCALHOST server, sets the first-launch flag and selects the "All
        // items" album.
        assertEquals(Oz.Server.LOCALHOST, Oz.getInstance().getOzServer());
        assertTrue(app.isFirstLaunch());
        assertEquals("All items", app.getSelectedAlbum().folderName);

        Launch launch = Robolectric.buildActivity(Launch.class).setup().get();
        assertTrue(launch.findViewById(R.id.signInButton).isShown());
        assertTrue(launch.findViewById(R.id.learnMoreButton).isShown());
        // Launch starts nothing by itself on a first start; it waits for the user to press
        // sign-in.
        assertEquals(null, shadowOf(launch).getNextStartedActivity());
    }

    @Test
    public void aStoredSessionLastsOverARestartAndLaunchGoesToThePhotoGrid() throws Exception {
        signIn(OzStandIn.VALID);
        WichiCamApp restarted = restart(app);

        assertTrue(Oz.getInstance().isLoggedIn());
        assertEquals(OzStandIn.VALID, Oz.getInstance().getAccount().getEmail());
        // After the restart the stored state says this is no longer a first launch.
        assertEquals(false, restarted.isFirstLaunch());
        // Starting the app with a stored session also starts the media observer service.
        Intent observer = shadowOf(app).getNextStartedService();
        assertEquals(MediaObserverService.class.getName(), observer.getComponent().getClassName());

        Launch launch = Robolectric.buildActivity(Launch.class).setup().get();
        assertEquals(PhotoGrid.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        // Launch forwards to PhotoGrid and finishes itself, without showing its own buttons.
        assertTrue(launch.isFinishing());
    }
}
