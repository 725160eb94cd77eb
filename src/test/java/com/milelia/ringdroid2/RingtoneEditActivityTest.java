/*
 * Robolectric tests of RingtoneEditActivity on a 20 s tone MP3 written by ToneMp3 in the
 * recorder's folder: the waveform and file facts, typed start and end times in a comma locale,
 * zoom, player release, playback from the selection start, saving trimmed, middle-removed and
 * duplicated clips as ringtones, and the errors for files that are not MP3. Loading runs off the
 * main thread, so waitFor polls with short sleeps and looper idles. The player is read by
 * reflection from the activity's mediaPlayer field. With the fake media provider turned off, each
 * save's MediaStore insert is recorded by ShadowContentResolver and checked.
 */
package com.milelia.ringdroid2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.app.studio.voicerecord.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RingtoneEditActivityTest {
    private File recording;
    private RingtoneEditActivity editor;

    // Android 11 and later drop a _data value an app may not set and insert the row; Robolectric's
    // fake media provider throws instead (as Android 10 did), so the insert is recorded without it.
    @BeforeClass
    public static void recordMediaStoreInserts() {
        System.setProperty("robolectric.installFakeMediaProvider", "false");
    }

    @AfterClass
    public static void restoreMediaProvider() {
        // Cleared afterwards so later test classes get the default provider setting again.
        System.clearProperty("robolectric.installFakeMediaProvider");
    }

    @Before
    public void setUp() throws IOException {
        // A 20 s recording in the recorder's folder; Android would read its duration itself.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "VoiceRecorder");
        // 20 s of tone at 44100 Hz and 128 kbps, which the info line reports.
        recording = ToneMp3.write(new File(dir, "Record_1.mp3"), 20, 44100, 128);
        tellDuration(recording);
    }

    private static void tellDuration(File f) {
        // A duration of 20062 ms with no preparation delay for the shadow player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(20062, 0));
    }

    /** Opens the editor as the player's cut button does. */
    private void open(File f) {
        Intent intent = new Intent("android.intent.action.EDIT", Uri.parse(f.getAbsolutePath()));
        intent.setClassName("com.app.studio.voicerecord", RingtoneEditActivity.class.getName());
        editor = Robolectric.buildActivity(RingtoneEditActivity.class, intent).setup().get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 s, before the final check fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private MediaPlayer player() {
        try {
            // Depends on the private field name mediaPlayer; renaming that field breaks this
            // helper.
            java.lang.reflect.Field f = RingtoneEditActivity.class.getDeclaredField("mediaPlayer");
            f.setAccessible(true);
            return (MediaPlayer) f.get(editor);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the recording and waits for its frames and its player; the time fields follow. */
    private void openLoaded() throws InterruptedException {
        open(recording);
        waitFor(() -> text(R.id.info).length() > 0 && player() != null);
        // 300 ms of looper time lets the start and end fields catch up with the loaded waveform.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private String text(int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    private void type(int id, String value, int action) {
        EditText field = editor.findViewById(id);
        field.requestFocus();
        field.setText(value);
        // Fires the field's editor action as the keyboard would, which makes the activity read and
        // correct the value.
        field.onEditorAction(action);
    }

    private WaveformView waveform() {
        return editor.findViewById(R.id.waveform);
    }

    @Test
    public void opensRecordingWithWaveformFactsAndFirst15Seconds() throws Exception {
        openLoaded();
        assertTrue(waveform().isInitialized());
        // 2006 pixels for 20.06 s is 100 pixels a second at the opening zoom.
        assertEquals(2006, waveform().getPixelCount());
        assertEquals("MP3, 44100 Hz, 128 kbps, 20.06 seconds", text(R.id.info));
        assertEquals(0, waveform().getStart());
        // The opening selection ends at 15 s.
        assertEquals(waveform().secondsToPixels(15), waveform().getEnd());
        assertEquals("0.00", text(R.id.starttext));
        assertEquals("15.00", text(R.id.endtext));
    }

    // German writes decimals with a comma; the corrected times must still read back.
    @Test
    @Config(qualifiers = "de-rDE")
    public void typedTimesAreCorrectedInACommaLocale() throws Exception {
        openLoaded();
        type(R.id.endtext, "30", EditorInfo.IME_ACTION_DONE);
        assertEquals("20.06", text(R.id.endtext));     // capped at the length
        assertEquals("0.0", text(R.id.starttext));
        type(R.id.starttext, "25", EditorInfo.IME_ACTION_NEXT);
        assertEquals("19.06", text(R.id.starttext));   // 1 s before the end
        assertEquals(waveform().secondsToPixels(19.06), waveform().getStart());
    }

    @Test
    public void zoomChangesScaleAndKeepsSelection() throws Exception {
        openLoaded();
        editor.findViewById(R.id.zoom_in).performClick();
        // Zooming in doubles the scale to 200 pixels a second, so 15 s is at pixel 3000.
        assertEquals(4012, waveform().getPixelCount());
        assertEquals(3000, waveform().getEnd());
        editor.findViewById(R.id.zoom_out).performClick();
        editor.findViewById(R.id.zoom_out).performClick();
        // Two zoom-outs go from 4012 to 2006 to 1003 pixels, 50 a second; the end still falls at
        // 15 s.
        assertEquals(1003, waveform().getPixelCount());
        assertEquals(15.0, waveform().pixelsToSeconds(waveform().getEnd()), 0.001);
        assertEquals(0, waveform().getStart());
    }

    @Test
    public void previewAndLeavingReleaseThePausedPlayer() throws Exception {
        openLoaded();
        MediaPlayer loaded = player();
        editor.findViewById(R.id.btn_middle).performClick();
        editor.findViewById(R.id.play_preview).performClick();   // a new player plays the parts
        // Starting a preview releases the player that was loaded with the file.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(loaded).getState());
        MediaPlayer preview = player();
        editor.findViewById(R.id.play_preview).performClick();   // pauses
        editor.findViewById(R.id.btn_back).performClick();
        // Leaving after a pause releases the preview player too.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
    }

    @Test
    public void playStartsAtSelectionStart() throws Exception {
        openLoaded();
        type(R.id.starttext, "5", EditorInfo.IME_ACTION_NEXT);
        editor.findViewById(R.id.play).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(player().isPlaying());
        // The typed start of 5 s puts playback at 5000 ms.
        assertEquals(5000, player().getCurrentPosition());
        assertEquals(R.drawable.ic_stop_cut,
                shadowOf(editor.findViewById(R.id.play).getBackground()).getCreatedFromResId());
    }

    /** Saves 5-10 s in a mode as a ringtone; returns the saved length in seconds. */
    private double save(int modeButton) throws Exception {
        openLoaded();
        type(R.id.starttext, "5", EditorInfo.IME_ACTION_NEXT);
        type(R.id.endtext, "10", EditorInfo.IME_ACTION_DONE);
        // Each mode button chooses how the 5-10 s selection is applied when saving.
        editor.findViewById(modeButton).performClick();
        editor.findViewById(R.id.btn_save_preview).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(R.id.save_type)).check(R.id.type_ringtone);
        dialog.findViewById(R.id.save_ok).performClick();
        // Saving runs off the main thread; the activity finishes once it is done.
        waitFor(editor::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        String path = shadowOf(editor).getResultIntent().getStringExtra("result");
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(editor.getContentResolver()).getInsertStatements();
        // The last insert is the one made for the saved file.
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals(path, values.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertFalse(values.getAsBoolean(MediaStore.Audio.Media.IS_MUSIC));
        SoundFile saved = SoundFile.create(path, fraction -> true);
        // Frames times samples per frame divided by the sample rate gives the length in seconds.
        return saved.getNumFrames() * saved.getSamplesPerFrame() / (double) saved.getSampleRate();
    }

    @Test
    public void trimSavesTheSelectionAsRingtone() throws Exception {
        // Trim keeps only the selection: 10 - 5 = 5 s.
        assertEquals(5, save(R.id.btn_trim), 0.1);
    }

    @Test
    public void removeMiddleAndDuplicateSaveTheRest() throws Exception {
        // Removing 5-10 s from about 20 s leaves 15 s; duplicating adds the 5 s again for 25 s;
        // each save opens the recording again.
        assertEquals(15, save(R.id.btn_middle), 0.1);
        assertEquals(25, save(R.id.btn_duplicate), 0.1);
    }

    /** Opens a file that is not an MP3 and returns the message of the error it shows. */
    private String loadError(String name) throws Exception {
        File f = new File(recording.getParentFile(), name);
        // Four bytes only, so the file cannot be read as MP3.
        java.nio.file.Files.write(f.toPath(), new byte[]{'O', 'g', 'g', 'S'});
        tellDuration(f);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        open(f);
        // Waits for a new dialog, so one left over from an earlier load is not mistaken for this
        // error.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void filesThatAreNotMp3ShowWhy() throws Exception {
        String ogg = loadError("Record_2.ogg");
        assertEquals(editor.getString(R.string.bad_extension_error) + " ogg", ogg);
        // A name with no extension gets its own message, with nothing appended.
        assertEquals(editor.getString(R.string.no_extension_error), loadError("Record_3"));
    }
}
