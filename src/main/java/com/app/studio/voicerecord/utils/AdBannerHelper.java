/*
 * Builds anchored adaptive banner ads sized to the screen width and adds them to a layout
 * container. loadBannerAd adds a hidden AdView and requests an ad. The view is shown only when
 * loading succeeds, and the outcome is reported through LoadListener. Nothing is added when ads
 * have been removed.
 */
package com.app.studio.voicerecord.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public abstract class AdBannerHelper {

    public static AdSize getAdSize(Activity adsActivity) {
        Display display = adsActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts physical pixels to density-independent pixels and truncates the result: 1080 px
        // at density 2.75 is 392.7, which is cast to 392 dp.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(adsActivity, adWidth);
    }

    public interface LoadListener {
        void onResult(boolean isLoadSuccess);
    }
    public static void loadBannerAd(Activity activity, LinearLayout adContainer, String adUnitID, LoadListener listener) {
        // Returns without calling the listener, so callers get no result when ads are removed.
        if (AdsPreferences.isAdsRemoved(activity)) {
            return;
        }

        AdView adBanner = new AdView(activity);
        adBanner.setAdUnitId(adUnitID);
        adContainer.addView(adBanner);

        AdRequest request = new AdRequest.Builder().build();
        AdSize adSize = getAdSize(activity);
        adBanner.setAdSize(adSize);

        // Kept gone until an ad loads, so an empty banner takes no layout space; after a failure
        // it stays gone.
        adBanner.setVisibility(View.GONE);
        adBanner.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                adBanner.setVisibility(View.GONE);
                // listener must be non-null, because both load callbacks call it directly.
                listener.onResult(false);
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdLoaded() {

                adBanner.setVisibility(View.VISIBLE);
                listener.onResult(true);
                super.onAdLoaded();
            }
        });

        adBanner.loadAd(request);
    }
}
