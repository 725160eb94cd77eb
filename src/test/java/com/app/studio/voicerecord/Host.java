package com.app.studio.voicerecord;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import androidx.startup.InitializationProvider;

import com.android.misoundrecorder.RecorderService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The part Android plays for the app and Robolectric leaves to its caller. */
public final class Host {
    private Host() {
    }

    /**
     * Installs the manifest's start-up provider, grants the permissions, mounts external storage with free blocks and serves the recorder
     * service to bindService, as the system would. Returns the created service.
     */
    public static RecorderService prepare() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(InitializationProvider.class,
                "com.app.studio.voicerecord.androidx-startup");
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 1 GiB free in 4 KiB blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 524288, 262144, 262144);
        RecorderService service = Robolectric.buildService(RecorderService.class).create().get();
        Intent bind = new Intent(app, RecorderService.class);
        shadowApp.setComponentNameAndServiceForBindService(
                new ComponentName(app, RecorderService.class), service.onBind(bind));
        return service;
    }

    /** Hands every intent started with startService to the running service, as the system would. */
    public static void deliverStartedServices(RecorderService service) {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
        }
    }
}
