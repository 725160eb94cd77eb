/*
 * Lists audio recordings from a directory tree and from the saved recordings directory, shows one
 * row per file and plays one file at a time inside the list. Loading runs in two background steps:
 * LoadFilesTask builds the file list and swaps it in, then DurationTask reads each file's duration
 * into the same items and refreshes the rows. Playback state is shared across rows: bindSeekBar
 * points the progressBar, startTimeText and playButton fields at the row being played, and
 * startPlaying, updateProgress and stopPlaying then drive those views. A Handler tick every 100 ms
 * moves the seek bar while audio plays. Menu choices and selection changes go out as local
 * broadcasts, and opening a row hands the whole list to FilePlayActivity.
 */
package app.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.recording.prefs.RecorderPrefs;

import player.AudioPlayer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.misoundrecorder.RecorderService;
import com.app.studio.voicerecord.FilePlayActivity;
import com.app.studio.voicerecord.R;
import com.app.studio.voicerecord.utils.AppConstants;
import com.app.studio.voicerecord.utils.ItemList;
import com.app.studio.voicerecord.utils.RecordingItem;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Raw ArrayAdapter built with no items; getCount and getView read the adapter's own files list
 * instead of the superclass storage.
 */
public class PlayerListAdapter extends ArrayAdapter {
    /**
     * Monitor for loadFiles; it covers only starting the task, not the background load itself.
     */
    private static String LOCK_LOAD_DATA = "lockLoadData";
    private static String LOCK = "lock";
    /**
     * Replaced as a whole when a load finishes; getFiles and FilePlayActivity receive this same
     * list.
     */
    private List<RecordingItem> files;
    private Activity activity;
    private String recordDir;
    private AudioPlayer audioPlayer;
    /**
     * Index of the selected row, or -1 when none is selected; getView highlights only this row.
     */
    private int playingPosition;
    /**
     * File started by the play button; notifyDataSetChanged checks whether it still exists.
     */
    private File playingFile;
    /**
     * These three views belong to whichever row bindSeekBar last bound, not to every row.
     */
    private SeekBar progressBar;
    private TextView startTimeText;
    private ImageButton playButton;
    private OnPlayPositionListener positionListener;
    private File directory;

    /**
     * Caches a row's child views; stored as the row view's tag so recycled rows skip the lookups.
     */
    class ViewHolder {
        public RelativeLayout itemLayout;
        public TextView fileNameText;
        public TextView durationText;
        public TextView totalTimeText;
        public TextView sizeText;
        public ImageButton playButton;
        public SeekBar seekBar;
        public TextView currentTimeText;
        public LinearLayout optionLayout;
        public RelativeLayout openLayout;
    }

    /**
     * The list stays empty, so getCount returns 0, until the load task started here finishes.
     */
    public PlayerListAdapter(Activity activity, File directory) {
        super(activity, R.layout.row_player_layout);
        this.files = new ArrayList<>();
        this.recordDir = RecorderService.getRecordDir();
        this.playingPosition = -1;
        this.playingFile = null;
        this.activity = activity;
        this.directory = directory;
        loadFiles();
    }

