package com.adobe.revel.importer.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

/*
 * Miscellaneous Utilities, for lack of better name.
 */

public class MiscUtils {
    private static final String TAG = "MiscUtils";
    
    /**
     * Determines whether an activity is being run on a device that qualifies as a tablet (based on display width)
     * 
     * @param ctx An activity Context to get the WindowManager of
     * @return boolean Returns true if a tablet; false if the device is a phone (or smaller like a watch)
     */
    public static final boolean isTablet(final Context ctx) {
        boolean isTablet = false;

        // Android 3.0–3.2 (API 11–13) ran only on tablets, so those versions count as tablet
        // without measuring. Below API 11 the result is always false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
            isTablet = true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            final WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            final Display curDisplay = wm.getDefaultDisplay();

            final float displayWidth = curDisplay.getWidth();
            final DisplayMetrics disMet = new DisplayMetrics();
            curDisplay.getMetrics(disMet);
            // Pixels divided by density gives dp. For example, 1280 px at density 2.0 is 640 dp,
            // above 600, so it counts as tablet. The width follows the current orientation.
            final float displayWidthDp = displayWidth / disMet.density;
            if (displayWidthDp > 600) {
                isTablet = true;
            }
            Log.d(TAG, "display width=" + displayWidth);
            Log.d(TAG, "display dpi=" + disMet.densityDpi);
            Log.d(TAG, "display width(dp)=" + displayWidthDp + "dp");
        }

        Log.d(TAG, "isTablet=" + (isTablet ? "true" : "false"));
        return isTablet;
    }
}
