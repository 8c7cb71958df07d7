/*
 * Stand-in for Google Mobile Ads, which no package registry serves; ad services are not rebuilt.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
