/*
 * Stand-in for Google Mobile Ads, which no package registry serves; ad services are not rebuilt.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
