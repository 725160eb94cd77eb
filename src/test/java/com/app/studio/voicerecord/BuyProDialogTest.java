/*
 * Checks when MainActivity shows the buy-pro offer by launching it many times within one test, so
 * stored state carries from one launch to the next. Each launch closes the previous activity and
 * dialog and drains the activities it started. It then returns the showing dialog after checking
 * its message, and click answers it.
 */
package com.app.studio.voicerecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Job 10: the buy-pro offer on MainActivity's launches. */
@RunWith(RobolectricTestRunner.class)
public class BuyProDialogTest {
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        Host.prepare();
    }

    @After
    public void tearDown() {
        closeMain();
    }

    /**
     * Dismisses the last dialog first, so a dialog left from the previous launch is not still
     * showing when the next launch is checked.
     */
    private void closeMain() {
        Dialog last = ShadowDialog.getLatestDialog();
        if (last != null) {
            last.dismiss();
        }
        if (main != null) {
            main.pause().stop().destroy();
            main = null;
        }
    }

    /** Launches MainActivity anew; returns the buy-pro dialog it shows, or null. */
    private AlertDialog launch() {
        closeMain();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Drops what the launch itself started (the rate prompt), so only answers are left.
        while (shadowOf(main.get()).getNextStartedActivity() != null) {
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog still returns a dismissed dialog from an earlier launch, so only a
        // showing one counts as this launch's offer.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        assertEquals(main.get().getString(R.string.msg_buy_pro),
                shadowOf((AlertDialog) dialog).getMessage().toString());
        return (AlertDialog) dialog;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Launches 4, 9 and 14 show the offer. Later is clicked at 4 and 9 and yes at 14, after which
     * launches 15 to 20 show nothing.
     */
    @Test
    public void showsOnFourthAndEveryFifthLaunchUntilYes() {
        List<Integer> shown = new ArrayList<>();
        for (int n = 1; n <= 14; n++) {
            AlertDialog dialog = launch();
            if (dialog == null) {
                continue;
            }
            shown.add(n);
            click(dialog, n < 14 ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_POSITIVE);
        }
        assertEquals(List.of(4, 9, 14), shown);
        // The yes click started the store intent after the last drain in launch(), so it is still
        // queued here.
        Intent store = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("market://details?id=com.app.studio.voicerecordpro", store.getDataString());
        for (int n = 15; n <= 20; n++) {
            assertNull(launch());
        }
    }

    @Test
    public void noStopsTheOffer() {
        for (int n = 1; n < 4; n++) {
            assertNull(launch());
        }
        // The fourth launch must show the offer. Clicking no there keeps it away for launches 5 to
        // 10, including 9.
        click(launch(), AlertDialog.BUTTON_NEGATIVE);
        for (int n = 5; n <= 10; n++) {
            assertNull(launch());
        }
    }
}
