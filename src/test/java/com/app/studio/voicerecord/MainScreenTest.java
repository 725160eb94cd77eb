/*
 * Drives the main screen's controls for a recording it has just made. recordOneSecond starts the
 * recorder through Host, feeds AudioRecord from a RecordingTest.Tone, stops after about a second
 * and cancels the rename dialog that opens after the stop, leaving the file in recording. The
 * tests then register playback durations with ShadowMediaPlayer and play, share, delete or rename
 * that file, checking the warnings each refused name raises and that the service path and status
 * text follow a rename.
 */
package com.app.studio.voicerecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.misoundrecorder.RecorderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

/** Jobs 4 to 7 on the main screen: rename, delete, share and play the recording just made. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File recording;
    /**
     * The tone feeding the current AudioRecord, kept so later lookups for the same recorder reuse
     * it.
     */
    private RecordingTest.Tone tone;

    @Before
    public void recordOneSecond() throws Exception {
        RecorderService service = Host.prepare();
        // For the recorder it already serves, the provider returns the same Tone, so one stream
        // continues; for any other recorder it creates and stores a new one.
        ShadowAudioRecord.setSourceProvider(record -> tone != null && tone.record == record ? tone
                : (tone = new RecordingTest.Tone(record, Integer.MAX_VALUE)));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs the tasks that setup posted before the record button is pressed.
        idle(0);
        activity.findViewById(R.id.btn_record).performClick();
        // The record click only calls startService, so the intent is handed to the service here.
        Host.deliverStartedServices(service);
        // Thread.sleep waits in real time, which the looper clock does not control, giving the
        // recorder about a second of audio.
        Thread.sleep(1000);
        activity.findViewById(R.id.btn_record).performClick();
        idle(0);
        // The service's path after the stop names the file just written.
        recording = new File(RecorderService.getFilePath());
        // The rename dialog offered after the stop.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
    }

    @After
    public void tearDown() {
        // Stops serving audio before the remaining tasks run and the activity is destroyed.
        ShadowAudioRecord.clearSource();
        idle(0);
        controller.pause().stop().destroy();
    }

    /**
     * With 0 it runs only the tasks already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String latestWarning() {
        // Reads the newest alert's message without dismissing it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void playShowsDurationAndProgressAndStopResets() {
        // The file is reported as 2000 ms long, so the end label reads "00:02" and the bar's
        // maximum is 2000.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        activity.findViewById(R.id.btn_play).performClick();
        assertEquals("00:02", text(R.id.tv_recorder_end_time_play));
        SeekBar seekBar = activity.findViewById(R.id.progressBar_recorder_player);
        assertEquals(2000, seekBar.getMax());
        // After 1200 ms the bar has passed 1000 ms and the start label reads "00:01".
        idle(1200);
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("00:01", text(R.id.tv_recorder_start_time_play));
        // A second tap stops playback: the bar hides, both labels clear and recording is allowed
        // again.
        activity.findViewById(R.id.btn_play).performClick();
        assertEquals(View.GONE, seekBar.getVisibility());
        assertEquals("", text(R.id.tv_recorder_start_time_play));
        assertEquals("", text(R.id.tv_recorder_end_time_play));
        assertTrue(activity.findViewById(R.id.btn_record).isEnabled());
    }

    @Test
    public void endedOrStoppedPlaybackLeavesNoPlayerOrProgressLoop() throws Exception {
        // A 500 ms file, so playback ends on its own within the next second.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        View play = activity.findViewById(R.id.btn_play);
        play.performClick();
        // The audio focus listener is the player itself, which gives the test a handle on it.
        MediaPlayer ended = (MediaPlayer) audio.getLastAudioFocusRequest().listener;
        idle(1000);
        // After completion the player has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ended).getState());
        // A new playback is started, then stopped 200 ms in.
        play.performClick();
        idle(200);
        play.performClick();
        // uiHandler is private, so reflection reads it to check that no progress update is still
        // queued.
        Field field = MainActivity.class.getDeclaredField("uiHandler");
        field.setAccessible(true);
        assertFalse(((Handler) field.get(activity)).hasCallbacks(activity.progressUpdater));
    }

    @Test
    public void shareSendsTheFileAndDeleteRemovesItAndResetsTheScreen() {
        activity.findViewById(R.id.img_bar_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(recording), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Confirming the delete removes the file, disables play and hides share.
        activity.findViewById(R.id.img_bar_del).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(recording.exists());
        assertFalse(activity.findViewById(R.id.btn_play).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.img_bar_share).getVisibility());

        // A file that is gone can't be sent: the screen warns.
        activity.findViewById(R.id.img_bar_share).performClick();
        assertEquals(activity.getString(R.string.error_to_send_file), latestWarning());
    }

    @Test
    public void renameKeepsTheRulesAndFollowsTheFile() throws Exception {
        // The dialog is expected to offer the name without its extension.
        String name = recording.getName().substring(0, recording.getName().indexOf('.'));
        // An existing file in the same folder, so "taken" must be refused.
        File taken = new File(recording.getParent(), "taken.mp3");
        assertTrue(taken.createNewFile());
        activity.findViewById(R.id.img_bar_rename).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.edt_file_name);
        assertEquals(name, field.getText().toString());
        View ok = dialog.findViewById(R.id.btn_ok);

        // An empty name keeps the dialog open and opens no other dialog.
        field.setText("");
        ok.performClick();
        assertTrue(dialog.isShowing());
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // Each refused name is paired with the warning it must raise; the dialog stays open and
        // the file stays in place.
        String[][] refused = {
                {"x".repeat(51), activity.getString(R.string.file_name_too_long)},
                {"a:b", activity.getString(R.string.invalid_file_name)},
                {"taken", activity.getString(R.string.title_warning_file_exist)}};
        for (String[] row : refused) {
            field.setText(row[0]);
            ok.performClick();
            assertEquals(row[1], latestWarning());
            assertTrue(dialog.isShowing());
            assertTrue(recording.exists());
        }
        // An accepted name renames the file, closes the dialog, and updates both the service path
        // and the status text.
        field.setText("memo");
        ok.performClick();
        File renamed = new File(recording.getParent(), "memo.mp3");
        assertFalse(dialog.isShowing());
        assertFalse(recording.exists());
        assertTrue(renamed.exists());
        assertEquals(renamed.getPath(), RecorderService.getFilePath());
        assertEquals(renamed.getPath(), text(R.id.recoder_status));

        // An unchanged name closes the dialog and leaves the file alone.
        activity.findViewById(R.id.img_bar_rename).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.btn_ok).performClick();
        assertFalse(again.isShowing());
        assertTrue(renamed.exists());
    }
}
