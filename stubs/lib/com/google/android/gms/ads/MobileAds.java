/*
 * Stand-in for Google Mobile Ads, which no package registry serves; ad services are not rebuilt.
 * Calls no server.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
