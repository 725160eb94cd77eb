package ratedialog;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The one store of rating state: launches, first-launch time, prompts shown and the user's
 * answers. The rate dialog writes the answers; RatingPrompt and the editor read them.
 */
public abstract class RatePrefs {
    private static final String NAME = "rate_dialog_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean isRated(Context context) {
        return prefs(context).getBoolean("rated", false);
    }

    public static void setRated(Context context, boolean rated) {
        prefs(context).edit().putBoolean("rated", rated).commit();
    }

    public static boolean isDeclined(Context context) {
        return prefs(context).getBoolean("declined", false);
    }

    public static void setDeclined(Context context, boolean declined) {
        prefs(context).edit().putBoolean("declined", declined).commit();
    }

    public static boolean isDismissed(Context context) {
        return prefs(context).getBoolean("dismissed", false);
    }

    /**
     * "Later": also keeps the launch count and time of this answer, from which the reminder waits.
     */
    public static void setDismissed(Context context, boolean dismissed) {
        SharedPreferences p = prefs(context);
        p.edit().putBoolean("dismissed", dismissed)
                .putInt("dismiss_launches", p.getInt("launches", 0))
                .putLong("dismiss_time", System.currentTimeMillis())
                .commit();
    }

    /** Counts one launch; the first one also keeps its time. */
    public static void countLaunch(Context context) {
        SharedPreferences p = prefs(context);
        SharedPreferences.Editor editor = p.edit().putInt("launches", p.getInt("launches", 0) + 1);
        if (p.getLong("first_launch", 0) == 0) {
            editor.putLong("first_launch", System.currentTimeMillis());
        }
        editor.commit();
    }

    public static int getLaunches(Context context) {
        return prefs(context).getInt("launches", 0);
    }

    public static long getFirstLaunchTime(Context context) {
        return prefs(context).getLong("first_launch", 0);
    }

    public static int getDismissLaunches(Context context) {
        return prefs(context).getInt("dismiss_launches", 0);
    }

    public static long getDismissTime(Context context) {
        return prefs(context).getLong("dismiss_time", 0);
    }

    /** Counts one prompt shown without the user asking for it. */
    public static void countPrompt(Context context) {
        SharedPreferences p = prefs(context);
        p.edit().putInt("prompts", p.getInt("prompts", 0) + 1).commit();
    }

    public static int getPromptCount(Context context) {
        return prefs(context).getInt("prompts", 0);
    }
}
