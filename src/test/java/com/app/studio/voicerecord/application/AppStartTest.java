/*
 * Checks application start-up with MyApp: after MainActivity is set up and the main looper idles,
 * ads have an initialization status, attribution has logged its failure to get conversion data,
 * and the app-open ad unit was requested. logged searches ShadowLog for a message under a tag. A
 * second test checks that a second MainActivity stays open.
 */
package com.app.studio.voicerecord.application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.app.studio.voicerecord.Host;
import com.app.studio.voicerecord.MainActivity;
import com.app.studio.voicerecord.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startStartsAdsAndAttributionAndAsksForAppOpenAdOnProcessStart() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApp);
        Host.prepare();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the start-up work posted to the main looper before the logs are checked.
        shadowOf(Looper.getMainLooper()).idle();

        // Not null once ads initialization has reported back.
        assertNotNull(((MyApp) app).getInitializationStatus());
        // Attribution has no conversion data here and logs the failure under "LOG_TAG".
        assertTrue(logged("LOG_TAG", "error getting conversion data"));
        // The process's ON_START made AppOpenManager request the app-open ad unit (which fails here).
        assertTrue(logged("Ads", app.getString(R.string.open_app)));
    }

    @Test
    public void secondMainActivityStaysOpenFromSdk30() {
        // MyApp tracks no activities on SDK 30 and later, so a second MainActivity is not closed.
        Host.prepare();
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second screen is still open after its setup.
        assertFalse(second.isFinishing());
    }
}
