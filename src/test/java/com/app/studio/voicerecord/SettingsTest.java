/*
 * Robolectric tests of SettingActivity: the format and quality choices with their summaries and
 * saved values, the about screen and its version, the store link, and remove-ads. chooseRow opens
 * a row's list dialog and clicks an item, idling the main looper after each step so dialogs and
 * their results are handled. removeAds confirms the purchase dialog, and what happens next depends
 * on the response set with BillingClient.setTestPurchaseResponse, which the paid case sets back to
 * USER_CANCELED afterwards.
 */
package com.app.studio.voicerecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.recording.prefs.RecorderPrefs;

import com.android.billingclient.api.BillingClient;
import com.app.studio.voicerecord.utils.AdsPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 11: the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(SettingActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void chooseRow(SettingActivity a, int rowId, int item) {
        a.findViewById(rowId).performClick();
        idle();
        // The latest dialog must be an AlertDialog with a list; item is the index of the entry
        // chosen.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        idle();
    }

    @Test
    public void formatAndQualityChoicesUpdateSummariesAndNextRecording() {
        SettingActivity a = Robolectric.setupActivity(SettingActivity.class);
        String[] qualities = a.getResources().getStringArray(R.array.prefEntries_quality);
        // The defaults are MP3 and quality entry 1.
        assertEquals("MP3", text(a, R.id.sumary_file_type));
        assertEquals(qualities[1], text(a, R.id.tv_quality));

        chooseRow(a, R.id.layout_record_type, 1);
        chooseRow(a, R.id.recording_quality, 3);

        assertEquals("OGG", text(a, R.id.sumary_file_type));
        assertEquals(qualities[3], text(a, R.id.tv_quality));
        assertTrue(RecorderPrefs.isOggFormat(a));
        // Quality entry 3 is saved as a 32 kbps bitrate.
        assertEquals(32, RecorderPrefs.getBitRate(a));
    }

    @Test
    public void aboutOpensAndShowsVersion() {
        SettingActivity a = Robolectric.setupActivity(SettingActivity.class);
        a.findViewById(R.id.layout_about).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        assertEquals("1.0", ((TextView) about.findViewById(R.id.tv_about_version)).getText().toString());
    }

    @Test
    public void rateRowStartsStoreIntent() {
        SettingActivity a = Robolectric.setupActivity(SettingActivity.class);
        a.findViewById(R.id.layout_rate_star).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // The store URI names the app's package id.
        assertEquals("market://details?id=com.app.studio.voicerecord", next.getDataString());
    }

    private static void removeAds(SettingActivity a) {
        a.findViewById(R.id.layout_remove_ads).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // tv_ok confirms; the result follows the test purchase response in effect.
        dialog.findViewById(R.id.tv_ok).performClick();
        idle();
    }

    @Test
    public void removeAdsHidesRowAndBannerOnlyWhenPaid() {
        SettingActivity a = Robolectric.setupActivity(SettingActivity.class);
        View row = a.findViewById(R.id.layout_remove_ads);
        LinearLayout slot = a.findViewById(R.id.ll_ads);
        // The ad slot starts with one banner view.
        assertEquals(1, slot.getChildCount());

        // Without an OK purchase response, the row, the banner and the stored flag stay as they
        // were.
        removeAds(a);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals(1, slot.getChildCount());
        assertFalse(AdsPreferences.isAdsRemoved(a));

        BillingClient.setTestPurchaseResponse(BillingClient.BillingResponseCode.OK);
        try {
            removeAds(a);
        } finally {
            // Put back even if removeAds throws, so later tests see an unpaid state.
            BillingClient.setTestPurchaseResponse(BillingClient.BillingResponseCode.USER_CANCELED);
        }
        assertEquals(View.GONE, row.getVisibility());
        // On the open screen the banner is hidden, not removed.
        assertEquals(View.GONE, slot.getChildAt(0).getVisibility());
        assertTrue(AdsPreferences.isAdsRemoved(a));

        // A new screen reads the stored flag, hides the row and adds no banner at all.
        SettingActivity again = Robolectric.setupActivity(SettingActivity.class);
        assertEquals(View.GONE, again.findViewById(R.id.layout_remove_ads).getVisibility());
        assertEquals(0, ((LinearLayout) again.findViewById(R.id.ll_ads)).getChildCount());
    }
}
