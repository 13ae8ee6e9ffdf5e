/*
 * Finds the text size, style and color the platform uses for notification titles and summaries.
 * The constructor sets fallback values and then calls extractColors. That method builds a
 * notification with two placeholder texts, inflates its content view and searches the view tree
 * for the TextViews showing those texts. Each match replaces its fallback, and callers read the
 * results through the two getters.
 */
package com.adobe.revel.importer.util;

import android.app.Notification;
import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

//This class takes an application context and uses it
//to get the color and size values for the notification bar
public class NotificationTextInfo {

    private final Context mCtx;

    /**
     * These are not final because extractColors replaces them when a match is found.
     */
    private ItemInfo mTitleInfo;
    private ItemInfo mSummaryInfo;

    public ItemInfo getTitleInfo() {
        return mTitleInfo;
    }

    public ItemInfo getSummaryInfo() {
        return mSummaryInfo;
    }

    public NotificationTextInfo(final Context ctx) {
        mCtx = ctx;
        // The fallbacks are an 11 sp bold black title and a 10 sp normal dark gray summary. They
        // are kept if no matching TextView is found.
        mTitleInfo = new ItemInfo(11, Typeface.BOLD, ctx.getResources().getColor(android.R.color.black));
        mSummaryInfo = new ItemInfo(10, Typeface.NORMAL, ctx.getResources().getColor(android.R.color.darker_gray));
        extractColors();
    }

    public class ItemInfo {

        public final float size;
        public final int style;
        public final int color;

        public ItemInfo(float inSize, int inStyle, int inColor) {
            this.size = inSize;
            this.style = inStyle;
            this.color = inColor;
        }
    }

    /**
     * A depth-first search in child order that returns the first TextView whose text equals
     * itemText, or null if none does.
     */
    private ItemInfo recurseGroup(final ViewGroup gp, final String itemText) {
        final int count = gp.getChildCount();
        ItemInfo retVal = null;
        for (int i = 0; i < count; ++i) {
            if (gp.getChildAt(i) instanceof TextView) {
                final TextView text = (TextView) gp.getChildAt(i);
                final String szText = text.getText().toString();
                if (itemText.equals(szText)) {
                    int color;
                    float size;
                    int style;

                    color = text.getTextColors().getDefaultColor();
                    size = text.getTextSize();
                    final Typeface tf = text.getTypeface();
                    // A null typeface is recorded as style 0, which is normal.
                    style = (tf != null) ? tf.getStyle() : 0;
                    final DisplayMetrics metrics = new DisplayMetrics();
                    final WindowManager systemWM = (WindowManager) mCtx
                            .getSystemService(Context.WINDOW_SERVICE);
                    systemWM.getDefaultDisplay().getMetrics(metrics);
                    // getTextSize returns pixels, so dividing by scaledDensity converts it to sp,
                    // the same unit as the fallbacks. For example, 24 px at a scaledDensity of 1.5
                    // gives 16 sp.
                    size = size / metrics.scaledDensity;
                    retVal = new ItemInfo(size, style, color);
                    break;
                }
            } else if (gp.getChildAt(i) instanceof ViewGroup) {
                final ViewGroup recurseGp = (ViewGroup) gp.getChildAt(i);
                final ItemInfo val = recurseGroup(recurseGp, itemText);
                if (val != null) {
                    retVal = val;
                    break;
                }
            }
        }
        return retVal;
    }

    private void extractColors() {
        final Notification ntf = new Notification();
        // The two placeholder texts are distinct, so each TextView can be identified by its
        // content.
        ntf.setLatestEventInfo(mCtx, "AA", "BB", null);
        final LinearLayout group = new LinearLayout(mCtx);
        final ViewGroup event = (ViewGroup) ntf.contentView.apply(mCtx, group);
        ItemInfo info;
        info = recurseGroup(event, "AA");
        if (info != null) {
            mTitleInfo = info;
        }
        info = recurseGroup(event, "BB");
        if (info != null) {
            mSummaryInfo = info;
        }
        group.removeAllViews();
    }
}
