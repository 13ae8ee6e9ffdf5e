/*
 * Base class for the app's Robolectric tests. Each test gets the real WichiCamApp with the upload
 * statuses reset. Helpers sign in through the IMS authorize redirect, write JPEG photos under DCIM
 * and register them with the media store, and hand startService intents to one PhotoUploadService
 * kept for the test. waitFor is the common sync point: it pumps the main looper while the app's
 * background threads work, and fails after a minute.
 */
package com.adobe.revel.importer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.adobe.revel.importer.provider.UploadStatus;
import com.adobe.revel.importer.service.PhotoUploadService;
import com.adobe.revel.oz.Access;
import com.adobe.revel.oz.Oz;
import com.adobe.revel.standin.AppTestRunner;
import com.adobe.revel.standin.Http;
import com.adobe.revel.standin.ImsStandIn;
import com.adobe.revel.standin.MediaStoreStandIn;
import com.adobe.revel.standin.OzStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as Robolectric starts it, against the stand-ins, with helpers that do what a user or
 * Android would.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
    protected WichiCamApp app;
    /** The auto-import carousel of the account signed in by signInForUploads. */
    protected String mCatalog;
    private ServiceController<PhotoUploadService> mUploads;
    private int mStartId;

    @Before
    public void startDevice() {
        app = (WichiCamApp) RuntimeEnvironment.getApplication();
        UploadStatus.delete(null, null);
    }

    /** Runs the main looper until the condition holds, for up to 60 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The main looper is idled before each check, so work posted from background threads runs.
        // The 20 ms sleep gives those threads time. An interrupt ends the loop early, which fails
        // the test.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end;) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The bitmap that the image view shows; null while it shows none. */
    protected static Bitmap shown(View image) {
        Drawable drawable = ((ImageView) image).getDrawable();
        // A drawable that is not a BitmapDrawable, such as a placeholder, counts as nothing shown.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** The bitmap's middle is the colour, give or take JPEG's rounding. */
    protected static void assertColour(int colour, Bitmap bitmap) {
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Each channel must be within 15 of the expected value; for example, a pixel read back as
        // red 250, green 3, blue 0 passes for Color.RED. The pixel in hex is the failure message.
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(colour)) < 16
                && Math.abs(Color.green(pixel) - Color.green(colour)) < 16 && Math.abs(Color.blue(pixel) - Color.blue(colour)) < 16);
    }

    /** What a browser on the IMS authorize page gets redirected to, signed in as that account. */
    protected static String authorize(String url, String email) throws Exception {
        // Chooses the account the IMS server signs in as, then reads the redirect without
        // following it, so the Location header with the code is returned.
        Http.IMS.signInAs = Http.OZ.account(email).id;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        return connection.getHeaderField("Location");
    }

    protected static void signIn(String email) throws Exception {
        String redirect = authorize("http://localhost:" + ImsStandIn.PORT + "/ims/authorize?redirect_uri=x", email);
        // The text after the first "code=" (5 characters), for example abc from x?code=abc, goes
        // to Access.fromAuthorization, and the result starts the session.
        Oz.getInstance().setOzAccess(Access.fromAuthorization(redirect.substring(redirect.indexOf("code=") + 5)));
    }

    /** Signs in the valid account, whose auto-import carousel uploads go to. */
    protected void signInForUploads() throws Exception {
        signIn(OzStandIn.VALID);
        // This fetches the catalog list, so it needs the Oz server, and it leaves the list cached
        // for the rest of the test.
        mCatalog = Oz.getInstance().getAutoImportCatalog().getId();
    }

    /** The photo's upload status in that carousel. */
    protected int status(Uri photo) {
        return UploadStatus.getUploadStatus(OzStandIn.VALID, ContentUris.parseId(photo), mCatalog);
    }

    /** A photo taken now in DCIM/folder. */
    protected Uri addPhoto(String folder, String name, int color) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folder + "/" + name);
        file.getParentFile().mkdirs();
        // A 640×480 image of a single colour, so assertColour can find that colour in any scaled
        // copy.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The short pause means two photos added in a row are taken at different milliseconds.
        Thread.sleep(2);
        return MediaStoreStandIn.addPhoto(app.getContentResolver(), file);
    }

    protected Uri addPhoto(String folder, String name) throws Exception {
        return addPhoto(folder, name, Color.BLUE);
    }

    /** The next intent the app sent with startService; bindService leaves ones without an action. */
    protected Intent nextStartedService() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && intent.getAction() == null);
        return intent;
    }

    /** Delivers the intent to the upload service, as Android does for startService. */
    protected PhotoUploadService startUploads(Intent intent) {
        // The service is created once per test, from the first intent; later intents reuse it
        // through startCommand.
        if (mUploads == null) {
            mUploads = Robolectric.buildService(PhotoUploadService.class, intent).create();
            // Its upload thread first checks the network; once it waits, only the queued work wakes it.
            Thread uploadThread = ReflectionHelpers.getField(mUploads.get(), "mUploadThread");
            waitFor("the idle upload thread", () -> uploadThread.getState() == Thread.State.WAITING);
            // Registers this service's binder, so a bindService call from an activity reaches this
            // same instance.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, PhotoUploadService.class), mUploads.get().onBind(intent));
        }
        // Each delivery gets the next start id, 1, 2, 3 and so on, as Android numbers startService
        // calls.
        return mUploads.withIntent(intent).startCommand(0, ++mStartId).get();
    }
}
