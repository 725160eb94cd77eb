/*
 * Stores and reads the single flag recording that ads were removed by purchase, kept in a private
 * shared-preferences file. The flag defaults to false, and this code can only set it to true,
 * never clear it.
 */
package com.app.studio.voicerecord.utils;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class AdsPreferences {

    public static boolean isAdsRemoved(Context context) {
        return context.getSharedPreferences("toh_voice_record_pref", Context.MODE_PRIVATE).getBoolean("remove_ads_purchased", false);
    }

    public static void setAdsRemoved(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("toh_voice_record_pref", Context.MODE_PRIVATE).edit();
        editor.putBoolean("remove_ads_purchased",true);
        editor.apply();
    }
}
