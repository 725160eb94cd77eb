// Stand-in for Google Mobile Ads' AdRequest: no ad server is reachable in this build.
package com.google.android.gms.ads;

public class AdRequest {

    /** Error code of a load that could not reach the ad server. */
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
