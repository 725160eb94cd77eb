package com.app.studio.voicerecord.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public abstract class FileSharer {

    /**
     * Offers the file to other apps through the system chooser. The file goes out as a file://
     * Uri, which the empty StrictMode VmPolicy set in MyApp lets through.
     *
     * @return false when there is nothing to send (null path, missing file) or the chooser could
     * not be started.
     */
    public static boolean shareFile(Context context, String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return false;
        }
        try {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("audio/*");
            send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            context.startActivity(Intent.createChooser(send, null));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
