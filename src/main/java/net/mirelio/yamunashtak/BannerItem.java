/*
 * Holds one drawable resource id for an image in the scrolling banner.
 */
package net.mirelio.yamunashtak;

public class BannerItem {
    private int image;

    public BannerItem(int image) {
        this.image = image;
    }

    public int getImage() {
        return image;
    }
}
