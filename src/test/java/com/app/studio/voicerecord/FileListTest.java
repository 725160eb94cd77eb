/*
 * Exercises the recordings list screen and the file player screen under Robolectric, against a
 * recordings folder that setUp fills with two audio files whose durations are registered with the
 * media shadows, plus a text file. Every activity is started through launch, which keeps its
 * controller so tearDown can close it and reset the recorder service's static path before the next
 * test. Because the main looper is paused, the helpers must idle it or move its clock explicitly.
 * row measures and lays out the list to get real row views, menu long-presses a row and taps an
 * entry in the dialog that opens, and yes confirms the newest alert. playFor steps the clock one
 * task at a time so a player that keeps reporting errors fails the check instead of hanging.
 */
package com.app.studio.voicerecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.recording.prefs.RecorderPrefs;

import com.android.misoundrecorder.RecorderService;
import com.app.studio.voicerecord.utils.AppConstants;
import com.app.studio.voicerecord.utils.FileSharer;
import com.app.studio.voicerecord.utils.ItemList;
import com.milelia.ringdroid2.RingtoneEditActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 12 (file list) and 13 (player screen), with the rename and delete rules and a failing file. */
@RunWith(RobolectricTestRunner.class)
public class FileListTest {
    /**
     * Application context, used for the recordings path, the media shadows and local broadcasts.
     */
    private Context ctx;
    /**
     * dir is the folder RecorderPrefs reports. mp3 is dated now and ogg one day earlier, and the
     * assertions expect mp3 at row 0 and ogg at row 1.
     */
    private File dir, mp3, ogg;
    /**
     * Every controller started through launch, kept so tearDown can destroy each one.
     */
    private final List<ActivityController<?>> launched = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The list loads on AsyncTasks: run their background part at once, the rest on the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ctx = RuntimeEnvironment.getApplication();
        dir = new File(RecorderPrefs.getRecordingPath(ctx));
        dir.mkdirs();
        // Taken once so both timestamps come from the same instant; 86400000 ms is 24 × 60 × 60 ×
        // 1000, one day.
        long now = System.currentTimeMillis();
        // 3000 bytes and 125000 ms: the first row is expected to show "3KB" and "02:05".
        mp3 = recording("a.mp3", 3000, 125000, now);
        ogg = recording("b.ogg", 1000, 5000, now - 86400000L);
        // A non-audio file in the same folder; the list count of 2 shows the list leaves it out.
        write(new File(dir, "notes.txt"), 10);
    }

    /** Activities are closed after each test: LocalBroadcastManager outlives it. */
    @After
    public void tearDown() {
        // Pausing, stopping and destroying each activity lets its receivers unregister, since the
        // broadcast manager is shared with the next test.
        for (ActivityController<?> c : launched) {
            c.pause().stop().destroy();
        }
        // Without this reset, the recording flag and file path would carry over into the next
        // test.
        RecorderService.stopRecording(ctx);
        RecorderService.setFilePath(null);
        // Runs the tasks that the destroy and stop calls posted.
        idle();
    }

    /**
     * setup drives the activity through create, start and resume before the controller is kept for
     * tearDown.
     */
    private <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        launched.add(c);
        return c.get();
    }

    /** Writes a file and tells the media player and the metadata reader its duration. */
    private File recording(String name, int bytes, int durationMs, long modified) throws Exception {
        File f = new File(dir, name);
        write(f, bytes);
        f.setLastModified(modified);
        // Keyed by absolute path, so a player given the path as its data source reports this
        // duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // Keyed by the file Uri instead, so a duration read through the metadata retriever also
        // resolves.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ctx, Uri.fromFile(f)),
                9, String.valueOf(durationMs));
        return f;
    }

    /**
     * Writes the given number of zero bytes; only the file's size matters to the list.
     */
    private static void write(File f, int bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
    }

    /**
     * Runs every task that is already due, without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the clock forward by ms, running each task scheduled within that span, such as
     * progress ticks.
     */
    private static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.list_file);
    }

    private static View row(Activity a, int position) {
        // Idling first lets pending adapter updates reach the list before its children are read.
        idle();
        ListView list = list(a);
        // The list has no children until it is measured and laid out; a fixed 480×800 size gives
        // every row room in these tests.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Children exist only for visible rows, so the adapter position is shifted by the first
        // visible position.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks an entry of its menu. */
    private static void menu(Activity a, int position, int entry) {
        // The long press opens a dialog, and the entry id is looked up in that newest dialog.
        row(a, position).findViewById(R.id.my_rl2).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        idle();
    }

    private static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(alert).getMessage().toString();
        // The alert is dismissed so it does not stay open over the next step.
        alert.dismiss();
        return message;
    }

    private static void yes() {
        // Clicks the positive button of the newest alert, then idles so the work that follows the
        // confirmation runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void assertChooserFor(Intent started, File file) {
        // A share is expected to be a chooser that wraps ACTION_SEND, with the file's Uri as the
        // stream.
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.fromFile(file), uri);
    }

    @Test
    public void listShowsPlaysSelectsAndServesTheRowMenu() {
        ListFileActivity a = launch(ListFileActivity.class, null);
        // The background part of the load ran inline, so idling runs the part that fills the list.
        idle();
        assertEquals(2, list(a).getCount());
        View first = row(a, 0);
        assertEquals("a.mp3", text(first, R.id.tv_file_name));
        assertEquals("3KB", text(first, R.id.tv_kb));
        // The date is expected in java.sql.Date's yyyy-mm-dd form.
        assertEquals(new java.sql.Date(mp3.lastModified()).toString(), text(first, R.id.tv_time));
        // 125000 ms is 2 min 5 s, so the label reads "02:05"; likewise 5000 ms reads "00:05".
        assertEquals("02:05", text(first, R.id.tv_total_time));
        assertEquals("b.ogg", text(row(a, 1), R.id.tv_file_name));
        assertEquals("00:05", text(row(a, 1), R.id.tv_total_time));
        View buttons = a.findViewById(R.id.layout_button_container);
        // The bottom buttons stay hidden until a row is selected.
        assertEquals(View.GONE, buttons.getVisibility());

        // Inline play selects the row: the option line and delete/edit/send show; time runs.
        first.findViewById(R.id.btn_listview_play).performClick();
        // Just over two seconds lets the progress ticks run. The zero-padded mm:ss text compares
        // correctly as a plain string.
        wait(2050);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        assertTrue(a.findViewById(R.id.btn_player_delete).isEnabled()
                && a.findViewById(R.id.btn_player_edit).isEnabled()
                && a.findViewById(R.id.btn_player_send).isEnabled());
        // The row is fetched again because selection can rebind the list's children.
        View playing = row(a, 0);
        assertEquals(View.VISIBLE, playing.findViewById(R.id.layout_row_option).getVisibility());
        TextView clock = playing.findViewById(R.id.tv_player_start_time_play);
        assertTrue(clock.getText().toString().compareTo("00:01") >= 0);
        // A second tap stops playback, so another 2050 ms leaves the clock text unchanged.
        playing.findViewById(R.id.btn_listview_play).performClick();
        String stopped = clock.getText().toString();
        wait(2050);
        assertEquals(stopped, clock.getText().toString());

        // Play from the menu of row 1 opens FilePlayActivity, with the list and the chosen
        // position passed in a bundle.
        menu(a, 1, R.id.layout_menu_play);
        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals(FilePlayActivity.class.getName(), player.getComponent().getClassName());
        ItemList items = (ItemList) player.getBundleExtra("bundle_object").getSerializable("bundle_data");
        assertEquals(1, items.getPosition());

        menu(a, 0, R.id.layout_menu_share);
        assertChooserFor(shadowOf(a).getNextStartedActivity(), mp3);

        // Confirming the delete removes ogg from disk and leaves one row.
        menu(a, 1, R.id.layout_menu_delete);
        yes();
        assertFalse(ogg.exists());
        assertEquals(1, list(a).getCount());
    }

    @Test
    public void aTapDuringAReloadADeleteWhilePlayingAndTheSelectionExtras() throws Exception {
        // Collects every broadcast sent on the media-choice action during the test.
        List<Intent> chosen = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                chosen.add(intent);
            }
        };
        // Registered before launch, so the broadcasts sent while the list first loads are caught.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver,
                new IntentFilter(AppConstants.mediaChangeChooseAction));
        // Every player the app creates is kept so none can be left started at the end.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ListFileActivity a = launch(ListFileActivity.class, null);
        idle();

        // A tap while a reload runs acts on the row shown, until the list is told of the new one.
        View shown = row(a, 0);
        // Dated one second in the future, the new file is expected at row 0 once the list reloads.
        recording("c.mp3", 10, 1000, System.currentTimeMillis() + 1000);
        // The synchronous send starts a reload at once, while the old row view is still the one on
        // screen.
        LocalBroadcastManager.getInstance(a).sendBroadcastSync(new Intent(AppConstants.stopRecordSaveAction));
        shown.findViewById(R.id.my_rl2).performClick();
        ItemList items = (ItemList) shadowOf(a).getNextStartedActivity().getBundleExtra("bundle_object")
                .getSerializable("bundle_data");
        // The opened item is mp3, the file of the tapped row, not c.mp3, which now holds that
        // position in the new data.
        assertEquals(mp3, items.getItems().get(items.getPosition()).getFile());
        // row idles, so the reload completes and the list then shows three files with c.mp3 first.
        assertEquals("c.mp3", text(row(a, 0), R.id.tv_file_name));
        assertEquals(3, list(a).getCount());

        // Deleting the file that plays stops it; the next one does not start.
        row(a, 0).findViewById(R.id.btn_listview_play).performClick();
        a.findViewById(R.id.btn_player_delete).performClick();
        yes();
        assertEquals(2, list(a).getCount());
        // No created player may still be started, so neither the deleted file nor the next one is
        // playing.
        for (ShadowMediaPlayer p : players) {
            assertFalse(p.getState() == ShadowMediaPlayer.State.STARTED);
        }

        // Receivers hear the load-finished marker and the selected row's sync state.
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
        assertTrue(chosen.stream().anyMatch(i -> i.hasExtra(AppConstants.mediaFileLoadedExtra)));
        assertTrue(chosen.stream().anyMatch(i -> i.hasExtra(AppConstants.mediaChangeChooseExtra)));
    }

    @Test
    public void renameAndDeleteRulesAndTheMainScreen() throws Exception {
        // c.mp3 is the existing name a rename must not take.
        File taken = new File(dir, "c.mp3");
        write(taken, 10);
        taken.setLastModified(ogg.lastModified() - 86400000L);
        // Binds the recorder service and grants the permissions the main screen needs.
        RecorderService service = Host.prepare();
        // Marks mp3 as the current recording, so the main screen's status shows its path and must
        // follow the rename and delete.
        RecorderService.setFilePath(mp3.getAbsolutePath());
        MainActivity main = launch(MainActivity.class, null);
        ListFileActivity a = launch(ListFileActivity.class, null);
        idle();
        TextView status = main.findViewById(R.id.recoder_status);

        menu(a, 0, R.id.layout_menu_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.edt_file_name);
        // The field is filled with the name without its extension.
        assertEquals("a", name.getText().toString());
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // An empty name keeps the dialog open and shows no new alert, so the latest alert stays
        // the same object.
        name.setText("");
        rename.findViewById(R.id.btn_ok).performClick();
        assertTrue(rename.isShowing());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        // A 51-character name, a name with a colon and the taken name "c" are each refused with
        // its own warning, in matching order.
        String[] refused = {"x".repeat(51), "a:b", "c"};
        int[] warnings = {R.string.file_name_too_long, R.string.invalid_file_name,
                R.string.title_warning_file_exist};
        for (int i = 0; i < refused.length; i++) {
            name.setText(refused[i]);
            rename.findViewById(R.id.btn_ok).performClick();
            assertEquals(a.getString(warnings[i]), alertMessage());
            assertTrue(mp3.exists());
        }
        // An accepted name keeps the .mp3 extension.
        name.setText("talk");
        rename.findViewById(R.id.btn_ok).performClick();
        idle();
        String renamed = new File(dir, "talk.mp3").getAbsolutePath();
        assertTrue(new File(renamed).exists() && !mp3.exists());
        assertEquals("talk.mp3", text(row(a, 0), R.id.tv_file_name));
        // The main screen's status now shows the new path.
        assertEquals(renamed, status.getText().toString());

        // The bottom delete button removes talk.mp3, and the main status is cleared and hidden.
        a.findViewById(R.id.btn_player_delete).performClick();
        yes();
        assertFalse(new File(renamed).exists());
        assertEquals("", status.getText().toString());
        assertEquals(View.GONE, status.getVisibility());

        // Sharing fails for a null path and for a path whose file is gone.
        assertFalse(FileSharer.shareFile(a, null));
        assertFalse(FileSharer.shareFile(a, renamed));
        a.finish();

        // The file being recorded is neither deleted nor renamed.
        main.findViewById(R.id.btn_record).performClick();
        Host.deliverStartedServices(service);
        assertTrue(RecorderService.isRecording());
        File recording = new File(RecorderService.getFilePath());
        ListFileActivity b = launch(ListFileActivity.class, null);
        // The newest file, the one being recorded, is at row 0.
        assertEquals(recording.getName(), text(row(b, 0), R.id.tv_file_name));
        menu(b, 0, R.id.layout_menu_delete);
        assertEquals(b.getString(R.string.delete_warning_recording), alertMessage());
        menu(b, 0, R.id.layout_menu_rename);
        assertEquals(b.getString(R.string.rename_warning_recording), alertMessage());
        assertTrue(recording.exists());
    }

    /**
     * Plays on for ms, a task at a time: a failure reported again and again holds the clock, and
     * then this gives up and returns false.
     */
    private static boolean playFor(int ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The deadline is on the looper's uptime clock, which runOneTask and idleFor both advance.
        long end = SystemClock.uptimeMillis() + ms;
        // Capped at 1000 tasks: a player whose every call reports a new error keeps posting work
        // without the clock reaching end, so the loop gives up and returns false.
        for (int tasks = 0; tasks < 1000; tasks++) {
            Duration next = looper.getNextScheduledTaskTime();
            // A zero time means no task is queued. In that case, or when the next task falls after
            // end, the clock jumps to end and the run counts as done.
            if (next.isZero() || next.toMillis() > end) {
                looper.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()));
                return true;
            }
            // Runs the next task, moving the clock to its scheduled time.
            looper.runOneTask();
        }
        return false;
    }

    @Test
    public void aFileThatFailsWhilePlayingStopsOnceAndBothScreensGoOn() {
        // Playback of mp3 reports an unknown error 500 ms in.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(mp3.getAbsolutePath()))
                .scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // As on Android, a call on a player in its error state reports a new error.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        ListFileActivity a = launch(ListFileActivity.class, null);
        // One second of play crosses the error; playFor returning true shows the error did not
        // loop.
        row(a, 0).findViewById(R.id.btn_listview_play).performClick();
        assertTrue(playFor(1000));
        // The second row then plays on, and its clock reaches "00:01" after 1050 ms.
        row(a, 1).findViewById(R.id.btn_listview_play).performClick();
        assertTrue(playFor(1050));
        assertEquals("00:01", text(row(a, 1), R.id.tv_player_start_time_play));

        // The player screen opens on the failing file, hits the same error, and can still step to
        // the next file and play it for over a second.
        row(a, 0).findViewById(R.id.my_rl2).performClick();
        FilePlayActivity p = launch(FilePlayActivity.class, shadowOf(a).getNextStartedActivity());
        assertTrue(playFor(1000));
        p.findViewById(R.id.btn_next).performClick();
        assertTrue(playFor(1050));
        assertTrue(((SeekBar) p.findViewById(R.id.seekbar)).getProgress() >= 1000);
    }

    @Test
    public void playerPlaysSeeksStepsSharesCutsAndDeletes() {
        ListFileActivity list = launch(ListFileActivity.class, null);
        // Tapping a row opens the player for that row's file.
        row(list, 0).findViewById(R.id.my_rl2).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        FilePlayActivity p = launch(FilePlayActivity.class, open);
        idle();
        TextView time = p.findViewById(R.id.current_time);
        SeekBar bar = p.findViewById(R.id.seekbar);
        // 125000 ms shows as "02:05" and becomes the seek bar's maximum.
        assertEquals("02:05", ((TextView) p.findViewById(R.id.duration)).getText().toString());
        assertEquals(125000, bar.getMax());
        // Playback starts on its own, so after 2050 ms the position is past one second.
        wait(2050);
        assertTrue(bar.getProgress() > 1000);
        // Paused, the position stands still: +3 s, two seconds later -3 s is back where it was.
        p.findViewById(R.id.btn_play_pause).performClick();
        p.findViewById(R.id.btn_forward).performClick();
        int forward = bar.getProgress();
        wait(2000);
        p.findViewById(R.id.btn_rewind).performClick();
        assertEquals(forward - 3000, bar.getProgress());
        assertEquals(p.formatTime(forward - 3000), time.getText().toString());
        // Resumed, one more second moves the position past where the rewind left it.
        p.findViewById(R.id.btn_play_pause).performClick();
        wait(1000);
        assertTrue(bar.getProgress() > forward - 2500);

        TextView name = p.findViewById(R.id.file_name);
        View cut = p.findViewById(R.id.btn_cut);
        // mp3 is the first item, so previous only shows a toast; next moves to b.ogg, and from
        // there next shows a toast.
        p.findViewById(R.id.btn_previous).performClick();
        assertEquals(p.getString(R.string.nothing_to_previous), ShadowToast.getTextOfLatestToast());
        p.findViewById(R.id.btn_next).performClick();
        assertEquals("b.ogg", name.getText().toString());
        // The cut button is hidden for b.ogg and shown again for a.mp3.
        assertEquals(View.GONE, cut.getVisibility());
        p.findViewById(R.id.btn_next).performClick();
        assertEquals(p.getString(R.string.nothing_to_next), ShadowToast.getTextOfLatestToast());
        p.findViewById(R.id.btn_previous).performClick();
        assertEquals("a.mp3", name.getText().toString());
        assertEquals(View.VISIBLE, cut.getVisibility());

        cut.performClick();
        Intent edit = shadowOf(p).getNextStartedActivity();
        assertEquals(RingtoneEditActivity.class.getName(), edit.getComponent().getClassName());
        // The editor gets the plain absolute path as its data, not a file Uri.
        assertEquals(mp3.getAbsolutePath(), edit.getData().toString());
        p.findViewById(R.id.btn_share).performClick();
        assertChooserFor(shadowOf(p).getNextStartedActivity(), mp3);

        // Deleting finishes the player, and idling lets the list reload to one row.
        p.findViewById(R.id.btn_delete).performClick();
        yes();
        assertFalse(mp3.exists());
        assertTrue(p.isFinishing());
        idle();
        assertEquals(1, list(list).getCount());
    }
}
