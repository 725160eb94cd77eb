// Stand-in for Google Mobile Ads' LoadAdError. No ad server is reachable in this build, so every
// load fails: postFailure reports it on the main thread after the load call has returned and logs
// it under the tag "Ads", as the real SDK logs a failed load.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.function.Consumer;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    /** Used by the stand-in loaders: reports the failed load of an ad unit to its callback. */
    public static void postFailure(final String adUnitId, final Consumer<LoadAdError> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i("Ads", "Ad failed to load for " + adUnitId + " : "
                        + AdRequest.ERROR_CODE_NETWORK_ERROR);
                callback.accept(new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR,
                        "Network error: no ad server in this build", "com.google.android.gms.ads"));
            }
        });
    }
}
