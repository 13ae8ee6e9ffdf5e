/*
 * A Gallery that drops flings that are mostly vertical and gives every horizontal fling the same
 * speed. Only the direction of the gesture is used, not its strength.
 */
package com.adobe.revel.importer.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class MobileGallery extends Gallery {

    private float mFlingSpeed = 600; // adjust scroll speed here

    public MobileGallery(Context c) {
        super(c);
    }

    public MobileGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MobileGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (Math.abs(velocityY) > Math.abs(velocityX)) {
            // mostly vertical fling: consume it without scrolling
            return true;
        }
        // Only the sign of velocityX is kept. For example, -2500 with a speed of 600 becomes -600,
        // and a velocity of exactly 0 counts as positive.
        super.onFling(e1, e2, ((velocityX < 0) ? -1 : 1) * mFlingSpeed, velocityY);
        return true;
    }

    public void setFlingSpeed(float speed) {
        mFlingSpeed = speed;
    }
}
