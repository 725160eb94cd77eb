package editor;

import android.content.Context;
import android.media.MediaScannerConnection;

public class FileUtils {

    /** Drops the characters a file name may not hold: \ / * " : ? < > | */
    public static String sanitizeName(String name) {
        return name.replaceAll("[\\\\/*\":?<>|]", "");
    }

    /** Asks the media scanner to read the file, so other apps see it. */
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
