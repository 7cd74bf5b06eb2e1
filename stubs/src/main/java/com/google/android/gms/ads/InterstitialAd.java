// Stand-in for Google Mobile Ads (not served): an interstitial that never loads, so nothing is
// ever shown.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * Always false, whereas a real ad loads.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
