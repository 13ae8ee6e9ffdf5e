/*
 * Inflates a small layout into this RelativeLayout and shows progress by setting one image's width
 * in proportion to a value over a maximum. The constructor inflates the layout and then calls
 * setup, which finds the image and creates the one LayoutParams object that every setProgress call
 * reuses.
 */
package com.adobe.revel.importer.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.adobe.revel.importer.R;

public class CarouselProgressView extends RelativeLayout {
    // minimum width of the progress image
    private static final long MIN_WIDTH = 18;
    private long max = 100;
    private ImageView mImageView;
    private RelativeLayout.LayoutParams mParams;

    long getMax() {
        return max;
    }

    public void setMax(long max) {
        this.max = max;
    }

    public CarouselProgressView(Context context, AttributeSet set) {
        super(context, set);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.carousel_progress_stub, this);

        setup();
    }

    void setup() {
        mImageView = (ImageView) findViewById(R.id.progress_stub_image);
        mParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        setProgress(0);
    }

    public void setProgress(int value) {
        float percent = (float) value / getMax();
        // The width is the view width times value/max, with a floor of 18 px. For example, a 300
        // px view with max 100 and value 50 gives 150 px. Value 0 gives 18 px, and so does any
        // call made before the view is laid out, because getWidth() is still 0 then.
        mParams.width = (int) Math.max((long) (getWidth() * percent), MIN_WIDTH);
        mImageView.setLayoutParams(mParams);
        mImageView.invalidate();
    }
}
