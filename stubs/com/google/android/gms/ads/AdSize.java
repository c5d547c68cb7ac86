// Stand-in for the Google Mobile Ads banner size.
package com.google.android.gms.ads;

public class AdSize {

    /**
     * Full-width banner, 50 dp high (-1 means the width of the container).
     */
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    public final int width;
    public final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
