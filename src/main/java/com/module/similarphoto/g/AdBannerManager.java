package com.module.similarphoto.g;

import android.content.Context;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Owns one banner AdView and places it into the container only after an ad has loaded.
 */
public class AdBannerManager {
    private Context context;
    private RelativeLayout container;
    private AdView adView;
    private RelativeLayout.LayoutParams layoutParams;

    public AdBannerManager(Context context, RelativeLayout container) {
        this.context = context;
        this.container = container;
        if (adView == null) createAd();
        // Loading starts as soon as the manager is constructed.
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Create AdView Object
     */
    private void createAd() {
        adView = new AdView(context);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        adView.setAdSize(AdSize.SMART_BANNER);
        layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Replaces whatever the container held. After destroyAd the container is null, so
                // a late load is ignored.
                if (container != null) {
                    container.removeAllViews();
                    container.addView(adView, layoutParams);
                }
            }

            // A failed load leaves the container as it was.
            @Override
            public void onAdFailedToLoad(int i) {
            }
        });
    }

    /**
     * Resume AdView
     * if adView is not null
     */
    public void resumeAd() {
        if (adView != null)
            adView.resume();
    }

    /**
     * Pause AdView
     * if adView is not null
     */
    public void pauseAd() {
        if (adView != null)
            adView.pause();
    }

    /**
     * If adView and container is pointing
     * a valid view, call these functions
     * to release resource and allow the
     * view to be re-allocated memory space
     * or garbage collected
     */
    public void destroyAd() {
        // Views are removed before destroy so that the AdView is detached first. Both references
        // are then nulled, so later resume, pause and reload calls do nothing.
        if (container != null) {
            container.removeAllViews();
            container = null;
        }

        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    /**
     * Load AD
     */
    public void reloadAd() {
        if (adView != null) adView.loadAd(new AdRequest.Builder().build());
    }
}
