/*
 * Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves. It is not an
 * ad service: it only has the members that the app calls, with the real library's signatures.
 */
package com.google.android.gms.ads;

/** Receives the ad's events; every method does nothing unless overridden. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
