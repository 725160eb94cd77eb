/*
 * Base activity that adds each instance to the application's activity list when created and
 * removes it when destroyed. Both steps are skipped if the running application is not MyApp.
 */
package com.app.studio.voicerecord.application;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getApplication() instanceof MyApp) {
            ((MyApp) getApplication()).trackActivity(this);
        }

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getApplication() instanceof MyApp) {
            ((MyApp) getApplication()).untrackActivity(this);
        }
    }
}
