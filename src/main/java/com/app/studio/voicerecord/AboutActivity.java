/*
 * Shows the installed package's versionName in the version text; if the lookup fails, the text
 * stays as the layout has it.
 */
package com.app.studio.voicerecord;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.app.studio.voicerecord.application.BaseActivity;

/** Shows the app name and its version. */
public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.tv_about_version)).setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
