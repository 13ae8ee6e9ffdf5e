/*
 * The start command (see the README): Robolectric, the app's host here, starts the app as Android
 * does, with the stand-ins running (TestWichiCamApp), then the manifest's launcher activity, and
 * prints what the screen it reaches shows. With -Dsession=<account> that account is signed in
 * first, as a stored session would be, and the device holds two photos.
 */
package com.adobe.revel.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.adobe.revel.importer.service.PhotoUploadService;
import com.adobe.revel.oz.Access;
import com.adobe.revel.oz.Oz;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        String session = System.getProperty("session");
        if (session != null && !session.isEmpty()) {
            Http.IMS.signInAs = Http.OZ.account(session).id;
            HttpURLConnection authorize = (HttpURLConnection) new URL("http://localhost:" + ImsStandIn.PORT
                    + "/ims/authorize?redirect_uri=x").openConnection();
            authorize.setInstanceFollowRedirects(false);
            String redirect = authorize.getHeaderField("Location");
            Oz.getInstance().setOzAccess(Access.fromAuthorization(redirect.substring(redirect.indexOf("code=") + 5)));
            for (int color : new int[] { Color.RED, Color.BLUE }) {
                File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                        "Camera/IMG_" + color + ".jpg");
                photo.getParentFile().mkdirs();
                Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(color);
                try (FileOutputStream out = new FileOutputStream(photo)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                MediaStoreStandIn.addPhoto(app.getContentResolver(), photo);
            }
        }
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PhotoUploadService.class),
                Robolectric.buildService(PhotoUploadService.class).create().get().onBind(null));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null && screen.isFinishing()) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof AdapterView) {
            System.out.println("  [" + ((AdapterView<?>) view).getCount() + " photos]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
