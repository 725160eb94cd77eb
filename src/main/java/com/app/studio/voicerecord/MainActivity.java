/*
 * Drives the main recorder screen: it starts and stops recordings through a RecorderController,
 * while a bound RecorderService holds the recording state, elapsed time and current file path, and
 * it plays that file back with an AudioPlayer. Three local broadcast receivers let the service and
 * other screens push changes in, and every screen change goes through updateUi with an
 * AppConstants code. Two Handler loops repost every 100 ms: one drives the recording timer and
 * remaining-storage estimate, the other the playback position. Audio buffers from the service feed
 * a smoothed level meter. Around this sit permission handling, a banner ad, remote config, a
 * pro-version prompt, and rename, delete and share actions on the last file.
 */
package com.app.studio.voicerecord;

import audio.AudioLevelListener;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.recording.prefs.RecorderController;
import app.recording.prefs.RecorderPrefs;
import app.recording.prefs.StorageEstimator;

import com.android.misoundrecorder.RecorderService;
import com.app.studio.voicerecord.application.BaseActivity;
import com.app.studio.voicerecord.application.MyApp;
import com.app.studio.voicerecord.utils.AdsPreferences;
import com.app.studio.voicerecord.utils.AppConstants;
import com.app.studio.voicerecord.utils.BillingHelper;
import com.app.studio.voicerecord.utils.FileSharer;
import com.app.studio.voicerecord.utils.MediaUtils;
import com.app.studio.voicerecord.utils.PermissionHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.speech.levelmeter.BarLevelDrawable;

import player.AudioPlayer;

import rating.RatingPrompt;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Receives PCM buffers through AudioLevelListener once bindRecorderService registers the activity
 * with the service. The static stopPending flag is shared by every instance of the class, so a
 * stop begun by one instance is seen by any other that is alive.
 */
