/*
 * Shows an app-open full-screen ad each time the process comes to the foreground. It listens for
 * the process lifecycle's ON_START and for the application's activity callbacks, which keep track
 * of the current activity. It holds at most one loaded ad together with the time it was loaded.
 * showAdIfAvailable shows a fresh ad over the current activity, or starts a load when none is
 * ready. After the ad is dismissed or fails to show, the ad is dropped and a new load begins.
 */
package com.app.studio.voicerecord.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.app.studio.voicerecord.R;
import com.app.studio.voicerecord.application.MyApp;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class AppOpenManager implements androidx.lifecycle.LifecycleObserver,
        Application.ActivityLifecycleCallbacks {
    private final MyApp myApp;
    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    /**
     * Last activity started or resumed. It is cleared when any activity is destroyed, even one
     * that is not current.
     */
    private Activity currentActivity;
    /**
     * Set once the ad is on screen and cleared on dismissal; while set, showAdIfAvailable will not
     * show another ad.
     */
    private boolean isShowingAd = false;
    Context context;
    private long loadTime = 0;

    public AppOpenManager(MyApp myApp) {
        this.myApp = myApp;
        this.context = myApp;
        this.myApp.registerActivityLifecycleCallbacks(this);
        // ProcessLifecycleOwner sends ON_START when the process's first activity starts, and that
        // event drives onStart.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    private AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    public void loadAd() {
        // While a non-expired ad is held, no new ad is requested.
        if (isAdAvailable()) {
            return;
        }
        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        super.onAdLoaded(ad);
                        appOpenAd = ad;
                        // Load time in epoch milliseconds, used as the base for the four-hour
                        // expiry check.
                        loadTime = (new Date()).getTime();
                    }
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                    }
                };
        AdRequest request = buildAdRequest();
        // The ad unit id comes from the open_app string resource.
        AppOpenAd.load(
                myApp, context.getString(R.string.open_app), request,
                loadCallback);
    }

    public boolean isAdAvailable() {
        // A loaded app-open ad expires after four hours.
        return appOpenAd != null && (new Date()).getTime() - loadTime < 4 * 3600000L;
    }

    public void showAdIfAvailable() {
        try {
            // The flag is checked on every show, so a purchase takes effect at the next foreground
            // without a restart. Any exception thrown while reading it is printed, and the show
            // goes ahead.
            if (AdsPreferences.isAdsRemoved(this.myApp)) {
                return;
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();

        }

        // If an ad is already on screen, the else branch calls loadAd, which returns at once
        // because the held ad is still valid. If no fresh ad is held, a load starts and the ad is
        // shown on a later foreground.
        if (!isShowingAd && isAdAvailable()) {
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // The reference must be dropped before loading, because loadAd returns
                            // early while an ad is still held.
                            appOpenAd = null;
                            isShowingAd = false;
                            AppOpenManager.this.loadAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            appOpenAd = null;
                            AppOpenManager.this.loadAd();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            isShowingAd = true;
                        }
                    };
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            // The ad is shown over the activity last recorded by the activity lifecycle callbacks.
            appOpenAd.show(currentActivity);

        } else {
            loadAd();
        }

    }

    @OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_START)
    public void onStart() {
        showAdIfAvailable();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Both started and resumed update the current activity, so returning to an activity that
        // was already started still refreshes it.
        currentActivity = activity;

    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        currentActivity = null;

    }
}
