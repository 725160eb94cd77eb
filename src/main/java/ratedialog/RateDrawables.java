package ratedialog;

import com.app.studio.voicerecord.R;

/** Star images of the rate dialog: a gold star when chosen, a grey one when not. */
public final class RateDrawables {
    public static final int star1On = R.drawable.rate_star_on;
    public static final int star2On = R.drawable.rate_star_on;
    public static final int star3On = R.drawable.rate_star_on;
    public static final int star4On = R.drawable.rate_star_on;
    public static final int star5On = R.drawable.rate_star_on;
    public static final int star1Off = R.drawable.rate_star_off;
    public static final int star2Off = R.drawable.rate_star_off;
    public static final int star3Off = R.drawable.rate_star_off;
    public static final int star4Off = R.drawable.rate_star_off;
    public static final int star5Off = R.drawable.rate_star_off;
}
