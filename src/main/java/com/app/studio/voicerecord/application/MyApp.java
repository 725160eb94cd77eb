/*
 * Application class that starts attribution tracking at process start. Unless the ad-removal
 * purchase flag is set, it also starts the mobile ads SDK and creates the app-open ad manager. It
 * keeps a list of live activities, filled and emptied by BaseActivity's create and destroy hooks,
 * which can be asked whether an instance of a given class is present. On API 30 and above that
 * list is neither filled nor consulted. The ads initialization status is stored when the SDK
 * reports completion and is null until then.
 */
package com.app.studio.voicerecord.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.app.studio.voicerecord.utils.AdsPreferences;
import com.app.studio.voicerecord.utils.AppOpenManager;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import androidx.multidex.MultiDex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class MyApp extends Application
{
    private AppOpenManager appOpenManager;
    private InitializationStatus initializationStatus = null;
    /**
     * Holds activities between trackActivity and untrackActivity. add does not check for
     * duplicates, so one instance can appear more than once; this is why untrack removes every
     * occurrence.
     */
    private ArrayList<Activity> activities = new ArrayList<>();


    /**
     * Builds a listener that only logs conversion and attribution results, then initializes the
     * attribution SDK with it and starts tracking, in that order.
     */
    private void initAppsFlyer() {

        AppsFlyerConversionListener appsFlyerConversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet())
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d("LOG_TAG", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet())
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + attributionData.get(attrName));
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("LOG_TAG", "error onAttributionFailure : " + errorMessage);
            }
        };

        String devKey = "YOUR_APPSFLYER_DEV_KEY";
        AppsFlyerLib.getInstance().init(devKey, appsFlyerConversionListener, this);
        AppsFlyerLib.getInstance().startTracking(this);
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs right after the base context is attached and before onCreate, so classes in
        // secondary dex files can be loaded from then on.
        MultiDex.install(this);
    }

    public void trackActivity(Activity activity) {
        // From API 30 on nothing is ever added, so hasActivityOfSameClass then always returns
        // false.
        if (Build.VERSION.SDK_INT >= 30) {
            return;
        }
        this.activities.add(activity);
    }

    public boolean hasActivityOfSameClass(Activity activity) {
        if (Build.VERSION.SDK_INT >= 30) {
            return false;
        }
        for (Activity tracked : this.activities) {
            // Compares exact runtime classes, so an instance of a subclass of the given activity's
            // class does not count as a match.
            if (tracked.getClass() == activity.getClass()) {
                return true;
            }
        }
        return false;
    }

    public InitializationStatus getInitializationStatus() {
        return initializationStatus;
    }

    public void untrackActivity(Activity activity) {
        if (Build.VERSION.SDK_INT >= 30) {
            return;
        }
        // Removes every reference to this instance, including duplicates left by repeated
        // tracking.
        this.activities.removeAll(Collections.singleton(activity));
    }

    @Override
    public void onCreate() {
        Log.d("CheckNewIntent","CreateApp");
        // Installs a VM policy built with no detections enabled before the rest of startup runs.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        super.onCreate();
        // initialize apps flyer
        initAppsFlyer();
        // The flag is read once per process start, so a purchase made while the app runs does not
        // undo ads setup until the next start.
        if (!AdsPreferences.isAdsRemoved(this)) {// if not purchased, then init ads
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    MyApp.this.initializationStatus = initializationStatus;
                }
            });
            // Creating the manager registers its lifecycle observers; it loads no ad here, and its
            // first load begins on the first process ON_START.
            appOpenManager = new AppOpenManager(this);
        }

    }

}
