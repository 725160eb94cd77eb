package rating;

import android.app.Activity;
import android.content.Intent;

import com.lib.rate.RateDialogAct;

import ratedialog.RatePrefs;

/**
 * Asks for a rating once the app has been used enough, through {@link RateDialogAct}.
 */
public abstract class RatingPrompt {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /**
     * Counts this launch and opens the rate dialog when the user has neither rated nor declined and
     * both conditions hold. Any value below 0 means no condition.
     *
     * @param launches       launches counted before the first prompt
     * @param days           days since the first launch before the first prompt
     * @param remindLaunches launches to wait after "later" before asking again
     * @param remindDays     days to wait after "later" before asking again
     */
    public static void show(Activity activity, int launches, int days, int remindLaunches, int remindDays) {
        RatePrefs.countLaunch(activity);
        if (RatePrefs.isRated(activity) || RatePrefs.isDeclined(activity)) {
            return;
        }
        int launchCount = RatePrefs.getLaunches(activity);
        long since = RatePrefs.getFirstLaunchTime(activity);
        if (RatePrefs.isDismissed(activity)) {
            launchCount -= RatePrefs.getDismissLaunches(activity);
            since = RatePrefs.getDismissTime(activity);
            launches = remindLaunches;
            days = remindDays;
        }
        long elapsedDays = (System.currentTimeMillis() - since) / DAY_MS;
        if ((launches < 0 || launchCount >= launches) && (days < 0 || elapsedDays >= days)) {
            RatePrefs.countPrompt(activity);
            activity.startActivity(new Intent(activity, RateDialogAct.class));
        }
    }
}