    /**
     * Releases any current player, binds this row's views, then prepares, seeks and starts a new
     * player. The start point comes from the row's seek bar: with progress 50 and a duration of
     * 200000 ms, count becomes 100000 and playback starts there. At progress 100 or more the count
     * already stored by the seek bar listener is used as it stands.
     */
    private void startPlaying(RecordingItem recordingItem, final ViewHolder viewHolder) {
        stopPlaying();

        try {
            // Must run before startTimeText and progressBar are used below, because those fields
            // are switched to this row here.
            bindSeekBar(recordingItem, viewHolder);
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            String path = recordingItem.getFile().getPath();
            this.audioPlayer = new AudioPlayer(getContext());
            this.audioPlayer.setPlaybackListener(new AudioPlayer.PlaybackListener() {
                @Override
                public void onPlaybackStopped(String dataSource) {
                    PlayerListAdapter.this.audioPlayer.stop();
                    PlayerListAdapter.this.playButton.setImageResource(R.drawable.player_play_state);
                }
            });

            startTimeText.setText("00:00");
            this.audioPlayer.setDataSource(path);
            this.audioPlayer.prepare();
            int duration = this.audioPlayer.getDuration();
            // The bar's range changes from the metadata length to the player's own duration.
            progressBar.setMax(duration);
            int progress = viewHolder.seekBar.getProgress();
            if (progress < 100) {
                recordingItem.setCount((progress * duration) / 100);
            }
            this.audioPlayer.seekTo(recordingItem.getCount());

            this.audioPlayer.start();
            // Starts the polling loop that keeps the bar and time text moving.
            updateProgress();

            // At the end of the file the bar goes back to 0 and the player is stopped and
            // released.
            this.audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (PlayerListAdapter.this.audioPlayer != null) {
                        PlayerListAdapter.this.progressBar.setProgress(0);
                    }
                    PlayerListAdapter.this.stopPlaying();
                }
            });

        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Seeks only while audio is playing; otherwise the position stays in the item's count, which
     * the seek bar listener keeps.
     */
    private void seekPlayer(int position) {
        try {
            if (this.audioPlayer != null && this.audioPlayer.isPlaying()) {
                this.audioPlayer.seekTo(position);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by formatDuration for values of one hour or more.
     */
    private String timeFormat = "%02d:%02d:%02d";
    /**
     * Builds a dialog with four options. Each option broadcasts its menu code and closes the
     * dialog. The play option also opens the full player at playingPosition, which the long-press
     * handler sets before calling this.
     */
    private void showItemMenu() {


        // No dialog is shown for an activity that is already closing.
        if (this.activity.isFinishing()) {
            return;
        }
        View itemMenuView = LayoutInflater.from(this.activity).inflate(R.layout.layout_item_recorded_file_menu, null, false);
        final AlertDialog menuDialog = new AlertDialog.Builder(this.activity).setView(itemMenuView).create();
        LinearLayout playLayout = itemMenuView.findViewById(R.id.layout_menu_play);
        LinearLayout deleteLayout = itemMenuView.findViewById(R.id.layout_menu_delete);
        LinearLayout renameLayout = itemMenuView.findViewById(R.id.layout_menu_rename);
        LinearLayout shareLayout = itemMenuView.findViewById(R.id.layout_menu_share);

        playLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                broadcastMenuAction(AppConstants.openPlayerCode);
                openPlayer(PlayerListAdapter.this.getPlayingPosition());
                menuDialog.dismiss();
            }
        });

        deleteLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                broadcastMenuAction(AppConstants.deleteCode);
                menuDialog.dismiss();
            }
        });
        renameLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PlayerListAdapter.this.broadcastMenuAction(AppConstants.renameCode);
                menuDialog.dismiss();
            }
        });

        shareLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PlayerListAdapter.this.broadcastMenuAction(AppConstants.shareCode);
                menuDialog.dismiss();
            }
        });
        menuDialog.show();
        // Redraws the rows so that the long-pressed row shows its highlight and options.
        notifyDataSetChanged();
    }

    /**
     * Resets the bound button's icon and cancels the pending progress tick. It then stops and
     * releases the player and clears the field, so isPlaying returns false afterwards. Failures
     * are logged and ignored.
     */
    private void stopPlaying() {
        try {
            this.playButton.setImageResource(R.drawable.player_play_state);
            // Removed before release so that no queued tick runs against this player.
            this.handler.removeCallbacks(this.progressRunnable);
            if (this.audioPlayer != null) {
                this.audioPlayer.stop();
                this.audioPlayer.release();
                this.audioPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Handler handler = new Handler();
    /**
     * Each tick calls updateProgress, which posts the next tick, so the loop runs for as long as
     * audio plays. It ends at the first tick that finds no player or a stopped one.
     */
    Runnable progressRunnable = new Runnable() {
        public void run() {
            if (PlayerListAdapter.this.audioPlayer == null) {
                return;
            }
            if (!PlayerListAdapter.this.audioPlayer.isPlaying()) {
                return;
            }
            PlayerListAdapter.this.updateProgress();
        }
    };

    /**
     * Takes whole seconds, not milliseconds.
     */
    private void updateTimeText(long seconds) {
        this.startTimeText.setText(formatDuration(seconds));
    }

    /**
     * setWritable is a real change to the file, not just a check; a file whose permission cannot
     * be set is left out of the list.
     */
    private boolean isUsableFile(File file) {
        boolean canWrite = file.setWritable(true);
        return !file.isHidden() && isAudioFile(file) && canWrite;
    }

    /**
     * Recursive. Each directory's entries are sorted by last-modified time, oldest first, and then
     * read backwards. For example, files a at 100, c at 200 and b at 300 come out as b, c, a. A
     * subdirectory's recordings are inserted where that directory falls in the order. A null
     * listing gives an empty list.
     */
    private List<RecordingItem> listRecordFiles(File file) {
        ArrayList<RecordingItem> recordings = new ArrayList<>();
        File[] listFiles = file.listFiles();
        if (listFiles == null) {
            return recordings;
        }
        if (listFiles.length > 0) {
            try {
                Arrays.sort(listFiles, new Comparator() {
                    public int compareByModified(File file, File file2) {
                        return Long.compare(file.lastModified(), file2.lastModified());
                    }


                    public int compare(Object obj, Object obj2) {
                        return compareByModified((File) obj, (File) obj2);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Walk backwards so the most recently modified files come first
        for (int index = listFiles.length - 1; index >= 0; index--) {
            File child = listFiles[index];
            if (child.isDirectory()) {
                recordings.addAll(listRecordFiles(child));
            } else if (isUsableFile(child)) {
                recordings.add(new RecordingItem(child, false, "", false));
            }
        }
        return recordings;
    }

    /**
     * Takes seconds. 3725 gives "01:02:05", 3600 gives "01:00:00", and 125 gives "02:05".
     */
    private String formatDuration(long duration) {
        // Minutes are taken modulo 60 so the hour part is not counted twice; 3599 gives "59:59".
        if (duration >= 3600) {
            return String.format(Locale.US, this.timeFormat, duration / 3600, (duration / 60) % 60, duration % 60);
        } else {
            return String.format(Locale.US, "%02d:%02d", (duration / 60) % 60, duration % 60);
        }
    }

    /**
     * False when no player exists.
     */
    private boolean isPlaying() {
        if (this.audioPlayer == null) {
            return false;
        }
        return this.audioPlayer.isPlaying();
    }

    /**
     * Matches only all-lowercase or all-uppercase extensions, so "a.Mp3" is not listed.
     */
    private boolean isAudioFile(File file) {
        return file.getName().endsWith(".mp3") || file.getName().endsWith(".ogg") || file.getName().endsWith(".MP3") || file.getName().endsWith(".OGG");
    }

    /**
     * Highlights the row, records it as selected, informs the listener and broadcasts whether the
     * item is synced.
     */
    private void selectItem(RelativeLayout layout, int position) {
        layout.setBackgroundResource(com.banana.lib.R.color.dark_orange);
        setPlayingPosition(position);
        broadcastAction(AppConstants.mediaChangeChooseExtra, this.files.get(position).isSynced());
    }

    /**
     * Stops inline playback first, then passes the whole list and the start index to
     * FilePlayActivity. The list travels serialized inside a Bundle under "bundle_data", and that
     * Bundle goes in the intent under "bundle_object".
     */
    private void openPlayer(int position) {
        try {
            stopPlaying();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(this.activity, FilePlayActivity.class);
        ItemList itemList = new ItemList(this.files, position);
        Bundle bundle = new Bundle();
        bundle.putSerializable("bundle_data", itemList);
        intent.putExtra("bundle_object", bundle);
        activity.startActivity(intent);
    }



    /**
     * Does nothing when no player has been created.
     */
    public void stopPlayerIfActive() {
        if (this.audioPlayer != null) {
            stopPlaying();
        }
    }

    /**
     * Each call starts a new background load, and its result replaces the list when it finishes.
     */
    public void loadFiles() {
        try {
            synchronized (LOCK_LOAD_DATA) {
                Log.d("synchronized", LOCK_LOAD_DATA);
                new LoadFilesTask(this.directory).execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class LoadFilesTask extends AsyncTask {
        File directory;
        /**
         * Starts out as the adapter's current list, so if the listing fails, the same list is put
         * back.
         */
        List<RecordingItem> loadedFiles = PlayerListAdapter.this.files;

        public LoadFilesTask(File directory) {
            this.directory = directory;
        }

        /**
         * Runs off the main thread and builds a new list, then appends the files from the save
         * directory. The adapter's list is left alone until onLoadFinished.
         */
        protected String doInBackground ( java.lang.Object[] objArr ) {
            try {
                this.loadedFiles = listRecordFiles(this.directory);
                File saveDirectory = RecorderPrefs.getSaveDirectory(getContext());
                // Saved recordings come after those found under the given directory.
                if (saveDirectory != null) {
                    this.loadedFiles.addAll(listRecordFiles(saveDirectory));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }


        /**
         * Called from onPostExecute on the main thread, where the new list replaces the old one.
         * Durations are filled in afterwards by a second task working on the same list.
         */
        protected void onLoadFinished(String result) {
            try {
                PlayerListAdapter.this.files = this.loadedFiles;
                // Sent on the same action as selection changes, under the loaded-files extra.
                broadcastAction(AppConstants.mediaFileLoadedExtra, false);
                PlayerListAdapter.this.notifyDataSetChanged();
                // Gets the very list just installed, so its in-place updates appear after its own
                // refresh.
                new DurationTask(PlayerListAdapter.this.files).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the main thread, which is why the list is swapped and the views refreshed here.
         */
        protected void onPostExecute(Object result) {
            onLoadFinished((String) result);
        }

    }

    /**
     * Reads the position in milliseconds for the bar and whole seconds for the text. For example,
     * 65400 ms sets the bar to 65400 and shows "01:05". The next tick is posted even when nothing
     * plays, and that tick then returns without posting another.
     */
    public void updateProgress() {
        try {
            if (this.audioPlayer != null && this.audioPlayer.isPlaying()) {
                int currentPosition = this.audioPlayer.getCurrentPosition();
                this.progressBar.setProgress(currentPosition);
                updateTimeText(currentPosition / 1000);

            }
            this.handler.postDelayed(this.progressRunnable, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivered only within this app's process through LocalBroadcastManager.
     */
    public void broadcastAction(String extra, boolean value) {
        Intent intent = new Intent(AppConstants.mediaChangeChooseAction);
        intent.putExtra(extra, value);
        LocalBroadcastManager.getInstance(this.activity).sendBroadcast(intent);
    }

    /**
     * The receiver reads the menu code from actionMenuExtra.
     */
    public void broadcastMenuAction(int action) {
        Intent intent = new Intent(AppConstants.playerMenuAction);
        intent.putExtra(AppConstants.actionMenuExtra, action);
        LocalBroadcastManager.getInstance(this.activity).sendBroadcast(intent);
    }

    public void setPositionListener(OnPlayPositionListener onPlayPositionListener) {
        this.positionListener = onPlayPositionListener;
    }

    public interface OnPlayPositionListener {
        void onPositionChanged(int position);
    }

    /**
     * Changes the stored selection only; getView shows the change at the next redraw.
     */
    public void setPlayingPosition(int position) {
        this.playingPosition = position;
        if (this.positionListener != null) {
            this.positionListener.onPositionChanged(position);
        }
    }

    /**
     * Makes this row's views the shared playback views and sets the bar's range from the item's
     * stored length in ms. From then on, every progress change is written into the item's count
     * and shown as seconds. Touching the bar seeks the player to the bar's progress.
     */
    public void bindSeekBar(final RecordingItem recordingItem, final ViewHolder viewHolder) {
        this.startTimeText = viewHolder.currentTimeText;
        this.progressBar = viewHolder.seekBar;
        this.playButton = viewHolder.playButton;
        this.progressBar.setMax((int) recordingItem.getLength());
        this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This runs for changes made by updateProgress too, so count follows playback as
                // well as dragging.
                recordingItem.setCount(progress);
                PlayerListAdapter.this.updateTimeText(progress / 1000);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                PlayerListAdapter.this.seekPlayer(seekBar.getProgress());
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                PlayerListAdapter.this.seekPlayer(seekBar.getProgress());
            }
        });
    }

    /**
     * Reads the adapter's own list, so the size changes only when that list is replaced or
     * changed.
     */
    public int getCount() {
        return this.files.size();
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows are recycled, so the listeners below are attached again on every bind to capture the
     * current position and item.
     */
    public View getView(final int position, View view, ViewGroup viewGroup) {

        final RecordingItem recordingItem = this.files.get(position);
        final ViewHolder viewHolder;
        if (view == null) {
            // Inflated without a parent; the ListView attaches the row itself.
            view = this.activity.getLayoutInflater().inflate(R.layout.row_player_layout, null);
            viewHolder = new ViewHolder();
            viewHolder.playButton = view.findViewById(R.id.btn_listview_play);
            viewHolder.itemLayout = view.findViewById(R.id.layout_item_row);
            viewHolder.fileNameText = view.findViewById(R.id.tv_file_name);
            viewHolder.durationText = view.findViewById(com.banana.lib.R.id.tv_time);
            viewHolder.totalTimeText = view.findViewById(R.id.tv_total_time);
            viewHolder.sizeText = view.findViewById(R.id.tv_kb);
            viewHolder.seekBar = view.findViewById(R.id.progressBar_player_player);
            viewHolder.currentTimeText = view.findViewById(R.id.tv_player_start_time_play);
            viewHolder.optionLayout = view.findViewById(R.id.layout_row_option);
            viewHolder.openLayout = view.findViewById(R.id.my_rl2);
            view.setTag(viewHolder);
            try {
                // Extra tags keyed by view ids, alongside the ViewHolder tag.
                view.setTag(R.id.btn_listview_play, viewHolder.playButton);
                view.setTag(R.id.layout_item_row, viewHolder.itemLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final RelativeLayout layout = viewHolder.itemLayout;
        final View optionLayout = viewHolder.optionLayout;

        viewHolder.openLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PlayerListAdapter.this.openPlayer(position);
            }
        });

        // Toggles playback. When nothing plays, this row is selected and started. When something
        // plays, it is stopped; if the playing file is not this row's, the clicked view is clicked
        // again, and the second click, finding nothing playing, starts this row.
        viewHolder.playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!PlayerListAdapter.this.isPlaying()) {
                    PlayerListAdapter.this.selectItem(layout, position);
                    RecordingItem recordingItem = PlayerListAdapter.this.files.get(position);
                    if (recordingItem != null) {
                        PlayerListAdapter.this.startPlaying(recordingItem, viewHolder);
                        // Recorded after startPlaying so that later clicks can tell which row is
                        // playing.
                        playingFile = recordingItem.getFile();
                        viewHolder.playButton.setImageResource(R.drawable.play_stop);
                    }

                } else {
                    PlayerListAdapter.this.stopPlaying();
                    viewHolder.playButton.setImageResource(R.drawable.player_play_state);
                    if (playingFile != recordingItem.getFile()) {
                        // Here view is the clicked play button, so this call runs this same
                        // listener again.
                        view.performClick();
                    }
                }
                PlayerListAdapter.this.notifyDataSetChanged();
            }
        });
        // A long press stops playback only when it belongs to another file. It then selects this
        // row, rebinds the seek bar when a player exists but is not playing, and shows the item
        // menu.
        viewHolder.openLayout.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                if (playingFile != recordingItem.getFile()) {
                    PlayerListAdapter.this.stopPlaying();
                }
                layout.setBackgroundResource(com.banana.lib.R.color.dark_orange);
                PlayerListAdapter.this.setPlayingPosition(position);
                if (PlayerListAdapter.this.audioPlayer != null && !PlayerListAdapter.this.audioPlayer.isPlaying()) {
                    bindSeekBar(recordingItem, viewHolder);
                }
                PlayerListAdapter.this.showItemMenu();
                // Returning true consumes the event, so the click does not also open the player.
                return true;
            }
        });

        // When the row has no item layout, both highlight and options are left as they are.
        if (layout != null) {
            int visibility;
            // Only the selected row is highlighted and shows its options.
            if (this.playingPosition == position) {
                layout.setBackgroundResource(com.banana.lib.R.color.dark_orange);
                visibility = View.VISIBLE;
            } else {
                layout.setBackgroundResource(com.banana.lib.R.color.transfer);
                visibility = View.GONE;
            }
            optionLayout.setVisibility(visibility);
        }
        String file = recordingItem.getFile().getName();
        try {
            // Filled in by DurationTask; a failure here leaves the previous text.
            String displayName = this.files.get(position).getDisplayName();
            viewHolder.totalTimeText.setText(displayName);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // java.sql.Date prints as yyyy-mm-dd, so only the modification date is shown.
        Date date = new Date(recordingItem.getFile().lastModified());
        viewHolder.durationText.setText(date.toString());
        long length = recordingItem.getFile().length();
        // Sizes are rounded up to whole kilobytes; empty files show 1KB
        if (length > 0) {
            // 1536 bytes gives 2KB, and 2048 bytes gives 2KB.
            length = (length + 1023) / 1024;
        } else {
            length = 1;
        }
        viewHolder.sizeText.setText(length + "KB");
        viewHolder.fileNameText.setText(file);
        // Lets code holding only the button find its row index.
        viewHolder.playButton.setTag(position);
        return view;
    }


    /**
     * Serialized on LOCK. After the redraw, a playing file that no longer exists is stopped
     * through the bound button and then through stopPlaying.
     */
    public void notifyDataSetChanged() {
        try {
            synchronized (LOCK) {
                super.notifyDataSetChanged();
                if (this.playingFile != null && isPlaying() && !this.playingFile.exists()) {
                    // The click comes while the file still plays, so it stops it rather than
                    // starting the row again.
                    this.playButton.performClick();
                    stopPlaying();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the items of the list it was given in place, then refreshes the rows.
     */
    class DurationTask extends AsyncTask {
        List<RecordingItem> files;

        public DurationTask(List<RecordingItem> files) {
            this.files = files;
        }


        /**
         * The metadata value is parsed as milliseconds and stored as the length. It is also
         * formatted by formatDuration for display. A file that fails keeps its previous length
         * and display name; the loop goes on with the next.
         */
        protected String doInBackground ( java.lang.Object[] objArr ) {
            try {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                for (int i = 0; i < this.files.size(); i++) {
                    try {
                        mediaMetadataRetriever.setDataSource(PlayerListAdapter.this.activity, Uri.fromFile(this.files.get(i).getFile()));
                        String durationMs = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        // The metadata is a millisecond string; "125400" gives 125 seconds, shown
                        // as "02:05", and a stored length of 125400.
                        long seconds = Long.parseLong(durationMs) / 1000;
                        String displayName = formatDuration(seconds);
                        this.files.get(i).setLength(Long.parseLong(durationMs));
                        this.files.get(i).setDisplayName(displayName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // One retriever serves every file and is released once the loop ends.
                mediaMetadataRetriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }


        protected void onDurationsLoaded(String result) {
            try {
                // Runs on the main thread, through onPostExecute.
                PlayerListAdapter.this.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void onPostExecute(Object result) {
            onDurationsLoaded((String) result);
        }

    }




    /**
     * Returns the live list, not a copy, so changes made by callers show in the rows.
     */
    public List<RecordingItem> getFiles() {
        return this.files;
    }

    /**
     * Returns -1 until a row has been selected.
     */
    public int getPlayingPosition() {
        return this.playingPosition;
    }
}
