/*
 * Turns each broadcast it receives into an ACTION_SEND request to PhotoUploadService. The request
 * carries the broadcast's data URI and marks the upload service type as Carousel.
 */
package com.adobe.revel.importer.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adobe.revel.importer.service.PhotoUploadService;
import com.adobe.revel.importer.service.UploadService;

class NewPhotoReceiver extends BroadcastReceiver {
    private static final String TAG = "NewPhotoReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // The explicit service class means the intent is delivered to that service and not
        // resolved by its action.
        final Intent sendIntent = new Intent(Intent.ACTION_SEND, intent.getData(), context,
                PhotoUploadService.class);
        sendIntent.putExtra(UploadIntent.EXTRA_UPLOAD_SERVICE, UploadService.UploadServiceType.Carousel);
        context.startService(sendIntent);
    }
}
