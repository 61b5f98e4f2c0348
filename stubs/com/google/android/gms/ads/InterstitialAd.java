/*
 * Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves. It is not an
 * ad service: there is no ad server, so every request ends with no fill and no ad ever loads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** A full-screen ad that never loads: each loadAd reports ERROR_CODE_NO_FILL on the main thread. */
public final class InterstitialAd {
    private AdListener adListener = new AdListener() {
    };
    private boolean loading;

    public InterstitialAd(Context context) {
    }

    /** Kept for the real API; with no ad server, the ad unit changes nothing. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        loading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean isLoading() {
        return loading;
    }

    /** Shows nothing: an ad that never loaded has nothing to show. */
    public void show() {
    }
}
