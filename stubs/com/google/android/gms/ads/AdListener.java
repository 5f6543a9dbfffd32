// Stand-in for Google Play Services ads' AdListener (not served here): callbacks with empty defaults.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