public class MainActivity extends BaseActivity implements AudioLevelListener {
    private StorageEstimator recordingStorage;
    private RecorderController recorder;
    private BarLevelDrawable levelMeter;
    /**
     * Exponential moving average of the buffer RMS, carried from one buffer to the next. It starts
     * at 0, so the meter climbs over several buffers instead of jumping to the first value.
     */
    private double smoothedLevel;
    /**
     * Set on the thread that delivers audio and cleared on the UI thread once the posted meter
     * update has run. Buffers that arrive while an update is still queued are dropped. It is
     * volatile so each thread sees the other's write.
     */
    private volatile boolean levelUpdatePending;
    /**
     * Weight kept from the previous average. At 0.9 each new buffer contributes a tenth: from 0, a
     * steady RMS of 1000 gives 100, then 190, then 271.
     */
    private double smoothingFactor = 0.9;
    /**
     * Added to the dB value before it is scaled to the meter's 0..1 range in onAudioData.
     */
    private double levelOffsetDb = 10.0;
    /**
     * 2500 / 10^4.5 is about 0.0791, so a smoothed RMS of 1000 becomes 79.06 before the log and
     * about 37.96 dB after it.
     */
    private double levelScale = 2500.0 / Math.pow(10.0, 4.5);
    private TextView titleText;
    /**
     * Filled from RecorderPrefs in onCreate. New files are written here, and the rename and delete
     * dialogs strip this prefix from a full path to get the "/name.ext" part they show and edit.
     */
    private String recordDirectory = "";
    private ImageButton recordButton;
    /**
     * Bitrate in kbps. It is read from RecorderPrefs in onResume and startRecorder, and
     * updateRemainingTime uses it to choose how many kilobytes a second of audio takes.
     */
    private int bitrate;
    private String recordTimestamp;
    private TextView timerText;
    private ImageView shareButton;
    LinearLayout adContainer;
    private ImageView xfaceButton;
    private TextView statusText;
    private ImageView saveStatusIcon;
    private ImageView recordStateIcon;
    private ImageView removeAdsButton;
    private LinearLayout recordStatusLayout;
    private TextView remainText;
    private String recordFilePath;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private LinearLayout settingsLayout;
    private LinearLayout listFileLayout;
    boolean isPlaying = false;
    private ImageView renameButton;
    private ImageView deleteButton;
    private TextView startTimeText;
    private TextView endTimeText;
    private SeekBar playerSeekBar;
    private LinearLayout permissionLayout;
    private AudioPlayer mediaPlayer;
    /**
     * Becomes true as soon as a stop starts (record button, storage-full stop, or the service's
     * "not recording" broadcast) and false only when the record button begins a new recording.
     * recordingReceiver checks it so one stop is not handled twice, and onAudioData uses it to
     * hold the meter at zero.
     */
    private static boolean stopPending;
    private int playbackPosition = 0;
    private int playbackDuration = 0;
    private RecorderService recorderService;
    /**
     * Handles broadcasts from the recording side. An "is_recording" extra mirrors the running
     * state into the controller, and an "error_code" extra is passed to the controller. Because
     * onReceive is synchronized on the receiver, two broadcasts are never handled at the same
     * time.
     */
    private BroadcastReceiver recordingReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            try {
                if (intent.hasExtra("is_recording")) {
                    boolean isRecording = intent.getBooleanExtra("is_recording", false);
                    // The controller gets 1 for recording and 0 for not recording; the meaning of
                    // those values lies inside RecorderController.
                    recorder.setState(isRecording ? 1 : 0);
                    // Only a "stopped" message with no stop already under way goes on. A stop
                    // started from this screen has set stopPending first, so its own broadcast
                    // returns here.
                    if (isRecording || stopPending) {
                        return;
                    }
                    // Set before calling stopRecording so a second "stopped" broadcast arriving
                    // meanwhile returns at the check above.
                    stopPending = true;
                    stopRecording();
                    recordStateIcon.setImageResource(R.drawable.mic_recording_stop);
                    updateUi(AppConstants.recordingStoppedCode);
                } else if (intent.hasExtra("error_code")) {
                    int code = intent.getIntExtra("error_code", 0);
                    recorder.notifyError(code);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * The prefix shown before every remaining-time text, loaded once in onCreate.
     */
    private String remainLabel = "";
    /**
     * Format string for durations over an hour. It is passed hours, minutes and seconds as three
     * long values, the same way in showPlaybackDuration and updatePlaybackProgress.
     */
    private String timerFormat = "";
    /**
     * Reacts to another screen changing the current file. A non-empty new name makes it the
     * service's file path and refreshes the shown path. A missing or empty name is taken as a
     * deletion, so the screen resets and the service forgets the path.
     */
    private BroadcastReceiver fileChangeReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try {
                    // getExtras() returns null for an intent with no extras; the
                    // NullPointerException that follows is caught below and the broadcast is
                    // ignored.
                    String newName = intent.getExtras().getString(AppConstants.modifyFileNewNameExtra);
                    if (newName != null && newName.length() > 0) {
                        RecorderService.setFilePath(newName);
                        updateUi(AppConstants.renameCode);
                    } else {
                        updateUi(AppConstants.deleteCode);
                        RecorderService.clearFilePath(context);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };
    /**
     * Keeps the pause UI in step when the record state changes somewhere other than this screen's
     * pause button. It reads isPaused from the bound service, so it needs bindRecorderService to
     * have connected; before that, the call throws and the catch logs it.
     */
    private BroadcastReceiver recordStateReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            try {
                // A paused service that is still recording shows the paused look; a running,
                // recording service shows the resumed look and restarts the timer loop. When
                // nothing is recording, neither branch runs.
                if (recorderService.isPaused()) {
                    if (RecorderService.isRecording()) {
                        onRecordingPaused();
                    }
                } else if (RecorderService.isRecording()) {
                    onRecordingResumed();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    private int stateIdle = 0;
    private int stateRecording = 1;
    private int statePlaying = 2;
    /**
     * Runs progressUpdater on the main thread every 100 ms during playback. Both the start and the
     * stop of that loop go through updatePlaybackProgress and stopPlayback.
     */
    private Handler uiHandler = new Handler();
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            MainActivity.this.updatePlaybackProgress();
        }
    };
    private ServiceConnection serviceConnection;
    private int launchCount;
    private FirebaseRemoteConfig remoteConfig;
    private FirebaseAnalytics analytics;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * -1 means no size cap. startRecorder passes the value to the controller and registers the
     * output file with the storage estimator only when a cap is set.
     */
    private long maxSizeBytes = -1;
    private AdView adView;

    /**
     * One timer tick: it shows the service's elapsed value, checks storage on some ticks, and
     * posts itself again 100 ms later while the service is in START and still recording. Pausing
     * or stopping ends the chain after the tick in progress, and onRecordingResumed or
     * onServiceConnected begin a new one.
     */
    private class RecordTimerTask implements Runnable {
        private RecordTimerTask() {
        }

        @Override
        public void run() {
            if (recorderService != null) {
                int durationMillis = recorderService.getElapsedTime();
                // The elapsed value is divided by 10 before formatting; the unit
                // MediaUtils.formatDuration expects is defined there.
                timerText.setText(MediaUtils.formatDuration(durationMillis / 10));
                // The storage check, which can stop the recording, runs only on ticks whose
                // elapsed value is divisible by 10.
                if (durationMillis % 10 == 0) {
                    checkRemainingStorage();
                }
            }
            // Both checks are needed: the state field is changed by the pause button and
            // stopRecording on this side, while isRecording reflects the service itself.
            if (recorderService != null && recorderService.state == RecorderService.RecordState.START
                    && RecorderService.isRecording()) {
                scheduleTimerUpdate();
            }
        }
    }

    private RecordTimerTask timerRunnable = new RecordTimerTask();
    private Handler timerHandler = new Handler();

    /**
     * Sets up the screen in a fixed order: views, then listeners and receivers, then the initial
     * UI state, then the restore path for a recording already running, then ads and prompts, and
     * last the permission check that binds the service.
     */
    protected void onCreate(Bundle savedInstanceState) {
        // finish() only asks for the activity to close; onCreate still runs to the end for this
        // duplicate instance.
        if ((getApplication() instanceof MyApp) && ((MyApp) getApplication()).hasActivityOfSameClass(this)) {
            finish();
        }
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_main_layout);
        this.settingsLayout = findViewById(R.id.layout_open_settings);
        this.listFileLayout = findViewById(R.id.layout_open_list_file);
        this.renameButton = findViewById(R.id.img_bar_rename);
        this.deleteButton = findViewById(R.id.img_bar_del);
        this.shareButton = findViewById(R.id.img_bar_share);
        this.xfaceButton = findViewById(R.id.img_bar_xface);
        this.titleText = findViewById(R.id.tv_player_title);
        this.removeAdsButton = findViewById(R.id.img_remove_ads);
        this.recordStateIcon = findViewById(R.id.img_record_state);
        this.recordStatusLayout = findViewById(R.id.rl_recoder_status);
        this.pauseButton = findViewById(R.id.btn_pause_record);
        this.recordButton = findViewById(R.id.btn_record);
        this.playButton = findViewById(R.id.btn_play);
        this.timerText = findViewById(R.id.recoder_timer);
        this.remainText = findViewById(R.id.recoder_remain);
        this.levelMeter = findViewById(R.id.bar_level_drawable_view);
        this.statusText = findViewById(R.id.recoder_status);
        this.saveStatusIcon = findViewById(R.id.img_save_status);
        this.startTimeText = findViewById(R.id.tv_recorder_start_time_play);
        this.endTimeText = findViewById(R.id.tv_recorder_end_time_play);
        this.playerSeekBar = findViewById(R.id.progressBar_recorder_player);
        this.permissionLayout = findViewById(R.id.lock_permiss_layout);
        this.playerSeekBar.setProgress(0);
        // The directory and the two strings are loaded before setupListeners and
        // updateRemainingTime, which both use them.
        this.recordDirectory = RecorderPrefs.getRecordingPath(this);
        this.remainLabel = getString(R.string.Recording_remain);
        this.timerFormat = getString(R.string.timer_format_remain);
        // A fresh StorageEstimator and RecorderController exist from the start, so the receivers
        // and updateRemainingTime have objects to call before any recording begins.
        this.recordingStorage = new StorageEstimator();
        this.recorder = new RecorderController(this);
        setupListeners();
        // All three receivers are unregistered again in onDestroy. The first two listen on fixed
        // action strings, the third on the delete action from AppConstants.
        LocalBroadcastManager.getInstance(this).registerReceiver(recordingReceiver, new IntentFilter("com.tohsoft.record.intent.filter.broadcast"));
        LocalBroadcastManager.getInstance(this).registerReceiver(recordStateReceiver, new IntentFilter("com.tohsoft.record.intent.filter.record_state"));
        LocalBroadcastManager.getInstance(this).registerReceiver(fileChangeReceiver, new IntentFilter(AppConstants.deleteFileAction));
        updateRemainingTime();
        updateUi(AppConstants.initialCode);
        try {
            if (isFirstInstall()) {
                // Shown only when isFirstInstall reports that the app has not been updated since
                // it was installed; the numeric arguments are interpreted by RatingPrompt.
                RatingPrompt.show(this, 3, -1, 5, 10);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // When the activity is created while the service is already recording, for example after
        // the previous instance was destroyed, the recording layout, file path and notification
        // are restored here instead of showing the idle screen.
        if (RecorderService.isRecording()) {
            this.recordStateIcon.setImageResource(R.drawable.mic_recording);
            updateUi(AppConstants.recordingCode);
            String path = recorder.getRecordingFile().getAbsolutePath();
            this.statusText.setText(path);
            RecorderService.updateNotification(this);
        }
        this.levelMeter.setLevel(0.0d);
        try {
            // Ads and remote config share one try block, so an exception in loadBannerAd also
            // skips initRemoteConfig.
            loadBannerAd();
            initRemoteConfig();
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
        try {
            checkProDialog();
        } catch (Exception ex3) {
            ex3.printStackTrace();
        }
        // With permissions granted, the service is bound and the lock overlay hidden. Otherwise
        // the overlay stays over the screen and a request is made; the result arrives in
        // onRequestPermissionsResult.
        if (PermissionHelper.hasRecordPermissions(this)) {
            bindRecorderService();
            this.permissionLayout.setVisibility(View.GONE);
            return;
        }
        this.permissionLayout.setVisibility(View.VISIBLE);
        PermissionHelper.requestRecordPermissions(this);
    }

    @Override
    public void onAudioData(short[] pcmData) {
        // Runs on whatever thread the service delivers audio on. It computes the level there and
        // posts only the final setLevel to the meter's UI thread.
        if (levelUpdatePending) return;

        levelUpdatePending = true;

        double sum = 0.0;
        for (short s : pcmData) {
            // Each short squared is computed as an int, which holds even 32768 squared, and is
            // then added to the double sum.
            sum += s * s;
        }

        // Smooth the RMS level and convert it to decibels
        double rms = Math.sqrt(sum / pcmData.length);
        // Example with a steady RMS of 1000 from a starting average of 0: 0.9 × 0 + 0.1 × 1000 =
        // 100, so the meter reaches full level only after many buffers.
        smoothedLevel = smoothingFactor * smoothedLevel + (1 - smoothingFactor) * rms;
        // For a smoothed level of 1000: 0.0791 × 1000 = 79.06, and 20 × log10(79.06) ≈ 37.96 dB.
        final double levelDb = 20.0 * Math.log10(levelScale * smoothedLevel);

        levelMeter.post(() -> {
            // A pending stop, an unbound service or a paused recording all force the meter to
            // zero, whatever the computed level.
            if (stopPending || recorderService == null || recorderService.isPaused()) {
                levelMeter.setLevel(0.0);
            } else {
                // Adding 10 and dividing by 60 maps the dB value onto the meter: 37.96 dB gives
                // (37.96 + 10) / 60 ≈ 0.80.
                levelMeter.setLevel((levelDb + levelOffsetDb) / 60.0);
            }
            // Cleared only after the meter has been updated, which reopens onAudioData to the next
            // buffer.
            levelUpdatePending = false;
        });
    }

    private void bindRecorderService() {
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder is cast to the service's LocalBinder, so this works only for the
                // in-process service. From here on the service pushes buffers to onAudioData, and
                // the activity can read and write its state field directly.
                recorderService = ((RecorderService.LocalBinder) iBinder).getService();
                recorderService.setAudioLevelListener(MainActivity.this);
                if (recorderService.state == RecorderService.RecordState.START) {
                    scheduleTimerUpdate();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {}
        };
        // If the service is already in START when it connects, the timer loop picks up again, for
        // example after the activity is recreated.
        bindService(new Intent(this, RecorderService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Request code 1990 is the one openAppSettings uses, so this runs when the user comes back
     * from the app's settings screen. The permissions are checked again, and the service is bound
     * only when they are all granted.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1990) {
            if (PermissionHelper.hasRecordPermissions(this)) {
                bindRecorderService();
                this.permissionLayout.setVisibility(View.GONE);
            } else {
                this.permissionLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens the system details page for this package, where the user can grant permissions by
     * hand. Its result is handled in onActivityResult under code 1990.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        // The settings screen does not stay in the back stack or in recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivityForResult(intent, 1990);
    }

    /**
     * The OK button leads to the app's settings screen; Cancel only closes the dialog and leaves
     * the lock overlay in place.
     */
    private void showPermissionSettingsDialog() {
        new AlertDialog.Builder(this).setMessage(getString(R.string.open_app_grant_permission)).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                openAppSettings();
            }
        }).setNegativeButton(getString(android.R.string.cancel), null).create().show();
    }

    /**
     * Only results under request code 9978 are handled here; every result, handled or not, is
     * passed on to super afterwards.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode == 9978) {
            if (PermissionHelper.hasRecordPermissions(this)) {
                bindRecorderService();
                this.permissionLayout.setVisibility(View.GONE);
            } else {
                this.permissionLayout.setVisibility(View.VISIBLE);
                // shouldShowRequestPermissionRationale returns false once the user has chosen not
                // to be asked again, so when that holds for either permission, the only route left
                // is the settings dialog.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) || !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    showPermissionSettingsDialog();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, results);
    }

    /**
     * Reports true when the install time equals the last update time, which holds until the first
     * update. If the package lookup fails, it also reports true.
     */
    public boolean isFirstInstall() {
        try {
            // getPackageInfo is called twice, once for each timestamp.
            if (getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime == getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime) {
                return true;
            }
            return false;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            return true;
        }
    }

    private void setupListeners() {
        // The xface button is hidden here and given no listener.
        this.xfaceButton.setVisibility(View.GONE);
        this.settingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (RecorderService.isRecording()) {
                    // Settings cannot be opened while recording.
                    Toast.makeText(MainActivity.this, R.string.please_stop_record, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });
        this.recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The record button toggles on the service's own running state. Starting
                    // clears stopPending, and the recording UI and timer loop begin only when
                    // startRecording reports success.
                    if (!RecorderService.isRecording()) {
                        stopPending = false;
                        if (MainActivity.this.startRecording()) {
                            MainActivity.this.recordStateIcon.setImageResource(R.drawable.mic_recording);
                            updateUi(AppConstants.recordingCode);
                            scheduleTimerUpdate();
                        }
                    } else {
                        // stopPending is set before stopRecording so the service's "not recording"
                        // broadcast does not run a second stop in recordingReceiver.
                        stopPending = true;
                        stopRecording();
                        MainActivity.this.recordStateIcon.setImageResource(R.drawable.mic_recording_stop);
                        updateUi(AppConstants.recordingStoppedCode);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        this.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The remaining-time line is hidden on every tap of play, whether it starts or
                    // stops playback.
                    MainActivity.this.remainText.setVisibility(View.GONE);
                    // isPlaying is set only by startPlayback and cleared only by stopPlayback, so
                    // the button toggles between the two.
                    if (!MainActivity.this.isPlaying) {
                        MainActivity.this.startPlayback();
                    } else {
                        MainActivity.this.stopPlayback();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        this.listFileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    MainActivity.this.openFileList();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        this.playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            // Seeks happen when a drag starts and ends; onProgressChanged does nothing, so the
            // position is not changed while the thumb moves. seekPlayback ignores seeks when
            // nothing is playing.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                MainActivity.this.seekPlayback(seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                MainActivity.this.seekPlayback(seekBar.getProgress());
            }
        });
        this.renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rename and delete both act on the service's current file path, and the dialogs
                // return at once when it is null.
                String path = RecorderService.getFilePath();
                MainActivity.this.showRenameDialog(path, true);
            }
        });
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String path = RecorderService.getFilePath();
                MainActivity.this.showDeleteDialog(path);
            }
        });
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.shareRecordedFile();
            }
        });
        this.permissionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the lock overlay asks again only while a permission is still missing.
                if (!PermissionHelper.hasRecordPermissions(MainActivity.this)) {
                    PermissionHelper.requestRecordPermissions(MainActivity.this);
                }
            }
        });
        this.pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This toggles the service state directly between START and PAUSE. Resuming
                // restarts the timer loop, which stops on its own whenever the state is not START.
                // Until the service is bound, the tap does nothing.
                if (recorderService != null && recorderService.isPaused()) {
                    recorderService.state = RecorderService.RecordState.START;
                    onRecordingResumed();
                } else if (recorderService != null) {
                    recorderService.state = RecorderService.RecordState.PAUSE;
                    onRecordingPaused();
                }
            }
        });
        this.removeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.showRemoveAdsDialog();
            }
        });
    }

    /**
     * Posts one tick 100 ms out; the loop continues only because RecordTimerTask posts itself
     * again.
     */
    private void scheduleTimerUpdate() {
        this.timerHandler.postDelayed(this.timerRunnable, 100L);
    }

    /**
     * Returns the title to its recording text, stops the flashing started by onRecordingPaused and
     * restarts the timer loop that stopped while paused.
     */
    private void onRecordingResumed() {
        this.titleText.setText(R.string.notification_recording);
        this.pauseButton.clearAnimation();
        scheduleTimerUpdate();
    }

    /**
     * The animation is posted to the button's own queue, so it starts on the UI thread even when
     * this is reached from a broadcast.
     */
    private void onRecordingPaused() {
        this.titleText.setText(getString(R.string.btn_stop));
        this.pauseButton.post(new Runnable() {
            @Override
            public void run() {
                // The alpha goes 0 to 1 over 500 ms after a 500 ms offset, then back, without end,
                // so the button flashes until clearAnimation in onRecordingResumed or
                // stopRecording.
                Animation flashAnimation = new AlphaAnimation(0.0f, 1.0f);
                flashAnimation.setDuration(500L);
                flashAnimation.setStartOffset(500L);
                flashAnimation.setRepeatMode(Animation.REVERSE);
                flashAnimation.setRepeatCount(Animation.INFINITE);
                MainActivity.this.pauseButton.startAnimation(flashAnimation);
                MainActivity.this.pauseButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The display width is converted from pixels to density-independent pixels before the adaptive
     * banner size is requested: for example, 1080 px at density 2.625 gives 411.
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
     * Nothing is created when ads were removed, so adView stays null, and every later use checks
     * for null.
     */
    private void loadBannerAd() {
        if (AdsPreferences.isAdsRemoved(this)) {
            return;
        }
        adContainer = findViewById(R.id.ln_ads);
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.str_ads));
        adContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        // The banner stays hidden until the listener's onAdLoaded makes it visible; a failed load
        // keeps it hidden.
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                adView.setVisibility(View.GONE);
                super.onAdFailedToLoad(adError);
            }

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        adView.loadAd(adRequest);
    }

    /**
     * Counts launches in this activity's private preferences and reports the count as a user
     * property before fetching remote config.
     */
    private void initRemoteConfig() {
        this.prefs = getPreferences(MODE_PRIVATE);
        this.prefsEditor = this.prefs.edit();
        // The stored count goes up by one on each onCreate: a stored 4 becomes 5. commit writes it
        // synchronously before the fetch starts.
        this.launchCount = this.prefs.getInt("counter", 0) + 1;
        this.prefsEditor.putInt("counter", launchCount);
        this.prefsEditor.commit();
        remoteConfig = FirebaseRemoteConfig.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setUserProperty("uer_pro_rating_config", "" + launchCount);

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();

        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.default_firebase);
        // The argument is the cache expiration in seconds, so values fetched less than 300 s ago
        // may be served from cache. The fetched values are activated only on success, and an
        // analytics event records either outcome.
        remoteConfig.fetch(300L).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                Bundle params = new Bundle();
                if (task.isSuccessful()) {
                    params.putString("firebaseRemoteConfig_listener", "Activated");
                    remoteConfig.activate();
                } else {
                    params.putString("firebaseRemoteConfig_listener", "Not Activated");
                }
                analytics.logEvent("firebaseRemoteConfig_event", params);
            }
        });
    }

    /**
     * The file list cannot open during a recording. Playback is stopped first so the player is
     * released before the other screen opens.
     */
    private void openFileList() {
        if (RecorderService.isRecording()) {
            Toast.makeText(this, R.string.please_stop_record, Toast.LENGTH_SHORT).show();
            return;
        }
        stopPlayback();
        startActivity(new Intent(this, ListFileActivity.class));
    }

    /**
     * Opens the pro version's store page; if no app can handle the store link, the same page is
     * opened as a web link.
     */
    private void openProVersionStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.app.studio.voicerecordpro")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.app.studio.voicerecordpro")));
        }
    }

    /**
     * Only the show flag changes: the launch count is read and written back unchanged, with 1 as
     * the default when none is stored yet.
     */
    private void saveProDialogPreference(boolean isContinueShowDialog) {
        SharedPreferences prefs = getSharedPreferences("PREF_PRO_VERSION", MODE_PRIVATE);
        int countValue = prefs.getInt("PREF_PRO_COUNT_VALUE", 1);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PREF_PRO_CONTINUE_SHOW_DIALOG", isContinueShowDialog);
        editor.putInt("PREF_PRO_COUNT_VALUE", countValue);
        editor.apply();
    }

    /**
     * seekTo gets the seek bar's progress directly; the bar's maximum was set to the duration in
     * milliseconds in startPlayback, so the two units match.
     */
    private void seekPlayback(int progress) {
        try {
            if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.seekTo(progress);
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    private void updateUi(int status) {
        // Each AppConstants code selects one screen layout; deleteCode is for a file that is gone.
        if (status == AppConstants.recordingCode) {
            this.titleText.setText(getString(R.string.Recording));
            this.recordButton.setImageResource(R.drawable.player_stop_002);
            this.playButton.setImageResource(R.drawable.play_disabled_icon);
            this.playButton.setEnabled(false);
            this.remainText.setVisibility(View.VISIBLE);
            this.endTimeText.setVisibility(View.GONE);
            this.startTimeText.setVisibility(View.GONE);
            this.playerSeekBar.setVisibility(View.GONE);
            this.renameButton.setEnabled(false);
            this.renameButton.setVisibility(View.GONE);
            this.deleteButton.setVisibility(View.GONE);
            this.shareButton.setVisibility(View.GONE);
            this.statusText.setVisibility(View.VISIBLE);
            this.saveStatusIcon.setVisibility(View.VISIBLE);
            this.recordStatusLayout.setVisibility(View.VISIBLE);
            this.playButton.setVisibility(View.GONE);
            this.pauseButton.setEnabled(true);
            this.pauseButton.setVisibility(View.VISIBLE);
            return;
        } else if (status == AppConstants.playingCode) {
            this.endTimeText.setVisibility(View.VISIBLE);
            this.startTimeText.setVisibility(View.VISIBLE);
            this.playerSeekBar.setVisibility(View.VISIBLE);
            this.playButton.setImageResource(R.drawable.player_stop_002);
            this.recordButton.setEnabled(false);
            this.recordButton.setImageResource(R.drawable.record_disabled_icon);
            this.remainText.setVisibility(View.INVISIBLE);
            this.renameButton.setEnabled(false);
            this.renameButton.setVisibility(View.GONE);
            this.deleteButton.setVisibility(View.GONE);
            this.shareButton.setVisibility(View.GONE);
            this.statusText.setVisibility(View.GONE);
            this.saveStatusIcon.setVisibility(View.GONE);
            this.recordStatusLayout.setVisibility(View.GONE);
        } else if (status == AppConstants.playbackStoppedCode) {
            this.playButton.setImageResource(R.drawable.player_play);
            this.recordButton.setEnabled(true);
            this.recordButton.setImageResource(R.drawable.recordhot_48);
            this.recordButton.setVisibility(View.VISIBLE);
            this.endTimeText.setVisibility(View.GONE);
            this.startTimeText.setVisibility(View.GONE);
            this.playerSeekBar.setVisibility(View.GONE);
            this.remainText.setVisibility(View.VISIBLE);
            this.startTimeText.setText("");
            this.endTimeText.setText("");
            this.renameButton.setEnabled(true);
            this.renameButton.setVisibility(View.VISIBLE);
            this.deleteButton.setVisibility(View.VISIBLE);
            this.shareButton.setVisibility(View.VISIBLE);
            this.statusText.setVisibility(View.VISIBLE);
            this.saveStatusIcon.setVisibility(View.VISIBLE);
            this.recordStatusLayout.setVisibility(View.VISIBLE);
        } else if (status == AppConstants.initialCode) {
            this.playButton.setEnabled(false);
            this.playButton.setImageResource(R.drawable.play_disabled_icon);
            this.remainText.setVisibility(View.VISIBLE);
            this.endTimeText.setVisibility(View.GONE);
            this.startTimeText.setVisibility(View.GONE);
            this.playerSeekBar.setVisibility(View.GONE);
            this.renameButton.setEnabled(false);
            this.renameButton.setVisibility(View.GONE);
            this.deleteButton.setVisibility(View.GONE);
            this.shareButton.setVisibility(View.GONE);
        } else if (status == AppConstants.recordingStoppedCode) {
            this.titleText.setText(getString(R.string.recorder_tab));
            this.recordButton.setImageResource(R.drawable.recordhot_48);
            this.playButton.setEnabled(true);
            this.playButton.setImageResource(R.drawable.player_play);
            this.renameButton.setEnabled(true);
            this.renameButton.setVisibility(View.VISIBLE);
            this.deleteButton.setVisibility(View.VISIBLE);
            this.shareButton.setVisibility(View.VISIBLE);
            this.recordStatusLayout.setVisibility(View.VISIBLE);
            this.playButton.setVisibility(View.VISIBLE);
        } else if (status == AppConstants.renameCode) {
            // renameCode only refreshes the shown path and returns, leaving the pause button as
            // it was.
            String path = RecorderService.getFilePath();
            this.statusText.setText(path);
            return;
        } else if (status == AppConstants.deleteCode) {
            stopPlayback();
            this.playButton.setEnabled(false);
            this.playButton.setImageResource(R.drawable.play_disabled_icon);
            this.remainText.setVisibility(View.VISIBLE);
            this.timerText.setText("00:00");
            this.statusText.setText("");
            this.endTimeText.setVisibility(View.GONE);
            this.startTimeText.setVisibility(View.GONE);
            this.playerSeekBar.setVisibility(View.GONE);
            this.renameButton.setEnabled(false);
            this.renameButton.setVisibility(View.GONE);
            this.deleteButton.setVisibility(View.GONE);
            this.shareButton.setVisibility(View.GONE);
            this.statusText.setVisibility(View.GONE);
            this.saveStatusIcon.setVisibility(View.INVISIBLE);
        } else {
            return;
        }
        // Every branch except recordingCode and renameCode ends by hiding and disabling the
        // pause button.
        this.pauseButton.setEnabled(false);
        this.pauseButton.setVisibility(View.GONE);
    }

    /**
     * A duration under one second is shown as one second. Example: 125000 ms gives 125 s and
     * "02:05"; anything over 3600 s goes through timerFormat with hours.
     */
    private void showPlaybackDuration(long durationMillis) {
        String timeText;
        long duration = durationMillis / 1000;
        if (duration == 0) {
            duration = 1;
        }
        if (duration > 3600) {
            timeText = String.format(Locale.US, this.timerFormat, duration / 3600, (duration / 60) % 60, duration % 60);
        } else {
            timeText = String.format(Locale.US, "%02d:%02d", (duration / 60) % 60, duration % 60);
        }
        this.endTimeText.setText(timeText);
    }

    /**
     * A false result and an exception both lead to the same warning dialog.
     */
    private void shareRecordedFile() {
        try {
            if (!FileSharer.shareFile(this, RecorderService.getFilePath())) {
                showWarningDialog(getString(R.string.title_warning), getString(R.string.error_to_send_file));
            }
        } catch (Exception ex) {
            showWarningDialog(getString(R.string.title_warning), getString(R.string.error_to_send_file));
            ex.printStackTrace();
        }
    }

    /**
     * Later keeps the prompt coming on its launch schedule, while No and Yes both turn it off for
     * good; Yes also opens the store page.
     */
    private void showBuyProDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.msg_buy_pro);
            builder.setNeutralButton(R.string.btn_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    MainActivity.this.saveProDialogPreference(true);
                }
            });
            builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    MainActivity.this.saveProDialogPreference(false);
                    dialogInterface.cancel();
                }
            });
            builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    MainActivity.this.saveProDialogPreference(false);
                    MainActivity.this.openProVersionStore();
                }
            });
            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The billing flow starts from the OK button, and the dialog closes right away without waiting
     * for the purchase result.
     */
    private void showRemoveAdsDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_purchase_remove_ads);
        TextView okTextView = dialog.findViewById(R.id.tv_ok);
        TextView cancelTextView = dialog.findViewById(R.id.tv_cancel);
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BillingHelper billingHelper = new BillingHelper();
                billingHelper.initPurchase(MainActivity.this);
                billingHelper.setPurchaseCallback(new BillingHelper.PurchaseListener() {
                    @Override
                    public void onPurchaseResult(boolean purchased) {
                        // Only a completed purchase hides the remove-ads button and the banner;
                        // loadBannerAd skips the banner on later launches, as AdsPreferences then
                        // reports the ads removed.
                        if (purchased) {
                            removeAdsButton.setVisibility(View.GONE);
                            if (adView != null) {
                                adView.setVisibility(View.GONE);
                            }
                        }
                    }
                });
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shown after each recording and from the rename button. The dialog cannot be dismissed by
     * tapping outside it, so it ends only through OK or Cancel. The isDialog parameter is not
     * read.
     */
    private void showRenameDialog(final String oldFilePath, boolean isDialog) {
        if (oldFilePath == null || this.recordDirectory == null) {
            return;
        }
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_rename_file);
        try {
            // The dialog is set to 80% of the screen width: on a 1080 px display that is 864 px.
            dialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.8d), ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        dialog.setCancelable(false);
        TextView okTextView = dialog.findViewById(R.id.btn_ok);
        TextView cancelTextView = dialog.findViewById(R.id.btn_cancel);
        final EditText editTextField = dialog.findViewById(R.id.edt_file_name);
        try {
            editTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
            editTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
        // Example: with directory "/storage/Rec" and path "/storage/Rec/note.mp3", this leaves
        // "/note.mp3", the extension becomes ".mp3" and the field shows "note". The extension
        // starts at the first dot after the directory, and index 1 skips the leading slash.
        final String oldFileNameWithExtension = oldFilePath.replaceFirst(this.recordDirectory, "");
        final String fileExtension = oldFileNameWithExtension.substring(oldFileNameWithExtension.indexOf("."));
        editTextField.setText(oldFileNameWithExtension.substring(1, oldFileNameWithExtension.indexOf(".")));
        editTextField.setSelection(editTextField.getText().length());
        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newName = editTextField.getText().toString();
                // An empty name does nothing and leaves the dialog open.
                if (newName.equalsIgnoreCase("")) {
                    return;
                }
                // An unchanged name closes the dialog without touching the file.
                if (newName.equals(oldFileNameWithExtension.substring(1, oldFileNameWithExtension.indexOf(".")))) {
                    dialog.dismiss();
                    return;
                }
                boolean isValidName = true;
                // Longer than 50 characters is refused with a warning, and the dialog stays open
                // for another try.
                if (newName.length() > 50) {
                    String warningTitle = getString(R.string.title_warning);
                    String warningMessage = getString(R.string.file_name_too_long);
                    showWarningDialog(warningTitle, warningMessage);
                    return;
                }
                // Each character of the name is checked against this set of characters that are
                // refused in a file name; one match is enough to reject it.
                String invalidChars = "\\/*\":?\n<>|";
                for (int index = 0; index < newName.length(); index++) {
                    if (invalidChars.contains("" + newName.charAt(index))) {
                        isValidName = false;
                        break;
                    }
                }
                if (!isValidName) {
                    String warningTitle = getString(R.string.title_warning);
                    String warningMessage = getString(R.string.invalid_file_name);
                    showWarningDialog(warningTitle, warningMessage);
                    return;
                }
                // The new path is built from the directory, a slash, the typed name and the
                // original extension, so the user cannot change the extension.
                String newFileName = "/" + newName + fileExtension;
                File potentialNewFile = new File(recordDirectory + newFileName);
                // An existing file with the target name is never overwritten; a warning is shown
                // and the dialog stays open.
                if (potentialNewFile.exists()) {
                    String warningTitle = getString(R.string.title_warning);
                    String warningMessage = getString(R.string.title_warning_file_exist);
                    showWarningDialog(warningTitle, warningMessage);
                    return;
                }
                boolean renameSuccess = MediaUtils.renameFile(recordDirectory, oldFileNameWithExtension, newFileName);
                if (!renameSuccess) {
                    String warningTitle = getString(R.string.title_warning);
                    String warningMessage = getString(R.string.error_file_was_not_be_rename);
                    showWarningDialog(warningTitle, warningMessage);
                } else {
                    // The service keeps the new path so play, share and delete use it, and
                    // renameCode refreshes only the shown path.
                    RecorderService.setFilePath(recordDirectory + newFileName);
                    updateUi(AppConstants.renameCode);
                }
                // The dialog closes after a failed rename as well, once its warning has been
                // shown.
                dialog.dismiss();
            }
        });
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * A one-button alert that the dialogs in this class use for every error and refusal.
     */
    private void showWarningDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                dialogInterface.dismiss();
            }
        }).create().show();
    }

    private void showDeleteDialog(String filePath) {
        if (filePath == null || this.recordDirectory == null) {
            return;
        }
        // The title shows the file name with its leading slash, taken the same way as in the
        // rename dialog.
        String title = filePath.replaceFirst(this.recordDirectory, "");
        new AlertDialog.Builder(this).setTitle(title).setMessage(getString(R.string.delete_file_message)).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                // The screen is reset only when the deletion succeeds; on failure the dialog just
                // closes and the file stays listed.
                if (new File(filePath).delete()) {
                    updateUi(AppConstants.deleteCode);
                }
                dialogInterface.dismiss();
            }
        }).setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                dialogInterface.dismiss();
            }
        }).create().show();
    }

    /**
     * Runs only in the package named in the check below, and only until a No or Yes answer clears
     * the show flag. The launch count in its own preferences goes up by one on each call.
     */
    private void checkProDialog() {
        try {
            String packageName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
            if (!packageName.equals("com.app.studio.voicerecord")) {
                return;
            }
            SharedPreferences prefs = getSharedPreferences("PREF_PRO_VERSION", MODE_PRIVATE);
            boolean isContinueShow = true;
            try {
                isContinueShow = prefs.getBoolean("PREF_PRO_CONTINUE_SHOW_DIALOG", true);
            } catch (Exception e) {
            }
            if (!isContinueShow) {
                return;
            }
            int numberOfLaunch = 1;
            try {
                numberOfLaunch = prefs.getInt("PREF_PRO_COUNT_VALUE", 1);
            } catch (Exception e2) {
            }
            // Offer the pro version on the 4th launch and every 5th launch after it
            if (numberOfLaunch == 4 || (numberOfLaunch > 4 && (numberOfLaunch - 4) % 5 == 0)) {
                showBuyProDialog();
            }
            // Example: a stored count of 9 satisfies (9 − 4) % 5 == 0, so the prompt shows, and 10
            // is saved for the next launch.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("PREF_PRO_COUNT_VALUE", numberOfLaunch + 1);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads every encoder setting from RecorderPrefs at the moment of recording, so changes made
     * in settings apply to the next recording. The directory argument is not used; the controller
     * is given only the file name, extension and settings.
     */
    private boolean startRecorder(String directory, String fileName) {
        int channelConfig = RecorderPrefs.getChannelConfig(this);
        int samplingRate = RecorderPrefs.getSampleRate(this);
        this.bitrate = RecorderPrefs.getBitRate(this);
        int quality = RecorderPrefs.getEncoderQuality(this);
        float gain = RecorderPrefs.getVolume(this);
        boolean oggFormat = RecorderPrefs.isOggFormat(this);
        String extension = oggFormat ? ".ogg" : ".mp3";
        // A new controller replaces the one from onCreate, so the receivers and stopRecording work
        // with the controller of the current recording.
        recorder = new RecorderController(this);
        // The storage estimator is reset and given the new format before the recording starts, so
        // remaining-time figures describe this recording's bitrate and sample rate.
        recordingStorage.reset();
        recordingStorage.setFormat(this.bitrate, samplingRate);
        boolean result = recorder.startRecording(fileName, extension, maxSizeBytes, channelConfig, samplingRate, this.bitrate, quality, gain, oggFormat);
        try {
            if (recorder.getRecordingFile().getAbsolutePath() != null) {
                String path = recorder.getRecordingFile().getAbsolutePath();
                this.statusText.setText(path);
                this.saveStatusIcon.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The output file is registered with the estimator only when a size cap is set.
        if (this.maxSizeBytes != -1) {
            recordingStorage.setOutputFile(recorder.getRecordingFile(), this.maxSizeBytes);
        }
        return result;
    }

    /**
     * Returns true only when the controller started a recording; every other path shows a warning
     * and returns false. Any playback is stopped first so the player does not run during
     * recording.
     */
    public boolean startRecording() {
        stopPlayback();
        int messageId;
        // External storage must be mounted. Otherwise, or when the estimator reports no space, the
        // matching message is chosen and shown at the end.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            messageId = R.string.insert_sd_card;
        } else if (recordingStorage.isStorageAvailable()) {
            // Chosen in advance, so that an exception in the try block ends at the end of the
            // method with this message.
            messageId = R.string.check_your_ad_card;
            try {
                SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
                // The file name is the current time as year_month_day_hour_minute_second, so two
                // recordings within the same second get the same name.
                recordTimestamp = timestampFormat.format(new Date());
                File directory = new File(recordDirectory);
                boolean directoryCreated = true;
                if (!directory.exists()) {
                    // mkdir creates only the last directory level. If it fails, the warning is
                    // shown, but the recording attempt still goes ahead.
                    directoryCreated = directory.mkdir();
                }
                if (!directoryCreated) {
                    String errorMessage = getString(R.string.check_your_ad_card);
                    showWarningDialog(getString(R.string.title_warning), errorMessage);
                }
                boolean started = startRecorder(recordDirectory, recordTimestamp);
                if (started) {
                    // sendRecorderAction passes the action only while the service already reports
                    // recording, so the start signal arrives only after the controller has
                    // started.
                    sendRecorderAction(RecorderService.ACTION_STARTED);
                    this.titleText.setText(getString(R.string.Recording));
                    this.recordButton.setImageResource(R.drawable.player_stop_002);
                    // START lets the timer loop keep reposting. If the service is not bound yet, it
                    // sets START itself as it begins, and the timer picks up once it connects.
                    if (recorderService != null) {
                        recorderService.state = RecorderService.RecordState.START;
                    }
                    // The path is kept here once the recording has started.
                    recordFilePath = recorder.getRecordingFile().getAbsolutePath();
                }
                return started;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            messageId = R.string.storage_is_full;
        }
        String errorMessage = getString(messageId);
        showWarningDialog(getString(R.string.title_warning), errorMessage);
        return false;
    }

    /**
     * Returns true only when it stopped the recording because the estimate reached zero. An
     * unknown estimate, -100000 from updateRemainingTime, never stops anything.
     */
    private boolean checkRemainingStorage() {
        long remainTime = updateRemainingTime();
        if (remainTime == -100000) {
            return false;
        }
        if (remainTime <= 0) {
            try {
                this.remainText.setText(this.remainLabel + " 0B");
                // Set before the stop, as the record button does, so the service's "not
                // recording" broadcast does not stop (and offer the rename dialog) a second time.
                stopPending = true;
                // The order is stop, then the stopped layout, then the stop action to the service,
                // which sendRecorderAction passes on only while the service still reports
                // recording.
                stopRecording();
                updateUi(AppConstants.recordingStoppedCode);
                sendRecorderAction(RecorderService.ACTION_STOP);
                // The storage-full warning is skipped when the activity is already finishing.
                if (!isFinishing()) {
                    String title = getString(R.string.title_warning);
                    String message = getString(R.string.storage_is_full);
                    showWarningDialog(title, message);
                }
            } catch (Resources.NotFoundException ex) {
                ex.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Turns the estimator's figure, treated as bytes, into a playing time at the current bitrate,
     * shows it in the remaining label and returns the seconds. -100000 from the estimator means
     * unknown: "Unknown" is shown and the same value is returned.
     */
    private long updateRemainingTime() {
        long remainSpaceBytes = this.recordingStorage.getRemainingTime();
        if (remainSpaceBytes == -100000) {
            String timeText = "Unknown";
            this.remainText.setText(this.remainLabel + " " + timeText);
            return -100000;
        }
        // Example: 10485760 bytes is 10240 KB; at 64 kbps (8 KB/s) that is 1280 s, shown as
        // "21:20". The divisors are the bitrate divided by 8, with 16 (128 kbps) for any bitrate
        // not listed.
        long totalSeconds = remainSpaceBytes / 1024;
        // Divide by the kilobytes written per second at the current bitrate
        int bitrateKbps = this.bitrate;
        if (bitrateKbps != 16) {
            if (bitrateKbps != 32) {
                if (bitrateKbps != 64) {
                    if (bitrateKbps == 160) {
                        totalSeconds /= 20;
                    } else {
                        totalSeconds /= 16;
                    }
                } else {
                    totalSeconds /= 8;
                }
            } else {
                totalSeconds /= 4;
            }
        } else {
            totalSeconds /= 2;
        }
        String timeText;
        int minutes = (int) (totalSeconds / 60);
        int hours = minutes / 60;
        // Example: 4000 s gives 66 minutes, so hours is 1, minutes becomes 6 and the text is
        // "1:06:40". Under an hour, only minutes and seconds are shown.
        if (minutes >= 60) {
            minutes %= 60;
        }
        int seconds = (int) (totalSeconds % 60);
        if (hours > 0) {
            timeText = "" + hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
        } else {
            timeText = "" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
        }
        this.remainText.setText(this.remainLabel + " " + timeText);
        return totalSeconds;
    }

    /**
     * Sets STOP first so the timer loop ends at its next check, stops the flashing pause button,
     * stops the controller, checks that the file exists and then opens the rename dialog on the
     * service's current path.
     */
    public void stopRecording() {
        if (this.recorderService != null) {
            this.recorderService.state = RecorderService.RecordState.STOP;
        }
        this.pauseButton.clearAnimation();
        try {
            if (this.recorder != null) {
                this.recorder.stopRecording();
            }
            this.recordButton.setImageResource(R.drawable.player_stop_002);
            String path = RecorderService.getFilePath();
            // A missing file resets the timer, shows the error text and a warning. The rename
            // dialog after it still opens with that path.
            File f = new File(path);
            if (!f.exists()) {
                this.timerText.setText("00:00");
                this.statusText.setText(getString(R.string.error_to_check_sd_card));
                try {
                    f.delete();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                String errorMessage = getString(R.string.error_cant_save_file_sd_card);
                showWarningDialog(getString(R.string.title_warning), errorMessage);
            }
            showRenameDialog(f.getAbsolutePath(), true);
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Runs every 100 ms while playing: it moves the seek bar to the player's position in
     * milliseconds and updates the elapsed label. Once the position reaches the duration, it
     * resets the bar and stops playback instead of posting again.
     */
    public void updatePlaybackProgress() {
        String timeText;
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                playbackPosition = mediaPlayer.getCurrentPosition();
                playerSeekBar.setProgress(playbackPosition);
                long seconds = playbackPosition / 1000;
                if (playbackPosition >= mediaPlayer.getDuration()) {
                    playerSeekBar.setProgress(0);
                    uiHandler.removeCallbacks(progressUpdater);
                    stopPlayback();
                    return;
                }
                // Example: 125000 ms gives 125 s and "02:05"; above 3600 s the hours come through
                // timerFormat.
                if (seconds > 3600) {
                    timeText = String.format(Locale.US, this.timerFormat, seconds / 3600, (seconds / 60) % 60, seconds % 60);
                } else {
                    timeText = String.format(Locale.US, "%02d:%02d", (seconds / 60) % 60, seconds % 60);
                }
                startTimeText.setText(timeText);
            }
            // The next tick is posted whenever no exception occurred, even when the player is not
            // playing, so the loop ends only through removeCallbacks in stopPlayback or at the end
            // position.
            uiHandler.postDelayed(progressUpdater, 100);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Plays the service's current file from the start. Any earlier player is released first, then
     * the new one is prepared, the bar's maximum is set to the duration in milliseconds, and the
     * progress loop starts. A failure at any step shows a warning.
     */
    public void startPlayback() {
        try {
            // Releasing the previous player first means two players never play at once, and its
            // progress loop is removed.
            stopPlayback();

            mediaPlayer = new AudioPlayer(this);
            mediaPlayer.setPlaybackListener(new AudioPlayer.PlaybackListener() {
                @Override
                public void onPlaybackStopped(String dataSource) {
                    stopPlayback();
                }
            });
            String path = RecorderService.getFilePath();
            startTimeText.setText("00:00");
            File f = new File(path);
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            playerSeekBar.setMax(mediaPlayer.getDuration());
            mediaPlayer.start();
            playbackDuration = mediaPlayer.getDuration();
            showPlaybackDuration(playbackDuration);

            try {
                updatePlaybackProgress();
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d("PlayFile", "Error1");
            }
            // The completion listener is set only after start(), and it resets the bar and
            // releases the player through stopPlayback.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mediaPlayer != null) {
                        playerSeekBar.setProgress(0);
                        uiHandler.removeCallbacks(progressUpdater);
                    }
                    stopPlayback();
                }
            });
            // isPlaying and the playing layout change only after every step above has succeeded.
            isPlaying = true;
            updateUi(AppConstants.playingCode);
        } catch (Exception ex) {
            Log.d("PlayFile", "Error2");
            String errorMessage = getString(R.string.error_to_open_file);
            showWarningDialog(getString(R.string.title_warning), errorMessage);
            ex.printStackTrace();
        }
    }

    private void stopPlayback() {
        try {
            // The progress loop ends with the playback, and with it at onDestroy.
            uiHandler.removeCallbacks(progressUpdater);
            if (mediaPlayer != null) {
                try {
                    // The player is stopped while it is playing, then released and set to null.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The playback UI is reset whenever a player object exists. With no player, the
                // call only ends the progress loop.
                isPlaying = false;
                updateUi(AppConstants.playbackStoppedCode);
            }
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * The action code is sent to the service as an extra, and only while the service reports
     * recording; otherwise nothing is sent.
     */
    private void sendRecorderAction(int actionType) {
        if (RecorderService.isRecording()) {
            Intent intent = new Intent(this, RecorderService.class);
            intent.putExtra("action_type", actionType);
            startService(intent);
        }
    }

    public void finish() {
        super.finish();
    }

    /**
     * Resets the screen when the service still holds a path but the file is gone; a null or empty
     * path leaves everything as it is.
     */
    private void checkRecordedFileExists() {
        String oldFilePath = RecorderService.getFilePath();
        if (oldFilePath != null && !oldFilePath.isEmpty()) {
            File oldFile = new File(oldFilePath);
            if (!oldFile.exists()) {
                updateUi(AppConstants.deleteCode);
            }
        }
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Releases the banner, the player and its loop, all three receivers, the service binding and
     * the timer loop, so no callback reaches the activity after it is destroyed.
     */
    public void onDestroy() {
        if (this.adView != null) {
            this.adView.destroy();
        }
        stopPlayback();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.recordingReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.fileChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.recordStateReceiver);
        if (this.serviceConnection != null) {
            unbindService(this.serviceConnection);
        }
        // Removing the timer runnable ends the recording-timer chain, which would otherwise keep
        // posting while the service records.
        this.timerHandler.removeCallbacks(this.timerRunnable);
        super.onDestroy();
    }

    public void onBackPressed() {
        // Playback stops on every Back press, whether the activity then closes or only moves to
        // the background.
        stopPlayback();
        // While recording, Back sends the user to the home screen instead of finishing, so the
        // activity and its service binding stay alive. When not recording, the notification is
        // cancelled and the activity closes.
        if (!RecorderService.isRecording()) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(RecorderService.NOTIFICATION_ID);
            super.onBackPressed();
        } else {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
        }
    }

    /**
     * Refreshes the ad state, then reads the bitrate again before the storage check so the
     * remaining-time figure uses the current setting.
     */
    protected void onResume() {
        if (AdsPreferences.isAdsRemoved(this)) {
            removeAdsButton.setVisibility(View.GONE);
        }
        if (this.adView != null) this.adView.resume();
        bitrate = RecorderPrefs.getBitRate(this);
        super.onResume();
        // While recording, the storage estimate is checked at once on return, and that check may
        // stop the recording.
        if (RecorderService.isRecording()) {
            checkRemainingStorage();
            updateUi(AppConstants.recordingCode);
        }
        // A recording deleted while the activity was in the background resets the screen to the
        // deleteCode state.
        checkRecordedFileExists();
    }

    /**
     * Pauses the banner while the activity is in the background; onResume resumes it.
     */
    public void onPause() {
        if (this.adView != null) this.adView.pause();
        super.onPause();
    }
}
