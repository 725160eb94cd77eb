// Stand-in for Google Mobile Ads' AdListener (banner events). Here only onAdFailedToLoad is ever
// called.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLoaded() {
    }
}
