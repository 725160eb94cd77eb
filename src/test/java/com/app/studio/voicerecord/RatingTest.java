/*
 * Checks that the rate dialog, the prompt shown at launch and the editor's prompt all read and
 * write one rating state in RatePromptState. Each test uses a plain host activity:
 * RatingPrompt.show or RatePromptDialog may start RateDialogAct, and opened takes the next started
 * intent to see whether that happened. answer opens a fresh RateDialogAct and taps one of its
 * views, such as a star, decline or later.
 */
package com.app.studio.voicerecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.lib.rate.RateDialogAct;

import editor.RatePromptDialog;
import editor.RatePromptState;
import rating.RatingPrompt;
import ratedialog.RateIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Job 15: the rate dialog, the launch prompt and the editor's prompt share one rating state. */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    /**
     * A plain activity that stands in as the caller that starts the prompts.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    private boolean opened() {
        // Each call takes the next started intent, so it reports only what the latest prompt did.
        Intent next = shadowOf(host).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(RateDialogAct.class.getName());
    }

    /** One launch as MainActivity makes it; true when the rate dialog was opened. */
    private boolean launch() {
        // Every launch passes the same arguments; laterWaitsReminderLaunchesAndDays varies only
        // the last one.
        RatingPrompt.show(host, 3, -1, 5, 10);
        return opened();
    }

    private static RateDialogAct answer(int viewId) {
        // Each answer uses a new dialog, so only the shared state links answers to prompts.
        RateDialogAct dialog = Robolectric.buildActivity(RateDialogAct.class).setup().get();
        dialog.findViewById(viewId).performClick();
        return dialog;
    }

    private static int shownRes(Activity a, int id) {
        // Returns the resource id the shown drawable was created from, so lit and unlit stars can
        // be compared.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void starsBelowFiveRecordRatingAndClose() {
        // Four stars light up to star 4, show a thanks toast and record a rating. The dialog
        // closes only after 800 ms and opens no store page.
        RateDialogAct dialog = answer(RateIds.star4);
        assertEquals(R.drawable.rate_star_on, shownRes(dialog, RateIds.star4));
        assertEquals(R.drawable.rate_star_off, shownRes(dialog, RateIds.star5));
        assertEquals(dialog.getString(R.string.rate_dialog_thanks), ShadowToast.getTextOfLatestToast());
        assertTrue(RatePromptState.isRated(dialog));
        assertFalse(dialog.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(dialog.isFinishing());
        assertNull(shadowOf(dialog).getNextStartedActivity());
    }

    @Test
    public void fiveStarsOpenStore() {
        // Five stars record a rating, open the store page for this package and close at once.
        RateDialogAct dialog = answer(RateIds.star5);
        assertTrue(RatePromptState.isRated(dialog));
        assertEquals("market://details?id=com.app.studio.voicerecord",
                shadowOf(dialog).getNextStartedActivity().getDataString());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void promptFromThirdLaunchStopsOnceRated() {
        // The first two launches do not prompt; the third and fourth do, and after any star rating
        // no later launch does.
        assertFalse(launch());
        assertFalse(launch());
        assertTrue(launch());
        assertTrue(launch());
        answer(RateIds.star2);
        assertFalse(launch());
    }

    @Test
    public void promptStopsOnceDeclined() {
        launch();
        launch();
        assertTrue(launch());
        // Declining closes the dialog, and none of the next ten launches prompts again.
        assertTrue(answer(RateIds.declineButton).isFinishing());
        for (int i = 0; i < 10; i++) {
            assertFalse(launch());
        }
    }

    @Test
    public void laterWaitsReminderLaunchesAndDays() {
        launch();
        launch();
        assertTrue(launch());
        assertTrue(answer(RateIds.dismissButton).isFinishing());
        // After "later", four launches with -1 as the last argument open nothing.
        for (int i = 0; i < 4; i++) {
            RatingPrompt.show(host, 3, -1, 5, -1);
            assertFalse(opened());
        }
        // The fifth launch after "later" comes before the tenth day.
        assertFalse(launch());
        // The next launch with -1 opens the prompt again.
        RatingPrompt.show(host, 3, -1, 5, -1);
        assertTrue(opened());
    }

    @Test
    public void editorPromptCountsOnlyUnaskedPrompts() {
        // Both editor prompts open the dialog, yet the prompt count is only 1, and a one-star
        // answer marks the app rated.
        new RatePromptDialog(host, false).show();
        assertTrue(opened());
        new RatePromptDialog(host, true).show();
        assertTrue(opened());
        assertEquals(1, RatePromptState.getPromptCount(host));
        assertFalse(RatePromptState.isRated(host));
        answer(RateIds.star1);
        assertTrue(RatePromptState.isRated(host));
    }
}
