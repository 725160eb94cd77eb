// Stand-in for AppsFlyer's AppsFlyerLib: there is no attribution server in this build, so
// tracking starts but the conversion data request fails; the listener hears of it on the main
// thread after startTracking returns.
package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppsFlyerLib {
    private static AppsFlyerLib instance;
    private AppsFlyerConversionListener conversionListener;

    private AppsFlyerLib() {
    }

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.conversionListener = listener;
        return this;
    }

    public void startTracking(Context context) {
        final AppsFlyerConversionListener listener = conversionListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConversionDataFail("No attribution server in this build");
            }
        });
    }
}
