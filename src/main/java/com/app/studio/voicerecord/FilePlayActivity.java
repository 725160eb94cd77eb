/*
 * Plays one recording at a time from a serialized list passed in the launching intent, with seek,
 * skip, next/previous, share, delete and trim actions plus banner and interstitial ads. onCreate
 * reads the list and start index, initViews fills the labels and wires the listeners, and
 * startPlayback builds a fresh AudioPlayer whose prepared callback starts audio and a 100 ms
 * progress loop. The click listeners share mediaPlayer and currentIndex, so each track change goes
 * through startPlayback, which releases the old player first. The delete flow and the interstitial
 * callback share finishAfterAd, so the activity closes only after a shown ad is dismissed.
 */
package com.app.studio.voicerecord;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.app.studio.voicerecord.application.BaseActivity;
import com.app.studio.voicerecord.utils.AdsPreferences;
import com.app.studio.voicerecord.utils.BroadcastSender;
import com.app.studio.voicerecord.utils.FileSharer;
import com.app.studio.voicerecord.utils.ItemList;
import com.app.studio.voicerecord.utils.RecordingItem;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.milelia.ringdroid2.RingtoneEditActivity;
import player.AudioPlayer;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FilePlayActivity extends BaseActivity {

    /**
     * Hour-bearing pattern; formatTime uses it only for times of 3600 seconds or more and
     * otherwise falls back to a two-field pattern.
     */
    private static String TIME_FORMAT = "%02d:%02d:%02d";
    /**
     * Step in milliseconds for the rewind and forward buttons, in the same units as the seek bar
     * and player positions.
     */
    private static int SEEK_STEP_MS = 3 * 1000;
    private AdView bannerAd;
    private InterstitialAd interstitialAd;

    /**
     * Deserialized from the intent in onCreate; updateFileInfo reads its item list directly.
     */
    private ItemList fileData;
    /**
     * Same list as fileData.getItems(), assigned in onCreate; indexed by currentIndex for
     * playback, share, delete and trim.
     */
    private List<RecordingItem> files;

    private TextView fileNameText;
    private TextView fileSizeText;
    private TextView filePathText;
    private TextView currentTimeText;
    private TextView durationText;
    private TextView createdTimeText;
    private TextView totalDurationText;

    private ImageView playPauseButton;
    private ImageView forwardButton;
    private ImageView rewindButton;
    private ImageView nextButton;
    private ImageView previousButton;
    private ImageView marketButton;
    private ImageView backButton;

    private LinearLayout cutButton;
    private LinearLayout shareButton;
    private LinearLayout deleteButton;

    private AudioPlayer mediaPlayer;
    /**
     * Kept within 0 to files.size() - 1 by the bound checks in the next and previous listeners.
     */
    private int currentIndex = 0;
    SeekBar seekBar;
    /**
     * Created when the activity object is built; the progress runnable reposts itself through it
     * every 100 ms.
     */
    private Handler handler = new Handler();
    /**
     * Resuming must call startProgressUpdates again, because the progress loop stops reposting
     * itself as soon as the player is not playing.
     */
    private OnClickListener playPauseClickListener = new OnClickListener() {
        public void onClick(View v) {
            try {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        playPauseButton.setImageResource(R.drawable.btn_play);
                        return;
                    }
                    mediaPlayer.start();
                    playPauseButton.setImageResource(R.drawable.btn_pause);
                    startProgressUpdates();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    };
    private OnClickListener nextClickListener = new OnClickListener() {
        public void onClick(View v) {
            // At the last index only a toast is shown; otherwise the index advances, the labels
            // refresh and startPlayback swaps in a new player for that file.
            if (currentIndex >= files.size() - 1) {
                Toast.makeText(FilePlayActivity.this, getString(R.string.nothing_to_next), Toast.LENGTH_SHORT).show();
                return;
            }
            currentIndex = currentIndex + 1;
            updateFileInfo(currentIndex);
            startPlayback(files.get(currentIndex).getFile().getAbsolutePath());
        }
    };
    private OnClickListener previousClickListener = new OnClickListener() {
        public void onClick(View v) {
            // Mirror of the next listener: index 0 shows a toast, any other index steps back one
            // and restarts playback.
            if (currentIndex == 0) {
                Toast.makeText(FilePlayActivity.this, getString(R.string.nothing_to_previous), Toast.LENGTH_SHORT).show();
                return;
            }
            currentIndex = currentIndex - 1;
            updateFileInfo(currentIndex);
            startPlayback(files.get(currentIndex).getFile().getAbsolutePath());
        }
    };
    private OnClickListener rewindClickListener = new OnClickListener() {
        public void onClick(View v) {
            try {
                if (mediaPlayer != null) {
                    int durationMs = mediaPlayer.getDuration();
                    // Applies only to tracks longer than 3 s; for example, with a duration of
                    // 10000 ms and a position of 5000 ms it seeks to 2000 ms and moves the seek
                    // bar there.
                    if (durationMs - SEEK_STEP_MS > 0) {
                        int position = mediaPlayer.getCurrentPosition() - SEEK_STEP_MS;
                        mediaPlayer.seekTo(position);
                        // The two-argument setProgress, which animates the move, exists only from
                        // API 24.
                        if (Build.VERSION.SDK_INT >= 24) {
                            seekBar.setProgress(position, true);
                        } else {
                            seekBar.setProgress(position);
                        }
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }
    };
    private OnClickListener forwardClickListener = new OnClickListener() {
        public void onClick(View v) {
            try {
                if (mediaPlayer != null) {
                    // Applies only while at least 3 s remain; with a duration of 10000 ms,
                    // position 6000 seeks to 9000, while position 7500 does nothing.
                    if (mediaPlayer.getCurrentPosition() < mediaPlayer.getDuration() - SEEK_STEP_MS) {
                        int position = mediaPlayer.getCurrentPosition() + SEEK_STEP_MS;
                        mediaPlayer.seekTo(position);
                        if (Build.VERSION.SDK_INT >= 24) {
                            seekBar.setProgress(position, true);
                        } else {
                            seekBar.setProgress(position);
                        }
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }
    };
    private OnClickListener marketClickListener = new OnClickListener() {
        public void onClick(View v) {
            onMarketClicked();
        }
    };
    private OnClickListener shareClickListener = new OnClickListener() {
        public void onClick(View v) {
            shareFile();
        }
    };
    private OnClickListener cutClickListener = new OnClickListener() {
        public void onClick(View v) {
            editRingtone();
        }
    };
    private OnClickListener deleteClickListener = new OnClickListener() {
        public void onClick(View v) {
            showDeleteConfirm();
        }
    };
    private OnClickListener backClickListener = new OnClickListener() {
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private void onMarketClicked() {
    }

    /**
     * Binds every view, fills the file labels for currentIndex and attaches the listeners;
     * fileData and currentIndex must already be set, since updateFileInfo reads them.
     */
    private void initViews() {

        fileNameText = findViewById(R.id.file_name);
        fileSizeText = findViewById(R.id.file_size);
        filePathText = findViewById(R.id.file_path);
        currentTimeText = findViewById(R.id.current_time);
        durationText = findViewById(R.id.duration);
        createdTimeText = findViewById(R.id.tv_created_time);
        totalDurationText = findViewById(R.id.tv_duration);

        seekBar = findViewById(R.id.seekbar);
        playPauseButton = findViewById(R.id.btn_play_pause);
        forwardButton = findViewById(R.id.btn_forward);
        rewindButton = findViewById(R.id.btn_rewind);
        nextButton = findViewById(R.id.btn_next);
        previousButton = findViewById(R.id.btn_previous);
        marketButton = findViewById(R.id.btn_goto_market);
        backButton = findViewById(R.id.img_back);

        cutButton = findViewById(R.id.btn_cut);
        shareButton = findViewById(R.id.btn_share);
        deleteButton = findViewById(R.id.btn_delete);
        // The market button is hidden, so its listener is attached but cannot be pressed.
        marketButton.setVisibility(View.GONE);

        updateFileInfo(this.currentIndex);
        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // Only drags by the user seek the player; the progress loop's own setProgress
                    // calls arrive with fromUser false and just refresh the time label, so they do
                    // not seek back.
                    if (mediaPlayer != null && fromUser) {
                        mediaPlayer.seekTo(progress);
                    }
                    currentTimeText.setText("" + formatTime(progress));
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        playPauseButton.setOnClickListener(this.playPauseClickListener);
        nextButton.setOnClickListener(this.nextClickListener);
        previousButton.setOnClickListener(this.previousClickListener);
        rewindButton.setOnClickListener(this.rewindClickListener);
        forwardButton.setOnClickListener(this.forwardClickListener);
        marketButton.setOnClickListener(this.marketClickListener);
        backButton.setOnClickListener(this.backClickListener);
        shareButton.setOnClickListener(this.shareClickListener);
        deleteButton.setOnClickListener(this.deleteClickListener);
        cutButton.setOnClickListener(this.cutClickListener);
	}

    LinearLayout adContainer;

    /**
     * Skips everything when ads are removed; otherwise adds a banner to the ad container and keeps
     * it hidden until a load succeeds, hiding it again on failure.
     */
    private void loadBannerAd() {

        if (AdsPreferences.isAdsRemoved(this)) {
            return;
        }

        adContainer = findViewById(R.id.ll_ads);
        bannerAd = new AdView(this);

        bannerAd.setAdUnitId(getString(R.string.voice_recorder_player));
        adContainer.addView(bannerAd);

        AdRequest adRequest = new AdRequest.Builder().build();

        // The adaptive size needs the screen width in dp, computed by getAdSize.
        AdSize adSize = getAdSize();
        bannerAd.setAdSize(adSize);
        bannerAd.setVisibility(View.GONE);
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                bannerAd.setVisibility(View.GONE);
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdLoaded() {
                bannerAd.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });

        bannerAd.loadAd(adRequest);
    }

    /**
     * Converts the display width from pixels to dp; for example, 1080 px at density 2.625 gives
     * 411 dp for the anchored adaptive banner.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Set true only when an interstitial finishes loading and false when a new load starts or
     * fails; together with a non-null interstitialAd it decides whether the delete dialog shows an
     * ad.
     */
    private boolean adLoaded = false;

    /**
     * Loads an interstitial unless ads are removed; its callbacks either close the activity after
     * a dismissed ad or load the next one, so a fresh ad is ready for the next show.
     */
    private void loadInterstitialAd() {

        if (AdsPreferences.isAdsRemoved(this)) {
            return;
        }

        adLoaded = false;

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, getString(R.string.recorder_full_screen_del_files), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                FilePlayActivity.this.interstitialAd = interstitialAd;
                adLoaded = true;

                FilePlayActivity.this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        // finishAfterAd is set only by a successful delete, so that path finishes
                        // the activity after the ad instead of reloading.
                        if (finishAfterAd){
                            finishAfterAd = false;
                            finish();
                        }else {
                            loadInterstitialAd();
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        // A failed show discards nothing else; it only starts a new load.
                        loadInterstitialAd();
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // Clearing the field keeps the show checks in showDeleteConfirm from using an ad
                // that did not load.
                interstitialAd = null;
                adLoaded = false;
                super.onAdFailedToLoad(loadAdError);
            }
        });

    }

    /**
     * Releases any current player, creates a new AudioPlayer for the path and prepares it
     * synchronously; a failed data source or prepare shows the play-error warning instead of
     * throwing.
     */
    private void startPlayback(String filePath) {
        releasePlayer();
        this.mediaPlayer = new AudioPlayer(this);
        this.mediaPlayer.setPlaybackListener(new AudioPlayer.PlaybackListener() {
            @Override
            public void onPlaybackStopped(String filePath) {
                mediaPlayer.pause();
                playPauseButton.setImageResource(R.drawable.btn_play);
            }
        });
        try {
            this.mediaPlayer.setDataSource(filePath);
            this.mediaPlayer.prepare();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            e.printStackTrace();
            showWarning(getString(R.string.play_error));
        }
        // The prepared callback starts playback, writes the total time to both duration labels,
        // sizes the seek bar and starts the progress loop.
        this.mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                FilePlayActivity.this.playPauseButton.setImageResource(R.drawable.btn_pause);
                FilePlayActivity.this.mediaPlayer.setLooping(false);
                FilePlayActivity.this.mediaPlayer.start();
                String duration = "" + FilePlayActivity.this.formatTime((long) FilePlayActivity.this.mediaPlayer.getDuration());
                FilePlayActivity.this.durationText.setText(duration);
                totalDurationText.setText(duration);
                // The seek bar's max is the duration in milliseconds, so its progress values pass
                // straight to seekTo.
                FilePlayActivity.this.seekBar.setMax(FilePlayActivity.this.mediaPlayer.getDuration());
                FilePlayActivity.this.startProgressUpdates();
                // On completion only the icon changes; the progress loop has already stopped
                // reposting because the player is no longer playing.
                FilePlayActivity.this.mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        FilePlayActivity.this.playPauseButton.setImageResource(R.drawable.btn_play);
                    }
                });
            }
        });
    }

    /**
     * Any exception from the lookup or share, such as an index outside the list, is caught and
     * printed.
     */
    private void shareFile(){
        try {
            sendFile(files.get(currentIndex).getFile().getAbsolutePath());
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Confirmation dialog titled with the current file name. Yes deletes the file; on success it
     * sends a stop-and-save broadcast, then either shows a ready interstitial with finishAfterAd
     * set or finishes at once, and on failure it shows a toast. No shows a ready interstitial
     * without finishing.
     */
    private void showDeleteConfirm(){
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(files.get(currentIndex).getFile().getName())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(getString(R.string.delete_file_message))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        if (deleteFile(files.get(currentIndex).getFile().getAbsolutePath())) {
                            dialog.dismiss();
                            try {
                                // A failing broadcast is caught so the activity still closes.
                                new BroadcastSender(FilePlayActivity.this).sendStopAndSaveBroadcast();
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            if (interstitialAd != null && adLoaded) {
                                finishAfterAd = true;
                                interstitialAd.show(FilePlayActivity.this);
                            }else{
                                finish();
                            }

                            return;
                        }
                        Toast.makeText(FilePlayActivity.this, getString(R.string.can_not_delete), Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                if (interstitialAd != null && adLoaded) {
                    interstitialAd.show(FilePlayActivity.this);
                }
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Pauses any playing audio, then opens RingtoneEditActivity in this package with ACTION_EDIT
     * and the file path as the data Uri, under request code 1019.
     */
    private void editRingtone() {
        try {
            if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                this.playPauseButton.setImageResource(R.drawable.btn_play);
                this.mediaPlayer.pause();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(this.files.get(this.currentIndex).getFile().getAbsolutePath()));
        intent.setClassName(getPackageName(), RingtoneEditActivity.class.getName());
        startActivityForResult(intent, 1019);
    }

    /**
     * Resets the play icon, then stops, releases and clears the player; each part has its own try
     * so a failure in the first does not skip the release. Used before every new player and in
     * onDestroy.
     */
    private void releasePlayer() {
        try {
            this.playPauseButton.setImageResource(R.drawable.btn_play);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (this.mediaPlayer != null) {
                this.mediaPlayer.stop();
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Runs a runnable on the UI thread that copies the player position into the seek bar and time
     * label, then reposts itself through handler every 100 ms while the player is playing.
     */
    private void startProgressUpdates() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (FilePlayActivity.this.mediaPlayer != null) {
                        int currentPosition = FilePlayActivity.this.mediaPlayer.getCurrentPosition();
                        FilePlayActivity.this.seekBar.setProgress(currentPosition);
                        // Within the last 100 ms the bar snaps to its max; for example, with a
                        // duration of 5000 ms a position of 4950 fills the bar.
                        if (FilePlayActivity.this.mediaPlayer.getCurrentPosition() >= FilePlayActivity.this.mediaPlayer.getDuration() - 100) {
                            FilePlayActivity.this.seekBar.setProgress(FilePlayActivity.this.seekBar.getMax());
                        }
                        FilePlayActivity.this.currentTimeText.setText("" + FilePlayActivity.this.formatTime(FilePlayActivity.this.mediaPlayer.getCurrentPosition()));
                    }
                    // Once the player is paused or finished the runnable stops reposting, so
                    // callers that resume playback must call this method again.
                    if (!FilePlayActivity.this.mediaPlayer.isPlaying()) {
                        return;
                    }
                    FilePlayActivity.this.handler.postDelayed(this, 100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fills the name, size, path and last-modified labels for the item at index and resets the
     * current time label to 00:00.
     */
    private void updateFileInfo(int index) {
        File file = this.fileData.getItems().get(index).getFile();
        this.fileNameText.setText(file.getName());
        this.fileSizeText.setText("" + FilePlayActivity.formatFileSize(file.length()));
        this.filePathText.setText(file.getAbsolutePath());
        this.currentTimeText.setText("00:00");
        try {
            Date lastModDate = new Date(file.lastModified());
            this.createdTimeText.setText(lastModDate.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The cut action is hidden for files whose name ends in .ogg and shown for all others.
        this.cutButton.setVisibility(file.getName().endsWith(".ogg") ? View.GONE : View.VISIBLE);
    }

    /**
     * Takes milliseconds and shows whole seconds. Values from 3600 seconds on get an hour
     * field. For example, 3,725,000 ms gives 3725 s and "01:02:05", 3,600,000 ms gives
     * "01:00:00", and 125,000 ms gives "02:05".
     */
    public String formatTime(long milliseconds) {
        long totalSeconds = milliseconds / 1000;
        long hours = 0;
        long minutes = 0;
        long seconds = 0;
        if (totalSeconds >= 3600) {
            hours = totalSeconds / 3600;
            minutes = (totalSeconds / 60) % 60;
            seconds = totalSeconds % 60;
            return String.format(Locale.US, TIME_FORMAT, hours, minutes, seconds);
        }
        // Under an hour, minutes are already below 60, so the modulo leaves them unchanged and no
        // hour field is printed.
        minutes = (totalSeconds / 60) % 60;
        seconds = totalSeconds % 60;
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Sizes below 1024 print as whole bytes; larger ones print one decimal in the largest fitting
     * binary unit, so 1536 gives "1.5 KB" and 1048576 gives "1.0 MB".
     */
    public static String formatFileSize(long size) {
        if (size < 1024)
            return size + " B";
        // The index of the highest set bit divided by 10 gives the unit; for 1536 the highest bit
        // is 10, so z is 1, the divisor is 1024 and the letter is K.
        int z = (63 - Long.numberOfLeadingZeros(size)) / 10;
        return String.format(Locale.US, "%.1f %sB",
                (double) size / (1L << (z * 10)),
                " KMGTPE".charAt(z));
    }

    /**
     * Delegates to FileSharer and shows a warning when it reports failure.
     */
    public void sendFile(String filePath) {
        if (!FileSharer.shareFile(this, filePath))
            showWarning(getString(R.string.error_to_send_file));
    }

    /**
     * Overrides Context.deleteFile, which works on app-private file names, so the call removes the
     * file at the given absolute path and returns File.delete's result.
     */
    @Override
    public boolean deleteFile(String filePath) {
        return new File(filePath).delete();
    }

    AlertDialog warningDialog;

    /**
     * Builds and shows an alert holding the message, keeping it in warningDialog so its OK button
     * can dismiss it.
     */
    private void showWarning(String warning) {
        this.warningDialog = new AlertDialog.Builder(this).setTitle("Warning").setMessage(warning).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                FilePlayActivity.this.warningDialog.dismiss();
            }
        }).create();
        this.warningDialog.show();
    }

    /**
     * Set by the delete path just before showing an interstitial; read and cleared in the dismiss
     * callback to decide between finish() and a reload.
     */
    boolean finishAfterAd = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        super.onActivityResult(requestCode, resultCode, intentData);
        // Request code 1019 comes from editRingtone; a successful edit closes this player.
        if (requestCode == 1019 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_play);

        Bundle extra = getIntent().getBundleExtra("bundle_object");
        // A missing item list returns before any view is bound or playback starts.
        this.fileData = (ItemList) extra.getSerializable("bundle_data");

        if (this.fileData == null) {
            return;
        }

        // files and currentIndex are set before initViews because the label refresh and the
        // listeners index into them.
        this.files = this.fileData.getItems();
        this.currentIndex = this.fileData.getPosition();
        this.initViews();

        // Playback starts only after initViews, since the prepared callback writes to the labels
        // and seek bar it binds.
        this.startPlayback(this.fileData.getItems().get(currentIndex).getFile().getAbsolutePath());

        // Ad loading is wrapped so that an ad failure cannot stop the activity from opening.
        try {
            loadBannerAd();
            loadInterstitialAd();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // The player is released before the banner is destroyed and before super, so audio stops
        // with the activity.
        releasePlayer();
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The banner is paused and resumed with the activity; both checks skip this when ads are
        // removed and no banner exists.
        if (bannerAd != null) {
            bannerAd.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAd != null) {
            bannerAd.resume();
        }
    }
}
