/*
 * Keeps one recording file in the directory taken from RecorderPrefs and drives the static
 * RecorderService around it. startRecording stops everything, creates a temp file when none is
 * held, renames it to the requested name and passes its path to the service. stopRecording turns
 * startTime into whole elapsed seconds. The constructor calls syncWithService, which adopts a
 * recording the service still runs.
 */
package app.recording.prefs;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;

import com.android.misoundrecorder.RecorderService;
import com.app.studio.voicerecord.R;
import com.app.studio.voicerecord.utils.MediaUtils;

import java.io.File;
import java.io.IOException;

public class RecorderController implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Set to 1 by syncWithService and to 0 by stopPlayback; renameRecording refuses to run in
     * states 1 and 2.
     */
    private int state = 0;
    private long startTime = 0;
    /**
     * Whole seconds of the last recording stopped through the service; never 0 after such a stop.
     */
    private int elapsedSeconds = 0;

    private File recordingFile = null;

    private File directory = null;

    private MediaPlayer mediaPlayer = null;
    private Context context;

    public RecorderController(Context context) {
        this.context = context;
        String path = RecorderPrefs.getRecordingPath(context);
        File fileDir = new File(path);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        this.directory = fileDir;
        // When the service is already recording, this overwrites state, startTime and
        // recordingFile with the service's values.
        syncWithService();
    }

    private void notifyStateChanged(int state) {

    }

    public void renameRecording(String name) {
        String ext, path;

        // no rename while in state 1 (recording) or state 2
        if (recordingFile == null || state == 1 || state == 2 || TextUtils.isEmpty(name)) {
            return;
        }

        path = recordingFile.getAbsolutePath();
        // Takes the extension from the last dot, so the path must contain one; e.g.
        // /dir/recording123.mp3 renamed to memo gives /dir/memo.mp3 in the same folder.
        ext = path.substring(path.lastIndexOf('.'));

        File newFile = new File(recordingFile.getParent() + "/" + name + ext);
        if (TextUtils.equals(path, newFile.getAbsolutePath())) {
            return;
        }

        // If renameTo fails, recordingFile keeps pointing at the old name.
        if (recordingFile.renameTo(newFile)) {
            recordingFile = newFile;
        }
    }

    public File getRecordingFile() {
        return recordingFile;
    }

    public void notifyError(int error) {

    }

    public void setState(int state) {
        if (state == this.state) {
            return;
        }
        this.state = state;
        notifyStateChanged(state);
    }

    public boolean startRecording(
            String name,
            String extension,
            long maxFileSize,
            int channelConfig,
            int sampleRate,
            int bitrateKbps,
            int quality,
            float gain,
            boolean ogg) {
        // Stops any running recording and playback first; an already held recordingFile is reused
        // instead of creating a new one.
        stopAll();
        if (recordingFile == null) {
            try {
                recordingFile = File.createTempFile("recording", extension, directory);
                renameRecording(name);
            } catch (IOException e) {
                // On failure the service is never started; the dialog is shown and false tells the
                // caller recording did not begin.
                notifyError(1);
                e.printStackTrace();
                String title = context.getString(R.string.title_warning);
                String msg = context.getString(R.string.cannot_save_file);
                MediaUtils mediaUtils = new MediaUtils();
                mediaUtils.showMessageDialog(context, title, msg);
                return false;
            }
        }

        RecorderService
                .startRecording(context, recordingFile.getAbsolutePath(),
                        maxFileSize, channelConfig, sampleRate, bitrateKbps, quality, gain, ogg);

        startTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Stop recording and playback.
     */
    public void stopAll() {
        stopRecording();
        stopPlayback();
    }

    /**
     * Stop playback.
     */
    public void stopPlayback() {
        if (mediaPlayer == null) // we were not in playback
            return;


        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        setState(0);
    }

    /**
     * Stop Recording.
     */
    public void stopRecording() {
        Log.d("stopRecording", RecorderService.isRecording() + "");
        if (RecorderService.isRecording()) {
            RecorderService.stopRecording(context);
            // Integer division truncates: 4500 ms gives 4, and anything under 1000 ms gives 0,
            // which is raised to 1.
            elapsedSeconds = (int) ((System.currentTimeMillis() - startTime) / 1000);

            if (elapsedSeconds == 0) {
                elapsedSeconds = 1;
            }
        }
    }

    /**
     * check if we are still recording when app restarts
     */
    public boolean syncWithService() {
        if (RecorderService.isRecording()) {
            state = 1;
            startTime = RecorderService.getStartTime();
            recordingFile = new File(RecorderService.getFilePath());
            return true;
        }
        // False when this object believes it is recording but the service is not; otherwise true
        // if no file is held or a recording was timed.
        if (state == 1) {
            return false;
        }
        return recordingFile == null || elapsedSeconds != 0;
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        stopAll();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopAll();
        notifyError(1);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
