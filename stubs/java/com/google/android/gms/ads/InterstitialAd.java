/*
 * Stand-in for the ad SDK's interstitial: an ad service is not rebuilt here. It never has an ad:
 * loadAd reports the failure to the listener later on the main thread, as an unreachable ad network
 * does.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Unlike the real SDK, which requests an ad over the network, this always fails. The listener
     * is read when the posted task runs, so one set after loadAd still hears the failure.
     */
    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                }
            }
        });
    }

    /**
     * Always false here, whereas the real SDK returns true once an ad has loaded.
     */
    public boolean isLoaded() {
        return false;
    }

    /**
     * Does nothing here; the real show() displays the loaded ad full screen.
     */
    public void show() {
    }
}
