/*
 * Maps the settings, about and help menu item ids to their screens or to a browser launch. It
 * returns whether the item was one of these, so the caller can fall back to its own handling.
 */
package com.adobe.revel.importer.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import com.adobe.revel.importer.About;
import com.adobe.revel.importer.R;
import com.adobe.revel.importer.Settings;

public class MoreHandler {
    public static boolean handleMoreMenuItem(final Activity activity, final MenuItem item) {
        final int itemId = item.getItemId();
        boolean retVal = true;
        switch (itemId) {
        case R.id.menuSettings:
            final Intent settingsIntent = new Intent();
            settingsIntent.setClass(activity, Settings.class);
            activity.startActivity(settingsIntent);
            break;
        case R.id.menuAbout:
            final Intent aboutIntent = new Intent();
            aboutIntent.setClass(activity, About.class);
            activity.startActivity(aboutIntent);
            break;
        case R.id.menuHelp:
            // The help address is read from a string resource. ACTION_VIEW lets the system choose
            // an app to open it.
            final Uri helpUrl = Uri.parse(activity.getString(R.string.go_carousel_support));
            final Intent launchBrowser = new Intent(Intent.ACTION_VIEW, helpUrl);
            activity.startActivity(launchBrowser);
            break;
        default:
            // False tells the caller that this item was not handled here.
            retVal = false;
            break;
        }
        return retVal;
    }
}
