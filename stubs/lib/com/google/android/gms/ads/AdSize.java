/*
 * Stand-in for Google Mobile Ads, which no package registry serves: a banner as wide as its
 * container and 50 dp high.
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(50);

    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
