package editor;

import android.app.Activity;
import android.content.Intent;

import com.lib.rate.RateDialogAct;

import ratedialog.RatePrefs;

/** Opens the rate dialog from the editor. */
public class RatePromptDialog {
    private final Activity activity;
    private final boolean userAsked;

    /**
     * @param userAsked true when the user opened it (the editor's guide button); only prompts
     *                  shown unasked count in {@link RatePromptState#getPromptCount}
     */
    public RatePromptDialog(Activity activity, boolean userAsked) {
        this.activity = activity;
        this.userAsked = userAsked;
    }

    public void show() {
        if (!userAsked) {
            RatePrefs.countPrompt(activity);
        }
        activity.startActivity(new Intent(activity, RateDialogAct.class));
    }
}
