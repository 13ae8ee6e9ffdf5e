/*
 * Checks automatic upload end to end. With auto-upload on, a photo added while a
 * MediaObserverService runs must be sent no sooner than 30 s later, as an ACTION_SEND startService
 * intent that names the photo and the auto-import catalog. The upload service must then mark that
 * photo uploaded. A photo left pending by an observer destroyed earlier must not be the one sent.
 */
package com.adobe.revel.importer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.adobe.revel.importer.provider.UploadStatus;
import com.adobe.revel.importer.service.MediaObserverService;
import com.adobe.revel.oz.Oz;
import com.adobe.revel.standin.OzStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class AutoUploadTest extends AppTest {

    @Test
    public void withAutoUploadOnANewPhotoGoesToTheAutoImportCarouselAfterThirtySeconds() throws Exception {
        signIn(OzStandIn.VALID);
        app.setAutoUpload(true);
        String catalog = Oz.getInstance().getAutoImportCatalog().getId();
        // A destroyed observer sends none of the photos that it still waited on.
        ServiceController<MediaObserverService> ended = Robolectric.buildService(MediaObserverService.class).create().startCommand(0, 1);
        addPhoto("Camera", "IMG_8.jpg");
        shadowOf(Looper.getMainLooper()).idle();
        ended.destroy();
        Robolectric.buildService(MediaObserverService.class).create().startCommand(0, 1);
        // Noted just before IMG_9 is added, so the elapsed time measured below can only understate
        // the delay.
        long added = System.currentTimeMillis();
        Uri photo = addPhoto("Camera", "IMG_9.jpg");

        waitFor("the upload request", () -> {
            Intent next = shadowOf(app).peekNextStartedService();
            return next != null && Intent.ACTION_SEND.equals(next.getAction());
        });
        // The first ACTION_SEND must carry IMG_9; if the destroyed observer had sent IMG_8, that
        // intent would come first and fail the check.
        Intent send = shadowOf(app).getNextStartedService();
        assertEquals(true, System.currentTimeMillis() - added >= 30000);
        assertEquals(photo, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(catalog, send.getStringExtra("albumId"));

        startUploads(send);
        waitFor("the upload", () -> UploadStatus.getUploadStatus(OzStandIn.VALID, ContentUris.parseId(photo), catalog)
                == UploadStatus.Status.UPLOADED);
    }
}
