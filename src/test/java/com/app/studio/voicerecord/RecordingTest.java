/*
 * Robolectric tests that drive MainActivity and RecorderService through a recording: starting with
 * its timer, level bar and notification, pausing and resuming, stopping to MP3 or OGG, full
 * storage, start and read failures, the permission lock, and screens that wait while recording.
 * setUp gets the service from Host.prepare, installs Tone as the fake microphone and collects
 * every local broadcast with the service's action. The record helper clicks the record button,
 * hands the started-service intents to that prepared service, and then lets real time pass.
 * Stopped files are decoded with jump3r or concentus and checked for length and for a 1000 Hz
 * tone.
 */
package com.app.studio.voicerecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.recording.prefs.RecorderPrefs;

import com.android.misoundrecorder.RecorderService;
import com.google.speech.levelmeter.BarLevelDrawable;

import de.sciss.jump3r.mp3.MP3Data;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import io.github.jaredmdobson.concentus.OpusDecoder;

import org.gagravarr.opus.OpusAudioData;
import org.gagravarr.opus.OpusFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 1-3 (record with its notification and storage check, pause/resume, stop to MP3 or OGG), 8 (permission gate) and 9 (settings and files wait for the recording), with the service's pause and error paths. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * The tone Tone writes; frequency() must find it within 20 Hz in the decoded file.
     */
    private static final double TONE_HZ = 1000;
    private Context ctx;
    private RecorderService service;
    /**
     * Filled in arrival order by the receiver registered in setUp;
     * failuresEndTheRecordingAndReportAnErrorCode reads the extras in that order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /** A microphone hearing a steady tone: samples come at the recording's rate in real time. */
    static final class Tone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * The AudioRecord this source serves; the provider in setUp compares against it to decide
         * whether to reuse this Tone or make a new one.
         */
        final AudioRecord record;
        final int rate, channels;
        /**
         * Wall-clock origin used to pace reads so that frames arrive no faster than real time.
         */
        final long start = System.nanoTime();
        /**
         * Frames handed out so far; it keeps the sine's phase continuous from one read to the next
         * and sets when the next read is due.
         */
        long frames;
        /**
         * Reads left before failure, decremented on every call including the failing ones.
         */
        int readsLeft;

        Tone(AudioRecord record, int readsLeft) {
            this.record = record;
            this.rate = record.getSampleRate();
            this.channels = record.getChannelCount();
            this.readsLeft = readsLeft;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            // The check uses the value before the decrement, so readsLeft 8 gives eight good reads
            // and the ninth call returns the error.
            if (readsLeft-- <= 0) {
                return -3; // AudioRecord.ERROR_INVALID_OPERATION: the device went away
            }
            // size counts shorts over all channels, so 4096 shorts in stereo are 2048 frames, each
            // holding the same value in both channels; a leftover odd short is not filled or
            // counted.
            int n = size / channels;
            for (int i = 0; i < n; i++) {
                // The amplitude is 8000 of 32767, and the phase uses the absolute frame index
                // frames + i, so the wave carries on across reads.
                short v = (short) (8000 * Math.sin(2 * Math.PI * TONE_HZ * (frames + i) / rate));
                Arrays.fill(data, offset + i * channels, offset + (i + 1) * channels, v);
            }
            frames += n;
            // Milliseconds until the frames handed out so far are due: 44100 frames at 44100 Hz
            // are due 1 s after start, so at 0.4 s the read sleeps 600 ms; a source running behind
            // gets a negative value and does not sleep.
            long wait = (start + frames * 1_000_000_000L / rate - System.nanoTime()) / 1_000_000;
            try {
                Thread.sleep(Math.max(0, wait));
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the recording thread can still see it.
                Thread.currentThread().interrupt();
            }
            return n * channels;
        }
    }

    private Tone tone;
    private ActivityController<MainActivity> controller;
    /**
     * Read when each new Tone is made; MAX_VALUE keeps the microphone working for any test length,
     * and the failure test lowers it before its third start.
     */
    private int readsBeforeFailure = Integer.MAX_VALUE;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Each later Host.deliverStartedServices call gets this same instance, so the test can
        // read its state and elapsed time.
        service = Host.prepare();
        // The same AudioRecord keeps its Tone; a new AudioRecord gets a fresh Tone with phase 0
        // and the current readsBeforeFailure.
        ShadowAudioRecord.setSourceProvider(record -> tone != null && tone.record == record ? tone
                : (tone = new Tone(record, readsBeforeFailure)));
        // Only intents with this exact action are collected, so the string must match what the
        // service broadcasts.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("com.tohsoft.record.intent.filter.broadcast"));
    }

    @After
    public void tearDown() {
        // Ends any recording a test left running before its source is removed.
        RecorderService.stopRecording(ctx);
        ShadowAudioRecord.clearSource();
        // LocalBroadcastManager outlives the test: deliver what is pending and let the screen go.
        shadowOf(Looper.getMainLooper()).idle();
        if (controller != null) {
            // controller is set only by tests that build MainActivity; those screens are taken
            // down through the normal lifecycle order.
            controller.pause().stop().destroy();
        }
    }

    /** Lets real time pass for the recording thread while the main looper runs along. */
    private static void run(long ms) throws InterruptedException {
        // Works in 20 ms steps: the sleep lets the recording thread run in real time, and idleFor
        // advances the main looper's clock by the same amount so timers posted there fire. The
        // loop can overrun the end by up to one step.
        for (long end = System.nanoTime() + ms * 1_000_000L; System.nanoTime() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private MainActivity launchAndRecord(long ms) throws InterruptedException {
        return record(launch(), ms);
    }

    private MainActivity record(MainActivity activity, long ms) throws InterruptedException {
        // Runs work posted during launch before the click, so the record button sees a finished
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_record).performClick();
        // Without this the start intent sent by the click stays queued and the prepared service
        // never starts.
        Host.deliverStartedServices(service);
        run(ms);
        return activity;
    }

    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static SettingActivity openSettings(MainActivity activity) {
        activity.findViewById(R.id.layout_open_settings).performClick();
        return Robolectric.buildActivity(SettingActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private Notification notification() {
        // Returns null when no notification with this id is posted, which lets tests check that
        // one was removed or never shown.
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(62343238);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void recordShowsTimerLevelsAndNotification() throws Exception {
        // After 1.3 s the timer has counted one full second, hence "00:01".
        MainActivity activity = launchAndRecord(1300);
        assertTrue(RecorderService.isRecording());
        assertEquals("00:01", text(activity, R.id.recoder_timer));
        assertTrue(((BarLevelDrawable) activity.findViewById(R.id.bar_level_drawable_view)).getLevel() > 0);
        assertNotNull(notification());
        assertTrue(RecorderService.getFilePath().endsWith(".mp3"));
        // The first broadcast after starting carries is_recording true.
        assertEquals(Boolean.TRUE, broadcasts.get(0).getExtras().get("is_recording"));
    }

    @Test
    public void recorderThatCannotStartLeavesTheScreenIdle() throws Exception {
        File dir = new File(RecorderPrefs.getRecordingPath(ctx));
        dir.getParentFile().mkdirs();
        // A plain file takes the folder's path, so the recorder cannot create its output there.
        assertTrue(dir.createNewFile()); // a file where the folder should be
        // With 0 ms, run does nothing, so only the click and the service delivery happen.
        MainActivity activity = launchAndRecord(0);
        assertEquals(View.GONE, activity.findViewById(R.id.btn_pause_record).getVisibility());
        assertEquals(activity.getString(R.string.cannot_save_file),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void recordAndPauseBeforeTheServiceConnects() throws Exception {
        // As when the screen is recreated: the binding is asked for but not yet delivered.
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        MainActivity activity = controller.get();
        // The click must start recording, and show the pause button, with no connection to the
        // service yet.
        activity.findViewById(R.id.btn_record).performClick();
        assertTrue(RecorderService.isRecording());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_pause_record).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.findViewById(R.id.btn_pause_record).performClick();
        Host.deliverStartedServices(service);
        run(1300);
        assertEquals("00:01", text(activity, R.id.recoder_timer));
    }

    @Test
    public void remainingTimeKeepsTheBitrateWhenTheScreenComesBack() throws Exception {
        RecorderPrefs.setQuality(ctx, 5); // 64 kbps, 8 KB a second
        MainActivity activity = launchAndRecord(300);
        // Pausing and resuming the screen makes it work out the remaining time again: 131056 s is
        // 36 h (129600 s) plus 1456 s, that is 24 min 16 s, so "36:24:16".
        controller.pause().resume();
        // 1 GiB less the 32 blocks held back: 1048448 KB / 8 = 131056 s.
        assertEquals(activity.getString(R.string.Recording_remain) + " 36:24:16", text(activity, R.id.recoder_remain));
    }

    @Test
    public void notificationSettingIsKeptAndFollowedByTheNextRecording() throws Exception {
        MainActivity activity = launch();
        // The first click turns the notification off; a fresh settings screen then reads the saved
        // value into its toggle.
        openSettings(activity).findViewById(R.id.layout_enable_notification).performClick();
        ToggleButton toggle = openSettings(activity).findViewById(R.id.toggle_show_notification);
        assertFalse(toggle.isChecked());
        record(activity, 300);
        assertTrue(RecorderService.isRecording());
        assertNull(notification());
        // A second click on record stops the running recording before the setting is turned back
        // on.
        activity.findViewById(R.id.btn_record).performClick();
        openSettings(activity).findViewById(R.id.layout_enable_notification).performClick();
        record(activity, 300);
        assertNotNull(notification());
    }

    @Test
    public void notificationTapBringsBackTheRunningScreen() throws Exception {
        launchAndRecord(300);
        // Sending the content intent starts an activity, which the application's shadow records.
        notification().contentIntent.send();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Both flags must be set, so the running MainActivity is brought forward instead of a
        // second one being stacked on it.
        int reuse = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        assertEquals(reuse, open.getFlags() & reuse);
    }

    @Test
    public void fullStorageStopsOnceWithTheWarningAndOneRenameDialog() throws Exception {
        MainActivity activity = launchAndRecord(600);
        // The file has taken all the free blocks but the 32 held back.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 524288, 32, 32);
        // The timer looks at the storage once a second of recording.
        for (int i = 0; i < 50 && RecorderService.isRecording(); i++) {
            // Polls in 100 ms steps, at most 50 times (5 s), and stops once recording has ended.
            run(100);
        }
        // Gives the stop's warning and rename dialog time to be posted and shown.
        run(200);
        assertFalse(RecorderService.isRecording());
        assertEquals(activity.getString(R.string.storage_is_full),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Counts only rename dialogs still showing; a second stop would bring the count to 2.
        int renameDialogs = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.edt_file_name) != null) {
                renameDialogs++;
            }
        }
        assertEquals(1, renameDialogs);
    }

    @Test
    public void pauseStopsTheTimerAndResumeFromTheNotificationGoesOn() throws Exception {
        MainActivity activity = launchAndRecord(600);
        activity.findViewById(R.id.btn_pause_record).performClick();
        run(300);
        // Elapsed time is in tenths of a second, as stopLeavesAPlayableMp3AndOffersRename divides
        // it by 10.
        int paused = service.getElapsedTime();
        run(600);
        // 600 ms more while paused leaves the count unchanged.
        assertEquals(paused, service.getElapsedTime());
        assertEquals(activity.getString(R.string.btn_stop), text(activity, R.id.tv_player_title));
        // The notification follows the pause and offers to resume; its button reaches the service.
        Notification.Action action = notification().actions[0];
        assertEquals(activity.getString(R.string.recorder_resume), action.title.toString());
        // Sends the action's pending intent; the service only receives it when the next line
        // delivers started services.
        action.actionIntent.send();
        Host.deliverStartedServices(service);
        run(600);
        assertEquals(RecorderService.RecordState.START, service.state);
        // 600 ms of resumed recording must add at least 4 tenths.
        assertTrue(service.getElapsedTime() >= paused + 4);
        assertEquals(activity.getString(R.string.notification_recording), text(activity, R.id.tv_player_title));
    }

    @Test
    public void stopLeavesAPlayableMp3AndOffersRename() throws Exception {
        MainActivity activity = launchAndRecord(1500);
        activity.findViewById(R.id.btn_record).performClick();
        // Lets the stop's posted work run: the notification is removed and the rename dialog
        // appears.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RecorderService.isRecording());
        assertNull(notification());
        double seconds = service.getElapsedTime() / 10.0;
        short[] pcm = decodeMp3(new File(RecorderService.getFilePath()), 44100);
        // The decoded length in seconds (samples / 44100) must match the service's elapsed time
        // within 0.25 s.
        assertEquals(seconds, pcm.length / 44100.0, 0.25);
        assertEquals(TONE_HZ, frequency(pcm, 44100), 20);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.edt_file_name));
    }

    @Test
    public void oggChosenGivesAnOggOpusFile() throws Exception {
        // true selects OGG for the next recording.
        RecorderPrefs.setRecordType(ctx, true);
        MainActivity activity = launchAndRecord(1200);
        activity.findViewById(R.id.btn_record).performClick();
        File file = new File(RecorderService.getFilePath());
        assertTrue(file.getName().endsWith(".ogg"));
        short[] pcm = decodeOpus(file);
        // Opus always decodes at 48000 Hz here, so the length is samples / 48000.
        assertEquals(service.getElapsedTime() / 10.0, pcm.length / 48000.0, 0.25);
        assertEquals(TONE_HZ, frequency(pcm, 48000), 20);
    }

    @Test
    public void settingsAndFilesWaitForTheRecordingAndBackGoesHome() throws Exception {
        MainActivity activity = launchAndRecord(300);
        // Both clicks come while recording, so each one only shows please_stop_record and two
        // toasts are counted.
        activity.findViewById(R.id.layout_open_settings).performClick();
        activity.findViewById(R.id.layout_open_list_file).performClick();
        assertEquals(activity.getString(R.string.please_stop_record), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        // Back while recording sends the user home and leaves the activity open instead of
        // finishing it.
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        // Stops the recording, after which both screens open normally.
        activity.findViewById(R.id.btn_record).performClick();
        activity.findViewById(R.id.layout_open_settings).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.layout_open_list_file).performClick();
        assertEquals(ListFileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lockLayoutUntilRecordAudioIsGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = launch();
        View lock = activity.findViewById(R.id.lock_permiss_layout);
        assertEquals(View.VISIBLE, lock.getVisibility());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // 0 in the results is PERMISSION_GRANTED; the request code must be the one the activity
        // checks.
        activity.onRequestPermissionsResult(9978, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertEquals(View.GONE, lock.getVisibility());
    }

    @Test
    public void failuresEndTheRecordingAndReportAnErrorCode() throws Exception {
        File dir = new File(RecorderPrefs.getRecordingPath(ctx));
        dir.mkdirs();
        // A rate the microphone refuses (an unknown quality level gives 128 Hz): nothing is left.
        File refused = new File(dir, "refused.mp3");
        assertTrue(refused.createNewFile()); // as RecorderController makes it
        RecorderService.startRecording(ctx, refused.getPath(), -1, 16, 128, 128, 5, 1, false);
        assertFalse(RecorderService.isRecording());
        // The refused start removes the file that was made in advance.
        assertFalse(refused.exists());
        // The output cannot be written.
        RecorderService.startRecording(ctx, new File(dir, "no/such/dir.mp3").getPath(), -1, 16, 44100, 128, 5, 1, false);
        assertFalse(RecorderService.isRecording());
        // The microphone fails while recording: what came before is kept as a whole file.
        File cut = new File(dir, "cut.mp3");
        // The next start makes a new Tone that fails after eight reads.
        readsBeforeFailure = 8;
        RecorderService.startRecording(ctx, cut.getPath(), -1, 16, 22050, 64, 5, 2, false);
        run(1200);
        assertFalse(RecorderService.isRecording());
        short[] pcm = decodeMp3(cut, 22050);
        assertEquals(0.8, pcm.length / 22050.0, 0.15);
        int peak = 0;
        for (short v : pcm) {
            peak = Math.max(peak, Math.abs(v));
        }
        assertEquals(16000, peak, 1600); // the tone's 8000 at a gain of 2
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> extras = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Each broadcast becomes its error code when it has one, or else its is_recording
            // flag, with true as the default.
            extras.add(intent.hasExtra("error_code") ? intent.getIntExtra("error_code", 0) : intent.getBooleanExtra("is_recording", true));
        }
        // In order: the refused rate gives error 1 and not recording, the unwritable file gives
        // error 2 and not recording, and the third start gives recording and then error 1 and not
        // recording when the microphone fails.
        assertEquals(Arrays.<Object>asList(1, false, 2, false, true, 1, false), extras);
    }

    private static short[] decodeMp3(File file, int expectedRate) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        MPGLib mpg = new MPGLib();
        Interface mpgInterface = new Interface();
        Common common = new Common();
        mpg.setModules(mpgInterface, common);
        mpgInterface.setModules(new VBRTag(), common);
        MPGLib.mpstr_tag decoder = mpg.hip_decode_init();
        short[] left = new short[4608], right = new short[4608];
        MP3Data data = new MP3Data();
        short[] out = new short[0];
        // The first call may only read the header; 0 afterwards means the stream has ended.
        int n = mpg.hip_decode1_headers(decoder, bytes, bytes.length, left, right, data);
        do {
            // Only the left channel is collected.
            out = Arrays.copyOf(out, out.length + n);
            System.arraycopy(left, 0, out, out.length - n, n);
            n = mpg.hip_decode1_headers(decoder, bytes, 0, left, right, data);
        } while (n > 0);
        // data.samplerate is filled in from the stream's header while decoding.
        assertEquals(expectedRate, data.samplerate);
        return out;
    }

    private static short[] decodeOpus(File file) throws Exception {
        OpusFile opus = new OpusFile(file);
        assertEquals(1, opus.getInfo().getNumChannels());
        OpusDecoder decoder = new OpusDecoder(48000, 1);
        // 5760 samples are 120 ms at 48 kHz, the longest Opus frame.
        short[] pcm = new short[5760];
        short[] out = new short[0];
        OpusAudioData packet;
        while ((packet = opus.getNextAudioPacket()) != null) {
            byte[] data = packet.getData();
            // false turns off forward error correction, so each packet decodes on its own.
            int n = decoder.decode(data, 0, data.length, pcm, 0, pcm.length, false);
            out = Arrays.copyOf(out, out.length + n);
            System.arraycopy(pcm, 0, out, out.length - n, n);
        }
        opus.close();
        return out;
    }

    /** Frequency from zero crossings, leaving out the encoder's quiet start and end. */
    private static double frequency(short[] pcm, int rate) {
        // Skips rate / 10 samples, 0.1 s, at each end.
        int from = rate / 10, to = pcm.length - rate / 10, crossings = 0;
        for (int i = from + 1; i < to; i++) {
            // A sign change counts as one crossing; a sine gives two per period.
            if ((pcm[i - 1] < 0) != (pcm[i] < 0)) {
                crossings++;
            }
        }
        // Crossings / 2 are periods, divided by the span in seconds; at 44100 Hz, 2000 crossings
        // over 1 s give 1000 Hz.
        return crossings / 2.0 / ((to - from - 1) / (double) rate);
    }
}
