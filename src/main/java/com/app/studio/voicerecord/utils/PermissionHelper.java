/*
 * Checks and requests the permissions recording needs: the microphone, plus external storage read
 * and write. Storage counts as granted below API 23 and on API 30 and above; on API 30+ only the
 * microphone permission is actually checked. requestRecordPermissions always asks for all three
 * with request code 9978, which is passed back to the activity's permission result callback.
 */
package com.app.studio.voicerecord.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public abstract class PermissionHelper {

    private static boolean hasStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT < 23) // Android M. Api 23
        {
            return true;
        }
        // From API 30 on, the legacy storage permissions are not checked at all.
        if (Build.VERSION.SDK_INT >= 30) {
            return true;
        }

        int hasReadExternalStoragePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return hasReadExternalStoragePermission == PackageManager.PERMISSION_GRANTED
                && hasWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasRecordPermissions(Activity activity) {
        // Below API 23 this returns true without any checks.
        if (Build.VERSION.SDK_INT >= 23) {
            int hasRecordPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
            boolean hasStoragePermission = hasStoragePermission(activity);
            return hasRecordPermission == PackageManager.PERMISSION_GRANTED && hasStoragePermission;
        } else {
            return true;
        }
    }
    public static void requestRecordPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9978);
    }
}
