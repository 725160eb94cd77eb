package ratedialog;

import com.app.studio.voicerecord.R;

/** The rate dialog's layout. */
public final class RateLayouts {
    public static final int dialog = R.layout.dialog_rate;
}
