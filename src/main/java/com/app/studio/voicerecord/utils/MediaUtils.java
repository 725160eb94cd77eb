/*
 * Helpers for recordings: an OK-only message dialog, clock-style duration text, conversion of
 * absolute paths under external storage to relative paths, and renaming a file inside a folder.
 */
package com.app.studio.voicerecord.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MediaUtils {

    public static byte[] buffer;

    public void showMessageDialog(Context context, String title, String message) {
        // The context is cast, so it must be an Activity. Nothing is shown once that activity is
        // finishing, so no dialog is attached to a closing window.
        if (!((Activity) context).isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            // The button listener is empty, so tapping OK only dismisses the dialog.
            builder.setNegativeButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show().show();
        }
    }

    public static String formatDuration(int duration) {
        String formattedDuration;
        TimeZone utcZone = TimeZone.getTimeZone("UTC");
        DateFormat mFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        // Durations of an hour or more use HH:mm:ss and shorter ones use mm:ss: 75 seconds gives
        // 01:15, and 3725 gives 01:02:05.
        if(duration>=3600){
             mFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

        }
        else{
            mFormat =   new SimpleDateFormat("mm:ss", Locale.US);
        }

        // UTC stops the local time zone offset from shifting the hour and minute fields.
        mFormat.setTimeZone(utcZone);
        formattedDuration = mFormat.format(new Date(duration*1000));
        return formattedDuration;
    }


    public static String toRelativeStoragePath(Context context, String absolutePath){
        String externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Strips the storage root and its separator. Math.min keeps the index in range when the
        // path is exactly the root, which yields an empty string.
        String result = absolutePath.startsWith(externalDir)
                ? absolutePath.substring(Math.min(externalDir.length() + 1, absolutePath.length()))
                : null;
        if(result != null){
            // One trailing slash is dropped: with root /storage/emulated/0, the path
            // /storage/emulated/0/Music/ becomes Music.
            if(result.endsWith("/")){
                result = result.substring(0, result.length() - 1);
            }
        }
        if(result != null){
            return result;
        }
        // Paths outside the storage root are returned unchanged.
        return absolutePath;
    }

    public static boolean renameFile(String folderPath, String fromFileName, String toFileName) {
        File folder = new File(folderPath);
        File from = new File(folder, fromFileName);
        File to = new File(folder, toFileName);
        // Reports failure as false instead of throwing, for example when the source file does not
        // exist.
        return from.renameTo(to);
    }

}
