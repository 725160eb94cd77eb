/*
 * Tests the remove-ads purchase through MainActivity's button while unpaid, and through
 * BillingHelper directly with an OK response. The result is delivered when the main looper idles,
 * so AdsPreferences and the callback are checked afterwards. The @After method puts the test
 * response back to USER_CANCELED.
 */
package com.app.studio.voicerecord.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.app.studio.voicerecord.Host;
import com.app.studio.voicerecord.MainActivity;
import com.app.studio.voicerecord.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {

    @After
    public void backToUnpaid() {
        // Keeps an OK response from leaking into other tests.
        BillingClient.setTestPurchaseResponse(BillingClient.BillingResponseCode.USER_CANCELED);
    }

    @Test
    public void removeAdsWhileUnpaidKeepsAds() {
        Host.prepare();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View removeAds = activity.findViewById(R.id.img_remove_ads);
        removeAds.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirms the purchase dialog, which starts the purchase flow.
        dialog.findViewById(R.id.tv_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AdsPreferences.isAdsRemoved(activity));
        // With no purchase, the remove-ads icon stays visible.
        assertEquals(View.VISIBLE, removeAds.getVisibility());
    }

    @Test
    public void paidPurchaseRemovesAds() {
        // Set before initPurchase so the purchase succeeds.
        BillingClient.setTestPurchaseResponse(BillingClient.BillingResponseCode.OK);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] result = {false};
        BillingHelper helper = new BillingHelper();
        helper.initPurchase(activity);
        // The callback set after initPurchase still receives the result, because the result only
        // arrives when the looper idles below.
        helper.setPurchaseCallback(success -> result[0] = success);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AdsPreferences.isAdsRemoved(activity));
        assertTrue(result[0]);
    }
}
