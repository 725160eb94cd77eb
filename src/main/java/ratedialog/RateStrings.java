package ratedialog;

import com.app.studio.voicerecord.R;

/** Texts the rate dialog shows from code. */
public final class RateStrings {
    public static final int ratedToast = R.string.rate_dialog_thanks;
}
