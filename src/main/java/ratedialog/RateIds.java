/*
 * Gives the rate dialog's code the view ids of its five stars and its two buttons under fixed
 * names.
 */
package ratedialog;

import com.app.studio.voicerecord.R;

/** Ids of the rate dialog's views (layout dialog_rate). */
public final class RateIds {
    public static final int star1 = R.id.rate_star1;
    public static final int star2 = R.id.rate_star2;
    public static final int star3 = R.id.rate_star3;
    public static final int star4 = R.id.rate_star4;
    public static final int star5 = R.id.rate_star5;
    /**
     * The later button maps to dismissButton and the never button to declineButton.
     */
    public static final int dismissButton = R.id.btn_rate_later;
    public static final int declineButton = R.id.btn_rate_never;
}
