/*
 * A ViewFlipper fed from a list of BannerItem image resources. setSource rebuilds the children as
 * one center-cropped ImageView per item, in list order, and startScroll sets the interval and
 * starts the flipper's automatic turning.
 */
package net.mirelio.yamunashtak;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.util.List;

/**
 * Shows one slide at a time, in list order, and once started turns to the next every few
 * seconds, back to the first after the last.
 */
public class SimpleImageBanner extends ViewFlipper {
    /**
     * The interval is in milliseconds, so each slide stays for 3 seconds.
     */
    private static final int SCROLL_INTERVAL = 3000;

    public SimpleImageBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleImageBanner setSource(List<BannerItem> items) {
        // Clearing first means a second setSource replaces the slides instead of adding to them.
        removeAllViews();
        for (BannerItem item : items) {
            ImageView slide = new ImageView(getContext());
            slide.setScaleType(ImageView.ScaleType.CENTER_CROP);
            slide.setImageResource(item.getImage());
            addView(slide);
        }
        // Returning this lets calls chain, as in setSource(items).startScroll().
        return this;
    }

    public void startScroll() {
        setFlipInterval(SCROLL_INTERVAL);
        startFlipping();
    }
}
