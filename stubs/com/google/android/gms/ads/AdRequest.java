// Stand-in for Google Play Services ads' AdRequest (not served here): an empty request; no ad is fetched.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
