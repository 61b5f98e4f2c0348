/*
 * Stand-in for Google Mobile Ads (play-services-ads), which no registry here serves. It is not an
 * ad service: it only has the members that the app calls, with the real library's signatures.
 */
package com.google.android.gms.ads;

/** An ad request; the stand-in has no targeting to carry. */
public final class AdRequest {
    /** The error code for a request that the ad server answered with no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
