/*
 * Static helpers over the default SharedPreferences for recording settings. Numeric settings are
 * kept as strings, written by the setters with string conversion and read back with
 * Integer.parseInt; one quality level selects both the sample rate and the bit rate.
 * getRecordingPath and getSaveDirectory both build a folder from the save-path setting or a string
 * resource, passed through MediaUtils.toRelativeStoragePath, but differ in root and in API 30+
 * handling.
 */
package app.recording.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.app.studio.voicerecord.R;
import com.app.studio.voicerecord.utils.MediaUtils;

import java.io.File;

public abstract class RecorderPrefs {
    /**
     * The encoder quality. Preferences are read but ignored; the result is always 5.
     */
    public static int getEncoderQuality(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);

        return 5;
    }

    /**
     * Get the recording channel configuration.
     *
     * @return the channel configuration like defined in AudioFormat (16 is mono).
     */
    public static int getChannelConfig(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // The mode is stored as a string; a non-numeric stored value makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(p.getString("pref_key_mode", "16"));
    }

    /**
     * Get the recording sample rate.
     *
     * @return the audio sampling rate.
     */
    public static int getSampleRate(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        int sampleRate = 0;
        int quality = Integer.parseInt(p.getString("pref_key_quality", "2"));

        // Levels share rates in pairs: 0 and 2 give 44100, 5 and 7 give 22050, 9 gives 11025, any
        // other level gives 128; the default level "2" gives 44100.
        switch (quality) {
            case 0:
            case 2:
                sampleRate = 44100;
                break;
            case 5:
            case 7:
                sampleRate = 22050;
                break;
            case 9:
                sampleRate = 11025;
                break;
            default:
                sampleRate = 128;
        }

        return sampleRate;
    }

    public static int getBitRate(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        int bitRate = 0;
        int quality = Integer.parseInt(p.getString("pref_key_quality", "2"));

        // Same key and default as getSampleRate, so one level picks both values; e.g. level 7
        // gives 22050 there and 32 here, and unknown levels give 128 like level 2.
        switch (quality) {
            case 0:
                bitRate = 160;
                break;
            case 2:
                bitRate = 128;
                break;
            case 5:
                bitRate = 64;
                break;
            case 7:
                bitRate = 32;
                break;
            case 9:
                bitRate = 16;
                break;
            default:
                bitRate = 128;
                break;
        }
        return bitRate;
    }

    /**
     * Get where to store recording files.
     *
     * @return the file directory.
     */
    public static String getRecordingPath(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // Starts from the external storage root; on API 30 and later this root is replaced below.
        String recordingPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String recordingName = p.getString("pref_key_save_path", "");
        // An empty stored path falls back to the file_path string resource; getSaveDirectory uses
        // the same fallback.
        if (recordingName.equalsIgnoreCase("")) {
            recordingName = context.getResources().getString(R.string.file_path);
        }
        recordingName = MediaUtils.toRelativeStoragePath(context, recordingName);
        recordingPath += "/" + recordingName;
        // From API 30 the folder sits under the public Music directory instead, while
        // getSaveDirectory keeps the storage root, so the two can name different folders.
        if (Build.VERSION.SDK_INT >= 30) {
            File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            recordingPath = file.getAbsolutePath() + "/" + recordingName;
        }
        File f = new File(recordingPath);
        // mkdir runs only when canWrite is true for the not-yet-existing path, creates only the
        // last segment, and its result is ignored; the path is returned whether or not the folder
        // exists, and the RecorderController constructor creates it with mkdirs.
        if (!f.exists()) {
            if (f.canWrite()) {
                f.mkdir();
            }
        }
        return recordingPath;
    }

    public static boolean isOggFormat(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // Any stored record type except "0" (MP3) counts, including "1" and "2".
        return !p.getString("pref_key_record_type", "0").equals("0");
    }

    public static boolean isRecordTypeTwo(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // Only "2" matches, so whenever this is true isOggFormat is true as well; setRecordType
        // itself writes only "0" or "1".
        return p.getString("pref_key_record_type", "0").equals("2");
    }

    /**
     * Get the input gain.
     *
     * @return the input gain.
     */
    public static float getVolume(Context context) {
        // A constant gain of 1; no preference is read.
        return 1;
    }

    /**
     * get  path prefs value.
     *
     * @return the current output path
     */
    public static File getSaveDirectory(Context context) {

        // Callers must handle null: it is returned below API 30 and whenever the folder is missing
        // or not writable.
        if (Build.VERSION.SDK_INT < 30) {
            return null;
        }
        // Unlike getRecordingPath, the root here is always the external storage root and no folder
        // is created.
        String directoryName = Environment.getExternalStorageDirectory().getAbsolutePath();

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String savePath = p.getString("pref_key_save_path", "");

        if (savePath.equalsIgnoreCase("")) {
            savePath = context.getResources().getString(R.string.file_path);
        }

        String name = MediaUtils.toRelativeStoragePath(context, savePath);

        directoryName = directoryName + "/" + name;
        File directory = new File(directoryName);

        if (directory.exists()) {
            if (directory.canWrite()) {
                return directory;
            }
        }
        return null;
    }

    /**
     * Whether a notification is shown while recording. On unless turned off in the settings.
     */
    public static boolean isNotificationEnabled(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getBoolean("pref_key_show_notification", true);
    }

    /**
     * @param enabled true shows the recording notification, false leaves it out
     */
    public static void setNotificationEnabled(Context context, boolean enabled) {
        try {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = p.edit();
            editor.putBoolean("pref_key_show_notification", enabled);
            // commit writes synchronously and its boolean result is ignored; any exception is only
            // printed.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param quality quality level stored under pref_key_quality
     */
    public static void setQuality(Context context, int quality) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            SharedPreferences.Editor editor = p.edit();
            // Stored as a string because the getters read it with getString and parseInt; an int
            // stored here would make getString throw ClassCastException.
            editor.putString("pref_key_quality", quality + "");
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param ogg true stores record type "1" (OGG), false stores "0" (MP3)
     */
    public static void setRecordType(Context context, boolean ogg) {
        try {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = p.edit();
            if (ogg) {
                editor.putString("pref_key_record_type", "1");
            } else {
                editor.putString("pref_key_record_type", "0");
            }
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
