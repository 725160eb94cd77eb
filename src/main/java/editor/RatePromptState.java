package editor;

import android.content.Context;

import ratedialog.RatePrefs;

/** The editor's view of the rating state kept by {@link RatePrefs}. */
public abstract class RatePromptState {
    public static boolean isRated(Context context) {
        return RatePrefs.isRated(context);
    }

    /** Prompts shown so far without the user asking for them. */
    public static int getPromptCount(Context context) {
        return RatePrefs.getPromptCount(context);
    }
}
