/*
 * Runs an audio editor screen that loads one file, shows its waveform with a start and an end
 * marker, and previews or saves one of three results: the selection alone, the file without the
 * selection, or the file with the selection played twice. Loading runs on two background threads,
 * one preparing an AudioPlayer and one decoding a SoundFile, and their results come back to the
 * main thread through handler. Marker, waveform, button and text-field events all write the pixel
 * fields startFrame, endFrame and scrollOffset, and updateLayout turns them into the waveform
 * selection and marker positions. Saving converts pixels to seconds and then to SoundFile frames,
 * writes on SaveThread and registers the file with MediaStore. onCreate must create handler and
 * playbackState before initViews, because the ad callback and the playback paths use them.
 */
package com.milelia.ringdroid2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.recording.prefs.RecorderPrefs;

import com.app.studio.voicerecord.R;
import com.app.studio.voicerecord.application.BaseActivity;
import com.app.studio.voicerecord.utils.AdBannerHelper;
import com.google.android.gms.ads.AdView;

import editor.FileUtils;
import editor.PlaybackState;
import editor.RatePromptDialog;
import editor.RatePromptState;
import editor.SaveNameDialog;
import player.AudioPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Receives touch, drag and key callbacks from both MarkerViews and gesture callbacks from
 * WaveformView; each one changes the pixel selection or scroll state and then redraws through
 * updateLayout.
 */
public class RingtoneEditActivity extends BaseActivity
        implements MarkerView.MarkerListener,
        WaveformView.WaveformListener {

    /**
     * Decoded audio assigned by SoundLoadThread off the main thread; it stays null until decoding
     * succeeds, supplies byte offsets for ranged playback and does the writing on save, and
     * onBackPressed releases it.
     */
    private com.milelia.ringdroid2.SoundFile soundFile;
    /**
     * Main-thread Handler created in onCreate; background threads post their result and error
     * tasks through it, and TimeTextSyncTask reposts itself on it.
     */
    private Handler handler;
    /**
     * Assigned in onCreate after initViews and used by SaveThread's result task to scan the saved
     * file.
     */
    Context context;

    private LinearLayout duplicateButton, middleButton, trimButton;

    private ImageView playPreviewButton;
    /**
     * When true and both byte offsets are found, playback loads only the byte range of the segment
     * instead of the whole file.
     */
    private boolean useSeekPlayback = true;
    /**
     * Set by keyboard moves in onMoveLeft and onMoveRight, and cleared on key up or marker focus;
     * while it is set, onWaveformLayout does not redraw just to ease the scroll.
     */
    private boolean markerDragged;
    /**
     * Display density from initViews, used to turn dp sizes into pixels and passed on to the
     * waveform.
     */
    private float density;

    private TextView startText;
    private TextView endText;
    /**
     * Stays null until PlayerLoadThread has prepared a player; two-part previews replace it with a
     * fresh player, and every play path returns early while it is null.
     */
    private AudioPlayer mediaPlayer;
    /**
     * True from a successful start until pausePlayback; each start method treats a call made while
     * this is true as a stop request.
     */
    private boolean playing;
    private String outputPath;
    private Uri sourceUri;
    /**
     * Despite the name this holds milliseconds in the source file: where the segment being played
     * begins, taken from framesToMillis.
     */
    private int playStartFrame;
    /**
     * End of the segment being played, in source milliseconds; updateLayout compares the current
     * source position against it.
     */
    private int playEndFrame;
    /**
     * Source time in milliseconds at which the loaded player data begins, so player position plus
     * this value gives the position in the full file; it is 0 when the whole file is loaded.
     */
    private int playOffsetMs;
    private String title;
    private String metaArtist;
    private String metaAlbum;
    private int metaExtra;
    private String metaYear;
    private File sourceFile;
    /**
     * Set only when the audio came back from the recorder; onDestroy deletes this file and its
     * content entry.
     */
    private String tempPath;
    private String sourcePath;
    /**
     * Holds the extension with its dot, as returned by getFileExtension, and is appended to the
     * save name.
     */
    private String baseName;
    private int screenWidth;
    private int screenHeight;
    /**
     * Save kind from the name dialog's arg1; registerRingtone turns 3, 2, 1 and 0 into the
     * ringtone, notification, alarm and music flags.
     */
    private int saveMode;
    private ProgressDialog progressDialog;
    private long loadStartTime;
    /**
     * Time of the last progress dialog update, so SoundProgressCallback updates it at most every
     * 100 ms.
     */
    private long lastProgressTime;
    /**
     * True while loading should go on; the cancel listener sets it false, the progress callback
     * returns it, and SoundLoadThread shows the result only if it is still true.
     */
    private boolean loadCanceled;

    private MarkerView startMarker;
    private MarkerView endMarker;
    private ImageView playButton;
    private SeekBar previewSeekBar;
    private TextView infoView;
    private AdView adView;
    private TextView audioNameText;
    private ImageView guideButton;

    private TextView previewDurationText;
    private TextView previewTimerText;

    private WaveformView waveform;
    private ImageView zoomInButton;
    private ImageView zoomOutButton;

    /**
     * Set to 6 in initViews when the screen is at most 800 px tall, otherwise it keeps 5.
     */
    private int timeScale = 5;

    /**
     * Chooses how both preview and save combine the audio around the selection; the mode buttons
     * change it and onCreate resets it to TRIM.
     */
    private EditMode editMode = EditMode.TRIM;

    private int startFrame;            // In pixels
    private int endFrame;            // In pixels
    private int scrollOffset;            // Horizontal scroll position
    private int targetOffset;            // Lagging view scroll position
    /**
     * Scroll offset when a waveform drag began; each move is measured from it.
     */
    private int scrollStart;
    /**
     * Fling speed in pixels; updateLayout scrolls by a thirtieth of it per pass and brings it 80
     * closer to zero each pass.
     */
    private int scrollVelocity;
    /**
     * Navigation area size from getExtraScreenSize; only its y part is read.
     */
    private int extraHeight;

    /**
     * Once true, updateLayout stops resetting the layout params of the background and the
     * waveform; onConfigurationChanged clears it so rebuilt views get them again.
     */
    private boolean layoutInitialized;
    /**
     * Measured waveform width, set in onWaveformLayout; half of it is used to center a marker or
     * the playhead on screen.
     */
    private int waveformWidth;
    /**
     * Sizes in pixels from dp times density; at density 2.0 these are 92, 96, 30 and 20.
     */
    private int sizeSmallPx;
    private int sizeLargePx;
    private int markerTopMargin;
    private int markerBottomMargin;
    /**
     * Raw x of the touch that began the current drag; marker and waveform moves are measured from
     * it.
     */
    private float dragTouchX;
    /**
     * Selection at marker touch start, so a drag moves the marker by the finger's distance from
     * where it started.
     */
    private int startAtDrag;
    private int endAtDrag;
    private boolean dragging;
    /**
     * Time of the waveform touch; a release less than 300 ms later counts as a tap.
     */
    private long dragStartTime;
    /**
     * Track whether each marker is currently shown, so its alpha is changed only when it crosses
     * the left edge.
     */
    private boolean startMarkerVisible;
    private boolean endMarkerVisible;
    private String infoText = "";
    private ImageView waveBackground;
    private PopupMenu popupMenu = null;

    /**
     * Shared preview state: which part of a two-part preview is playing, the millisecond offset of
     * the second part, and whether the preview seek bar is driven.
     */
    private PlaybackState playbackState;
    private int totalFrames; // pixel hien thi 
    /**
     * Last values written into the text fields by TimeTextSyncTask; -1 forces the next pass to
     * write both.
     */
    private int lastStartShown, lastEndShown; // pixel hien thi
    /**
     * True when playback was started from the preview button and false when started from the cut
     * play button; it picks which button shows stop and whether the seek bar tracks playback.
     */
    private boolean editPending;
    private ImageView backButton;
    private ImageView rewButton;
    private ImageView ffwdButton;

    /**
     * While playing, only the button that started playback gets the stop icon; when stopped, both
     * go back to play.
     */
    private void updatePlayButtons() {
        if (playing) {
            if (editPending) {
                playPreviewButton.setImageResource(R.drawable.ic_stop_result);
            } else {
                playButton.setBackgroundResource(R.drawable.ic_stop_cut);
            }
        } else {
            playPreviewButton.setImageResource(R.drawable.ic_play_result);
            playButton.setBackgroundResource(R.drawable.ic_play_cut);
        }
    }

    /**
     * Enables each zoom button by the waveform's own limits, so it must run after every zoom
     * change.
     */
    private void updateZoomButtons() {
        zoomInButton.setEnabled(waveform.canZoomIn());
        zoomOutButton.setEnabled(waveform.canZoomOut());
    }

    /**
     * Runs on the main thread through FinishLoadTask after decoding; it gives the waveform its
     * data, resets scroll and drag state, and sets a selection of 0 to 15 seconds.
     */
    private void onSoundFileLoaded() {
        waveform.setSoundFile(soundFile);
        waveform.setDensity(density);
        totalFrames = waveform.getPixelCount(); // so pixel hien thi

        // Setting -1 makes TimeTextSyncTask write both fields on its next pass.
        lastEndShown = -1;
        lastStartShown = -1;
        dragging = false;
        scrollOffset = 0;
        targetOffset = 0;
        scrollVelocity = 0;

        // set correct duration
        setDefaultSelection();
        // Clamps the default end to the file, so for a 10 second file the 15 second end becomes
        // the last pixel.
        if (endFrame > totalFrames)
            endFrame = totalFrames;

        // Built from the file type, sample rate, bitrate and the formatted length of all pixels.
        infoText = soundFile.getFileType() + ", " + soundFile.getSampleRate() + " Hz, " + soundFile.getBitrateKbps() + " kbps, " +
                formatFrameTime(totalFrames) + " " + getString(R.string.time_seconds);
        infoView.setText(infoText);

        updateLayout();
    }


    /**
     * Shared by both time fields; only the focused field is applied, so text written by
     * TimeTextSyncTask, which skips focused fields, does not feed back into the selection.
     */
    private TextWatcher textWatcher =
            new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    // Text that does not parse, such as an empty field, throws and is ignored,
                    // leaving startFrame as it was.
                    if (startText.hasFocus()) {
                        try {
                            startFrame = waveform.secondsToPixels(
                                    Double.parseDouble(startText.getText().toString()));
                            updateLayout();
                            enforceMarkerOrder(startMarker);
                        } catch (NumberFormatException e) {
                        }
                    }
                    if (endText.hasFocus()) {
                        try {
                            // Keeps the typed end within the file, so typing 99 in a 30 second
                            // file puts the end on the last pixel.
                            endFrame = totalFrames < waveform.secondsToPixels(Double.parseDouble(endText.getText().toString())) ?
                                    totalFrames : waveform.secondsToPixels(Double.parseDouble(endText.getText().toString()));
                            updateLayout();
                            enforceMarkerOrder(endMarker);
                        } catch (NumberFormatException e) {
                        }
                    }
                    // Any edit stops playback and refreshes the result length, even when the text
                    // did not parse.
                    pausePlayback();
                    updateDurationText();
                }
            };


    /**
     * Limits a pixel value to 0..totalFrames, so -5 gives 0 and totalFrames + 20 gives
     * totalFrames.
     */
    private int clampToLength(int value) {
        return Math.max(0, Math.min(totalFrames, value)); // totalFrame la pixel hien thi
    }


    /**
     * Posted every 100 ms by updatePlaybackProgress; once the player is gone or playback stopped
     * it does not call that method again, which ends the chain.
     */
    private Runnable playbackUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null)
                return;
            if (mediaPlayer.isPlaying() && playing) {
                updatePlaybackProgress();
            }
        }
    };

    /**
     * Called from onCreate and onConfigurationChanged; it inflates the layout again and binds
     * every view field anew, so view references held from before are replaced.
     */
    private void initViews() {
        setContentView(R.layout.editor_2);
        // caclulate screen size
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Reads density and the usable screen size, which the size fields below and updateLayout
        // depend on.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        density = displayMetrics.density;
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        setupAds();
        if (screenHeight <= 800) {
            timeScale = 6;
        }
        // Convert dp sizes to pixels with the density read above.
        sizeSmallPx = (int) (46 * density);
        sizeLargePx = (int) (48 * density);
        markerTopMargin = (int) (15 * density);
        markerBottomMargin = (int) (10 * density);

        startText = findViewById(R.id.starttext);
        // Both fields share textWatcher; its focus checks decide which field is applied.
        startText.addTextChangedListener(textWatcher);
        endText = findViewById(R.id.endtext);
        endText.addTextChangedListener(textWatcher);

        playButton = findViewById(R.id.play);
        playButton.setOnClickListener(playListener);
        playPreviewButton = findViewById(R.id.play_preview);
        playPreviewButton.setOnClickListener(playPreviewListener);

        // Only the y part of the extra screen size is kept.
        extraHeight = getExtraScreenSize(this).y;

        previewDurationText = findViewById(R.id.time_size_preview);
        previewTimerText = findViewById(R.id.timer_current_preview);

        rewButton = findViewById(R.id.rew);
        rewButton.setOnClickListener(rewindListener);
        ffwdButton = findViewById(R.id.ffwd);
        ffwdButton.setOnClickListener(ffwdListener);

        zoomInButton = findViewById(R.id.zoom_in);
        zoomInButton.setOnClickListener(zoomInListener);
        zoomInButton.bringToFront();

        zoomOutButton = findViewById(R.id.zoom_out);
        zoomOutButton.setOnClickListener(zoomOutListener);
        zoomOutButton.bringToFront();

        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(backListener);
        trimButton = findViewById(R.id.btn_trim);
        trimButton.setOnClickListener(trimModeListener);
        middleButton = findViewById(R.id.btn_middle);
        middleButton.setOnClickListener(middleModeListener);
        duplicateButton = findViewById(R.id.btn_duplicate);
        duplicateButton.setOnClickListener(duplicateModeListener);

        previewSeekBar = findViewById(R.id.seekbar_preview);
        previewSeekBar.setOnTouchListener(seekTouchListener);
        previewSeekBar.setOnSeekBarChangeListener(previewSeekListener);

        guideButton = findViewById(R.id.btn_guide);
        guideButton.setOnClickListener(guideListener);
        savePreviewButton = findViewById(R.id.btn_save_preview);
        savePreviewButton.setOnClickListener(saveListener);

        startBackButton = findViewById(R.id.start_time_back);
        startBackButton.setOnClickListener(startTimeBackListener);

        startAheadButton = findViewById(R.id.start_time_ahead);
        startAheadButton.setOnClickListener(startTimeAheadListener);

        endBackButton = findViewById(R.id.end_time_back);
        endBackButton.setOnClickListener(endTimeBackListener);

        endAheadButton = findViewById(R.id.end_time_ahead);
        endAheadButton.setOnClickListener(endTimeAheadListener);

        waveBackground = findViewById(R.id.wave_background);

        // Needs both play buttons bound above, since it sets their icons.
        updatePlayButtons();


        waveform = findViewById(R.id.waveform);
        waveform.setListener(this);

        infoView = findViewById(R.id.info);
        infoView.setText(infoText);

        // Cleared here so that pixel values from an earlier layout do not survive a rebuild.
        totalFrames = 0;
        lastEndShown = -1;
        lastStartShown = -1;

        // After a rotation the SoundFile is already loaded, so the new waveform view gets it at
        // once instead of waiting for another load.
        if (soundFile != null) {
            waveform.setSoundFile(soundFile);
            waveform.setDensity(density);

            totalFrames = waveform.getPixelCount();
        }

        startMarker = findViewById(R.id.startmarker);
        startMarker.setListener(this);
        startMarker.setAlpha(1.0f);
        startMarker.setFocusable(true);
        startMarker.setFocusableInTouchMode(true);
        startMarkerVisible = true;

        endMarker = findViewById(R.id.endmarker);
        endMarker.setListener(this);
        endMarker.setAlpha(1.0f);
        endMarker.setFocusable(true);
        endMarker.setFocusableInTouchMode(true);
        endMarkerVisible = true;

        audioNameText = findViewById(R.id.audio_name);
        audioNameText.setText(getDisplayFileName());

        // Positions the markers as soon as they are bound, before the first layout callback.
        updateLayout();

        setupEditorActions();
    }

    enum EditMode {
        TRIM, REMOVE_MIDDLE, DUPLICATE
    }

    private ImageView startAheadButton, endAheadButton, startBackButton, endBackButton,
            savePreviewButton;

    /**
     * Gives just the file name when the path exists on disk, otherwise the full string as given,
     * such as a content URI.
     */
    private String getDisplayFileName() {
        String filePath = sourcePath;
        File f = new File(sourcePath);
        if (f.exists()) {
            filePath = f.getName();
        }
        return filePath;
    }

    /**
     * Reads metadata, shows a cancelable progress dialog and starts both loader threads at once;
     * they do not wait for each other, and each play method returns while mediaPlayer is still
     * null.
     */
    private void loadSoundFile() {
        sourceFile = new File(sourcePath);
        baseName = getFileExtension(sourceFile);
        FileMetadata meta = new FileMetadata(this, sourcePath);
        title = meta.title;
        metaArtist = meta.artist;
        metaAlbum = meta.album;
        metaExtra = meta.extra;
        metaYear = meta.year;

        String titleLabel = title;
        if (metaArtist != null && metaArtist.length() > 0) {
            titleLabel += " - " + metaArtist;
        }
        setTitle(titleLabel);

        loadStartTime = System.currentTimeMillis();
        lastProgressTime = System.currentTimeMillis();
        // True here means loading goes on; only the dialog's cancel listener sets it false.
        loadCanceled = true;
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.progress_dialog_loading);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new ProgressCancelListener());
        progressDialog.show();

        SoundProgressCallback soundProgressCallback = new SoundProgressCallback();
        // Prepares the player for the whole file while SoundLoadThread decodes it.
        new PlayerLoadThread().start();
        new SoundLoadThread(soundProgressCallback).start();
    }

    /**
     * Loads the banner and redraws 100 ms after the result, whether it succeeded or not; handler
     * must already exist when the result arrives.
     */
    private void setupAds() {
        AdBannerHelper.loadBannerAd(this, findViewById(R.id.layout_ads), getString(R.string.str_ads), new AdBannerHelper.LoadListener() {
            @Override
            public void onResult(boolean success) {
                handler.postDelayed(new DisplayUpdateTask(), 100);
            }
        });
    }

    /**
     * Next on the start field validates and returns false so the default focus move still happens;
     * Done on the end field hides the keyboard, validates and consumes the action.
     */
    private void setupEditorActions() {
        startText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_NEXT) {

                    // close and validate time

                    validateTimeFields();
                    return false;

                }
                return false;
            }
        });

        endText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        View currentFocusedView = getCurrentFocus();
                        if (inputManager != null && currentFocusedView != null) {
                            inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
                        }
                        validateTimeFields();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Fills empty fields with defaults and then keeps start below end and end within the file, by
     * writing new text into the fields; startFrame and endFrame change only through textWatcher,
     * which acts on the focused field, so callers run this before focus is cleared.
     */
    private void validateTimeFields() {

        if (startText.getText().toString().trim().isEmpty()) {
            // An empty start field becomes 0 seconds.
            startFrame = waveform.secondsToPixels(0);
            startText.setText(formatFrameTime(startFrame));
        }

        if (endText.getText().toString().trim().isEmpty()) {
            // An empty end field becomes the file length capped at 15 seconds, so a 40 second file
            // gives 15 and an 8 second file gives 8.
            double endSecs = waveform.pixelsToSeconds(totalFrames);
            if (endSecs > 15.0) {
                endSecs = 15;
            }
            endFrame = waveform.secondsToPixels(endSecs);
            endText.setText(formatFrameTime(endFrame));
        }

        if (!startText.getText().toString().trim().isEmpty()) {

            try {

                double startTime = Double.parseDouble(startText.getText().toString());
                double endTime = waveform.pixelsToSeconds(endFrame);
                if (startTime > endTime) {
                    // A start past the end is moved to one second before it; for example start 20
                    // with end at 12 s gives "11.00", formatted with Locale.US so the decimal mark
                    // stays a dot.
                    startTime = endTime - 1.0;
                    String startTimeText = String.format(Locale.US, "%.2f", startTime);
                    startText.setText("" + startTimeText);
                }

                // A start at or below zero is written as "0.0".
                if (startTime <= 0.0) {
                    startText.setText("0.0");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            enforceMarkerOrder(startMarker);
        }

        if (!endText.getText().toString().trim().isEmpty()) {

            double endTime = Double.parseDouble(endText.getText().toString());
            double totalTime = waveform.pixelsToSeconds(totalFrames);
            // An end past the file length is cut back to the length, again with a dot decimal.
            if (endTime > totalTime) {
                endTime = totalTime;
                String endTimeText = String.format(Locale.US, "%.2f", endTime);
                endText.setText("" + endTimeText);
            }
            double startTime = waveform.pixelsToSeconds(startFrame);
            // An end at or before the start becomes one second after it, for example start 11.00
            // gives end 12.00.
            if (endTime <= startTime) {
                endTime = startTime + 1.0;
                String endTimeText = String.format(Locale.US, "%.2f", endTime);
                endText.setText("" + endTimeText);
            }
            enforceMarkerOrder(endMarker);
        }
    }

    /**
     * Rounds to the nearest hundredth and pads to two digits: 3.456 gives 3 and 46, so "3.46", and
     * 3.05 gives "3.05".
     */
    private String formatSeconds(double seconds) {
        int whole = (int) seconds;
        int hundredths = (int) ((seconds - whole) * 100 + 0.5);
        // Rounding can reach 100 hundredths, as with 2.999, which then carries into the whole part
        // and gives "3.00".
        if (hundredths >= 100) {
            whole++;
            hundredths -= 100;
            if (hundredths < 10)
                hundredths *= 10;
        }

        if (hundredths < 10)
            return whole + ".0" + hundredths;
        else
            return whole + "." + hundredths;
    }

    /**
     * Gives an empty string until the waveform has data, so the time fields stay blank during
     * loading.
     */
    private String formatFrameTime(int pixels) {
        if (waveform != null && waveform.isInitialized()) {
            return formatSeconds(waveform.pixelsToSeconds(pixels));
        } else {
            return "";
        }
    }


    /**
     * When the selection is empty or reversed, the marker named by the argument is pushed to one
     * second from the other; with 50 px per second, start 300 and the end dragged to 280 puts the
     * end at 350.
     */
    private void enforceMarkerOrder(MarkerView draggedMarker) {
        if (startFrame >= endFrame) {
            int delta = waveform.secondsToPixels(1.0); 
            if (draggedMarker == endMarker) {
                endFrame = startFrame + delta;
            } else {
                startFrame = endFrame - delta;
            }
        }
        updateLayout();
    }

    /**
     * Does nothing during a drag, so a finger keeps control of scrolling; otherwise the target
     * lies between 0 and half a screen before the end, so width 1000, 3000 pixels and a wish of
     * 2800 give 2500.
     */
    private void setOffsetClamped(int desiredOffset) {
        if (!dragging) {
            targetOffset = desiredOffset;
            if (targetOffset + waveformWidth / 2 > totalFrames)
                targetOffset = totalFrames - waveformWidth / 2;
            if (targetOffset < 0)
                targetOffset = 0;
        }
    }

    private void setOffsetAndRedraw(int newOffset) {
        setOffsetClamped(newOffset);
        updateLayout();
    }

    /**
     * Centers the start marker by setting only the target; the view eases there on later
     * updateLayout passes.
     */
    private void alignToStart() {
        setOffsetClamped(startFrame - waveformWidth / 2);
    }

    private void alignToEnd() {
        setOffsetClamped(endFrame - waveformWidth / 2);
    }

    /**
     * Like the non-redraw helpers but also redraws at once, which starts the easing toward the
     * marker.
     */
    private void alignToStartAndRedraw() {
        setOffsetAndRedraw(startFrame - (waveformWidth / 2));
    }

    private void alignToEndAndRedraw() {
        setOffsetAndRedraw(endFrame - (waveformWidth / 2));
    }


    /**
     * Stops playback and resets the preview seek bar, the timer text, the two-part state and the
     * waveform playhead; the completion listeners call it when the last segment ends.
     */
    synchronized private void pausePlayback() {
        if(mediaPlayer != null)
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // The preview view always returns to zero on a stop, so the next preview starts from its
        // beginning.
        previewSeekBar.setProgress(0);
        previewTimerText.setText("0.00");
        playbackState.setOffset(0);
        playbackState.setSecondPart(false);
        playbackState.setPreviewing(false);
        waveform.setPlayback(-1);
        playing = false;
        updatePlayButtons();
    }

    // Updates the preview seek bar and timer, then schedules the next update
    private void updatePlaybackProgress() {
        if (mediaPlayer != null && mediaPlayer.isPlaying() && playbackState.isPreviewing()) {
            int position;
            // During the second part the player holds only the second segment, so the time of the
            // first part is added; with a first part of 4000 ms and the player at 1500 ms the bar
            // shows 5500.
            if (playbackState.isSecondPart()) {
                position = mediaPlayer.getCurrentPosition() + playbackState.getOffset();
            } else {
                position = mediaPlayer.getCurrentPosition();
            }
            previewSeekBar.setProgress(position);
            // Default-locale formatting may use a comma, which the next step turns into a dot.
            String timeText = String.format("%.2f", (position / 1000.0));
            try {
                timeText = timeText.replace(",", ".");
            } catch (NullPointerException e) {

            }
            previewTimerText.setText("" + timeText);
        }
        // Reposts through playbackUpdater, which keeps calling back here only while playback runs.
        uiHandler.postDelayed(playbackUpdater, 100);
    }

    /**
     * Separate handler, created with the activity, that carries only the playback progress loop.
     */
    private Handler uiHandler = new Handler();

    /**
     * Main redraw: follows the playhead while playing, applies fling or eased scrolling, pushes
     * the selection to the waveform and places both markers; layout callbacks and most handlers
     * call it.
     */
    private synchronized void updateLayout() {

        if (playing) {
            if (mediaPlayer == null) {
                return;
            }
            // Player position plus the range offset gives the source time, which maps to the
            // playhead pixel that the view is centered on.
            int position = mediaPlayer.getCurrentPosition() + playOffsetMs;
            int newFrame = waveform.millisToPixels(position);
            waveform.setPlayback(newFrame);
            setOffsetClamped(newFrame - (waveformWidth / 2));
            // During the first part of a two-part preview, reaching the end is left to the
            // completion listener, which starts the second part.
            if (position >= playEndFrame) {
                if (playbackState.isFirstPart()) {

                } else {
                    pausePlayback();
                }
            }
        }

        if (!dragging) {
            if (scrollVelocity != 0) {
                // A fling moves by a thirtieth of its speed per pass and slows by 80 each pass;
                // speed 900 moves 30 px and leaves 820.
                int delta = scrollVelocity / 30;
                if (scrollVelocity > 80)
                    scrollVelocity -= 80;
                else if (scrollVelocity < -80)
                    scrollVelocity += 80;
                else
                    scrollVelocity = 0;
                scrollOffset += delta;
                // Reaching either edge stops the fling at once.
                if (scrollOffset + (waveformWidth / 2) > totalFrames) {
                    scrollOffset = totalFrames - (waveformWidth / 2);
                    scrollVelocity = 0;
                }
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                    scrollVelocity = 0;
                }
                targetOffset = scrollOffset;
            } else {
                // Eases toward the target by a tenth of the gap, but by at least one pixel when
                // close: a gap of 55 moves 5, a gap of 7 moves 1, and a gap of -30 moves -3.
                int offsetDelta = targetOffset - scrollOffset;
                int adjustment;
                if (offsetDelta <= 10) {
                    if (offsetDelta > 0) {
                        adjustment = 1;
                    } else if (offsetDelta >= -10) {
                        if (offsetDelta < 0) {
                            adjustment = -1;
                        } else {
                            adjustment = 0;
                        }
                    } else {
                        adjustment = offsetDelta / 10;
                    }
                } else {
                    adjustment = offsetDelta / 10;
                }
                scrollOffset += adjustment;
            }
        }
        // The waveform draws the selection and the scroll from these pixel values; markers are
        // laid over it next.
        waveform.setSelection(startFrame, endFrame, scrollOffset);
        waveform.invalidate();
        // Subtracting the scroll and half the marker width centers the marker on its pixel; once
        // the marker is wholly off the left edge it is hidden and pinned at x 0.
        int startTime = startFrame - scrollOffset - startMarker.getWidth() / 2;
        if (startTime + startMarker.getWidth() < 0) {
            if (startMarkerVisible) {
                startMarker.setAlpha(0.0f);
                startMarkerVisible = false;
            }
            startTime = 0;
        } else {
            if (!startMarkerVisible) {
                // Showing it again is posted instead of done inline, and it runs only when the
                // flag says it is hidden.
                handler.postDelayed(new StartMarkerRevealTask(), 0);
            }
        }

        int endX = endFrame - scrollOffset - endMarker.getWidth() / 2;
        if (endX + endMarker.getWidth() < 0) {
            if (endMarkerVisible) {
                endMarker.setAlpha(0.0f);
                endMarkerVisible = false;
            }
            endX = 0;
        } else {
            if (!endMarkerVisible) {
                handler.postDelayed(new EndMarkerRevealTask(), 0);
            }
        }
        // Runs once per layout: the background gets the screen width and the waveform wraps its
        // content.
        if (!layoutInitialized) {
            waveBackground.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, -2));
            waveform.setLayoutParams(new RelativeLayout.LayoutParams(-2, -2));
            layoutInitialized = true;
        }
        // The end marker is placed up from the bottom of the waveform: height minus marker height,
        // bottom margin and zoom button height, so 600, 60, 20 and 96 give a top margin of 424.
        int bottomControlsHeight = zoomInButton.getMeasuredHeight();
        int startOffset = startTime;
        int startMarginY = markerTopMargin;

        RelativeLayout.LayoutParams startLayout = new RelativeLayout.LayoutParams(-2, -2);
        startLayout.setMarginStart(startOffset);

        startLayout.topMargin = startMarginY;
        startMarker.setLayoutParams(startLayout);

        int endOffset = waveform.getMeasuredHeight() - endMarker.getHeight() - markerBottomMargin - bottomControlsHeight;
        RelativeLayout.LayoutParams endLayout = new RelativeLayout.LayoutParams(-2, -2);
        endLayout.setMarginStart(endX);

        endLayout.topMargin = endOffset;
        endMarker.setLayoutParams(endLayout);
    }

    /**
     * Saves the touch x and both selection ends so each drag step is measured from the start of
     * the gesture; also hides the keyboard.
     */
    @Override
    public void onMarkerTouchStart(MarkerView marker, float x) {
        dragging = true;
        dragTouchX = x;
        startAtDrag = startFrame;
        endAtDrag = endFrame;

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(marker.getWindowToken(), 0);
    }

    /**
     * After release the view is centered on the marker that moved.
     */
    @Override
    public void onMarkerTouchEnd(MarkerView marker) {
        dragging = false;
        if (marker == startMarker) {
            alignToStartAndRedraw();
        } else {
            alignToEndAndRedraw();
        }
    }

    /**
     * Moves the touched marker by the finger's distance from where it started, so an anchor of 200
     * moved 50 px gives 250; a start drag sets the end back to its anchor, and the end may not
     * pass the start.
     */
    @Override
    public void onMarkerDragged(MarkerView marker, float x) {
        float delta = x - dragTouchX;
        if (marker == startMarker) {
            startFrame = clampToLength((int) (startAtDrag + delta));
            endFrame = clampToLength(endAtDrag);
        } else {
            endFrame = clampToLength((int) (endAtDrag + delta));
            if (endFrame < startFrame)
                endFrame = startFrame;
        }


        // Stops playback first, since the played segment was built from the old selection, then
        // enforceMarkerOrder may push the dragged marker one second away.
        pausePlayback();
        updateLayout();
        enforceMarkerOrder(marker);
    }

    @Override
    public void onMarkerSelected(MarkerView marker) {
    }

    @Override
    public void onMarkerKeyUp() {
        // Clearing this lets onWaveformLayout ease the scroll again.
        markerDragged = false;
        updateLayout();
    }

    /**
     * Keyboard move left: the start marker carries the whole selection, shifting the end by the
     * distance the start really moved after clamping, so start 10 moved 25 goes to 0 and the end
     * moves only 10.
     */
    @Override
    public void onMoveLeft(MarkerView marker, int delta) {
        markerDragged = true;

        if (marker == startMarker) {
            int oldStart = startFrame;
            startFrame = clampToLength(oldStart - delta);
            endFrame = clampToLength(endFrame - (oldStart - startFrame));
            alignToStartAndRedraw();
        }
        if (marker == endMarker) {
            // When the markers meet, moving the end left takes the start along so the end never
            // passes it.
            if (endFrame == startFrame) {
                startFrame = clampToLength(startFrame - delta);
                endFrame = startFrame;
            } else {
                endFrame = clampToLength(endFrame - delta);
            }
            alignToEndAndRedraw();
        }

        updateLayout();
    }

    /**
     * Keyboard move right: the start marker carries the end along, each clamped on its own, so
     * near the end the selection shrinks; with 1000 pixels, start 900, end 990 and a move of 50,
     * the result is 950 and 1000.
     */
    @Override
    public void onMoveRight(MarkerView marker, int delta) {
        markerDragged = true;
        int oldStart = startFrame;
        int highDelta = delta;

        if (marker == startMarker) {
            startFrame = startFrame + highDelta;
            if (startFrame > totalFrames) {
                startFrame = totalFrames;
            }
            endFrame = endFrame + (startFrame - oldStart);

            if (endFrame > totalFrames) {
                endFrame = totalFrames;
            }
            alignToStartAndRedraw();
        }
        if (marker == endMarker) {
            endFrame = endFrame + highDelta;
            if (endFrame > totalFrames) {
                endFrame = totalFrames;
            }
            alignToEndAndRedraw();
        }
        updateLayout();
    }

    /**
     * Runs on SaveThread; a file over 512 bytes is announced to the media scanner, inserted into
     * MediaStore and counted, while a smaller one is deleted and reported as false, which leads to
     * the too-small alert.
     */
    private boolean registerRingtone(CharSequence title, String path, File file, int duration) {
        if (file.length() > 512) {
            final String outPath = path;
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(new File(file.getAbsolutePath()));
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);
            long filesize = file.length();
            final String artist = getString(R.string.artist_name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, outPath);
            values.put(MediaStore.MediaColumns.TITLE, title.toString());
            values.put(MediaStore.MediaColumns.SIZE, filesize);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.ARTIST, artist);
            values.put(MediaStore.Audio.Media.DURATION, duration);
            // Exactly one of these four flags is true for save modes 0 through 3.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, saveMode == 3);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, saveMode == 2);
            values.put(MediaStore.Audio.Media.IS_ALARM, saveMode == 1);
            values.put(MediaStore.Audio.Media.IS_MUSIC, saveMode == 0);
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(outPath);
            getContentResolver().insert(uri, values);
            // Activity-private preferences hold how many saves succeeded; the value goes up by one
            // on each registered file.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            int successCount = prefs.getInt("success_count", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("success_count", successCount + 1);
            editor.commit();
            return true;
        } else {
            file.delete();
            return false;
        }
    }

    /**
     * Stops any fling and records the touch, scroll and time so moves are relative and a quick
     * release can count as a tap.
     */
    @Override
    public void onWaveformDragStart(float x) {
        dragging = true;
        dragTouchX = x;
        scrollStart = scrollOffset;
        scrollVelocity = 0;
        dragStartTime = System.currentTimeMillis();
    }

    /**
     * Dragging right scrolls left: a start scroll of 400 with the finger going from 300 to 350
     * gives 350; the value is clamped to 0..totalFrames.
     */
    @Override
    public void onWaveformDragMove(float x) {
        int newOffset = (int) (scrollStart + (dragTouchX - x));
        newOffset = clampToLength(newOffset);
        scrollOffset = newOffset;
        updateLayout();
    }

    /**
     * A release within 300 ms is a tap: while playing it seeks to the tapped pixel if that time is
     * inside the playing segment, otherwise it starts cut playback through the play button.
     */
    @Override
    public void onWaveformDragEnd() {
        dragging = false;
        targetOffset = scrollOffset;
        if (System.currentTimeMillis() - dragStartTime < 300) {
            if (playing) {
                int seekMsec = waveform.framesToMillis((int) (dragTouchX + scrollOffset));
                if (seekMsec >= playStartFrame && seekMsec < playEndFrame) {
                    // The player holds only the segment's bytes, so the range offset is taken off
                    // the source time.
                    mediaPlayer.seekTo(seekMsec - playOffsetMs);
                }
            } else {
                playbackState.setPreviewing(false);
                int pixel = (int) (dragTouchX + scrollOffset);
                if (pixel < waveform.getPixelCount()) {
                    playButton.performClick();
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only a touch-down is checked, and every event is still passed on.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View focusedView = getCurrentFocus();
            if (focusedView instanceof EditText) {
                Rect bounds = new Rect();
                focusedView.getGlobalVisibleRect(bounds);
                // A tap outside the focused time field commits it and hides the keyboard
                if (!bounds.contains((int) event.getRawX(), (int) event.getRawY())) {
                    validateTimeFields();
                    focusedView.clearFocus();
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * The sign is flipped so a leftward fling scrolls toward later audio; clearing the drag lets
     * updateLayout apply the speed.
     */
    @Override
    public void onWaveformFling(float velocityX) {
        dragging = false;
        targetOffset = scrollOffset;
        scrollVelocity = (int) (-velocityX);
        updateLayout();
    }

    /**
     * Called by the waveform; it stores the measured width and redraws only while there is motion
     * to show: easing toward a target, playback, or a fling.
     */
    @Override
    public void onWaveformLayout() {
        waveformWidth = waveform.getMeasuredWidth();
        if (targetOffset != scrollOffset && !markerDragged)
            updateLayout();
        else if (playing) {
            updateLayout();
        } else if (scrollVelocity != 0) {
            updateLayout();
        }
    }

    @Override
    public void onUpdate() {

    }


    /**
     * Centers the target on the focused marker and starts the eased scroll with a redraw 100 ms
     * later; it also clears the keyboard-move flag.
     */
    @Override
    public void onMarkerFocused(MarkerView marker) {
        markerDragged = false;
        if (marker == startMarker) {
            alignToStart();
        } else {
            alignToEnd();
        }

        handler.postDelayed(new DisplayUpdateTask(), 100);
    }

    /**
     * Rejects an empty or reversed selection, stops playback, and asks for a name whose default is
     * Edited_ followed by the current time down to seconds.
     */
    private void onSaveRequested() {
        if (endFrame <= startFrame) {
            Toast.makeText(RingtoneEditActivity.this,
                    getString(R.string.invalid_end_time),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (playing) {
            pausePlayback();
        }
        long now = System.currentTimeMillis();
        String timeStamp = "Edited_" + new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss").format(now);
        // The dialog answers with a Message on the main looper: obj carries the chosen name and
        // arg1 the save mode.
        new SaveNameDialog(RingtoneEditActivity.this, timeStamp, Message.obtain(new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message response) {
                CharSequence name = (CharSequence) response.obj;
                saveMode = response.arg1;
                startSave(name);
            }
        })).show();
    }

    /**
     * Default selection of 0 to 15 seconds; callers clamp the end to the file.
     */
    private void setDefaultSelection() {
        startFrame = waveform.secondsToPixels(0.0);
        endFrame = waveform.secondsToPixels(15.0);
    }

    /**
     * A non-null exception means failure and sets RESULT_CANCELED; either way OK closes the
     * editor.
     */
    private void showResultAlert(Exception exception, CharSequence message) {
        CharSequence title;
        if (exception != null) {
            title = getResources().getText(R.string.alert_title_failure);
            setResult(RESULT_CANCELED, new Intent());
        } else {
            title = getResources().getText(R.string.alert_title_success);
        }
        new AlertDialog.Builder(RingtoneEditActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(
                        com.banana.lib.R.string.common_str_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                exitEditor();
                            }
                        })
                .setCancelable(false)
                .show();
    }

    private void showErrorAlert(Exception exception, int titleId) {
        showResultAlert(exception, getResources().getText(titleId));
    }

    /**
     * Finds a free path, turns the pixel selection into SoundFile frames for the current mode,
     * shows a spinner and starts SaveThread with copies of all values.
     */
    private void startSave(CharSequence title) {
        String waveSaveOnly;
        waveSaveOnly = buildOutputPath(title, baseName);
        // Null means all 100 candidate names exist.
        if (waveSaveOnly == null) {
            showErrorAlert(new Exception(), R.string.no_unique_filename);
            return;
        }
        outputPath = waveSaveOnly;

        double startTime = waveform.pixelsToSeconds(startFrame);
        double endTime = waveform.pixelsToSeconds(endFrame);
        // Guards against reversed values before the frame math below.
        if (startTime > endTime) {
            startTime = endTime;
        }

        int startSoundFrame = 0;
        int endSoundFrame = 0;
        int startOutFrame = 0;
        int endOutFrame = 0;
        int outDuration = 0;
        // startSoundFrame and endSoundFrame hold SoundFile frames. TRIM keeps
        // start..end. REMOVE_MIDDLE keeps 0..start plus end..total. DUPLICATE writes 0..end
        // followed by start..total.
        switch (editMode) {
            case TRIM:
                startSoundFrame = waveform.secondsToFrames(startTime);
                endSoundFrame = waveform.secondsToFrames(endTime);
                // Rounded seconds kept, so 3.2 to 9.9 gives 6.7, rounded to 7.
                outDuration = (int) (endTime - startTime + 0.5);
                break;
            case REMOVE_MIDDLE:
                double totalTime = waveform.pixelsToSeconds(totalFrames);
                startSoundFrame = waveform.secondsToFrames(0);
                endSoundFrame = waveform.secondsToFrames(startTime);
                startOutFrame = waveform.secondsToFrames(endTime);
                endOutFrame = waveform.secondsToFrames(totalTime);
                // Whole seconds left after removing the selection, so 60 s with 10 to 25 removed
                // gives 45.
                outDuration = (int) (totalTime - (endTime - startTime));
                break;
            case DUPLICATE:
                double fileTime = waveform.pixelsToSeconds(totalFrames);
                startSoundFrame = waveform.secondsToFrames(0);
                endSoundFrame = waveform.secondsToFrames(endTime);
                startOutFrame = waveform.secondsToFrames(startTime);
                endOutFrame = waveform.secondsToFrames(fileTime);
                // The selection appears twice, so 60 s with 10 to 25 gives 75.
                outDuration = (int) (fileTime + (endTime - startTime));
                break;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.progress_dialog_saving);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        SaveThread saveThread = new SaveThread(editMode, outputPath, title,
                outDuration, startSoundFrame, endSoundFrame, startOutFrame, endOutFrame);
        saveThread.start();
    }

    /**
     * Prepares a player for the whole source off the main thread and assigns mediaPlayer only
     * after prepare succeeds, so play paths see null until then; an IOException is posted as a
     * read error.
     */
    class PlayerLoadThread extends Thread {
        @Override
        public void run() {
            System.out.println("Seek test done, creating media player.");
            try {
                AudioPlayer player = new AudioPlayer(RingtoneEditActivity.this);
                player.setDataSource(sourceFile.getAbsolutePath());
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.prepare(); // load file
                mediaPlayer = player;
            } catch (final java.io.IOException e) {
                handler.post(new PlayerReadErrorTask(e));
            }
        }

        class PlayerReadErrorTask implements Runnable {

            final IOException exception;

            PlayerReadErrorTask(IOException exception) {
                this.exception = exception;
            }

            @Override
            public void run() {
                showLoadError("ReadError", getResources().getText(R.string.read_error), exception);
            }
        }

    }


    /**
     * Shows a failure dialog with the given message; its OK button closes the editor.
     */
    private void showLoadError(CharSequence title, CharSequence message, Exception exception) {
        new AlertDialog.Builder(RingtoneEditActivity.this)
                .setTitle(R.string.alert_title_failure)
                .setMessage(message)
                .setPositiveButton(
                        com.banana.lib.R.string.common_str_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                exitEditor();
                            }
                        })
                .setCancelable(false)
                .show();
    }


    /**
     * Maps a preview bar position to a segment: action 0 reloads the first part, action 2 loads
     * the second part, action 1 seeks inside the one already loaded; playing is cleared first so
     * the play method loads instead of toggling off.
     */
    private void seekPreview(int progressNow) {
        int action = playbackState.getSegment(progressNow);
        switch (editMode) {
            case REMOVE_MIDDLE:
                if (action == 0) {
                    playbackState.setSecondPart(false);
                    playing = false;
                    playbackState.setFirstPart(true);
                    playRemoveMiddle(playbackState.isFirstPart(), 0, 0, startFrame);
                    // The second part's player starts at the part boundary, so the offset is taken
                    // off the combined position.
                    if (playbackState.isSecondPart())
                        mediaPlayer.seekTo(progressNow - playbackState.getOffset());
                    else
                        mediaPlayer.seekTo(progressNow);
                } else if (action == 1) {
                    if (playbackState.isSecondPart())
                        mediaPlayer.seekTo(progressNow - playbackState.getOffset());
                    else
                        mediaPlayer.seekTo(progressNow);
                } else if (action == 2) {
                    playbackState.setSecondPart(true);
                    playing = false;
                    playbackState.setFirstPart(false);
                    playRemoveMiddle(playbackState.isFirstPart(), 0, endFrame, totalFrames);
                    if (playbackState.isSecondPart())
                        mediaPlayer.seekTo(progressNow - playbackState.getOffset());
                    else
                        mediaPlayer.seekTo(progressNow);
                }
                break;
            case DUPLICATE:
                if (action == 0) {
                    playbackState.setSecondPart(false);
                    playing = false;
                    playbackState.setFirstPart(true);
                    playDuplicate(playbackState.isFirstPart(), 0, 0, endFrame);
                    if (playbackState.isSecondPart())
                        mediaPlayer.seekTo(progressNow - playbackState.getOffset());
                    else
                        mediaPlayer.seekTo(progressNow);
                } else if (action == 1) {
                    if (playbackState.isSecondPart())
                        mediaPlayer.seekTo(progressNow - playbackState.getOffset());
                    else
                        mediaPlayer.seekTo(progressNow);
                } else if (action == 2) {
                    playbackState.setSecondPart(true);
                    playing = false;
                    playbackState.setFirstPart(false);
                    playDuplicate(playbackState.isFirstPart(), 0, startFrame, totalFrames);
                    if (playbackState.isSecondPart())
                        mediaPlayer.seekTo(progressNow - playbackState.getOffset());
                    else
                        mediaPlayer.seekTo(progressNow);
                }
                break;
            default:
                // Trim previews play one range, so the position is used as is.
                mediaPlayer.seekTo(progressNow);
        }
    }

    /**
     * Every 200 ms writes any changed selection end into its text field, skipping a field that has
     * focus so typing is not overwritten; onCreate starts it and onDestroy removes it.
     */
    class TimeTextSyncTask implements Runnable {
        @Override
        public void run() {
            if (startFrame != lastStartShown) {
                if (!startText.hasFocus()) {
                    startText.setText(formatFrameTime(startFrame));
                    lastStartShown = startFrame;
                }
            }
            if (endFrame != lastEndShown) {
                if (!endText.hasFocus()) {
                    endText.setText(formatFrameTime(endFrame));
                    lastEndShown = endFrame;
                }
            }
            handler.postDelayed(timeSyncTask, 200);
        }
    }
    private TimeTextSyncTask timeSyncTask = new TimeTextSyncTask();


    /**
     * Posted after a rotation to bring back the saved zoom level and center on the start marker
     * once the new views exist.
     */
    class ZoomRestoreTask implements Runnable {

        final int zoomLevel;

        ZoomRestoreTask(int zoomLevel) {
            this.zoomLevel = zoomLevel;
        }

        @Override
        public void run() {
            startMarker.requestFocus();
            onMarkerFocused(startMarker);
            waveform.setZoomLevel(zoomLevel);
            waveform.setDensity(density);
            updateLayout();
        }
    }


    /**
     * Shows the length of the result: with 3000 pixels and a selection of 1000 to 1500, trim gives
     * 500, remove gives 2500 and duplicate gives 3500, each shown as seconds; a reversed selection
     * shows "00:00".
     */
    private void updateDurationText() {
        String durationText = "00:00";
        int durationPixels;
        if (endFrame > startFrame) {
            switch (editMode) {
                case TRIM:
                    durationPixels = endFrame - startFrame;
                    durationText = formatFrameTime(durationPixels);
                    break;
                case REMOVE_MIDDLE:
                    durationPixels = totalFrames - (endFrame - startFrame);
                    durationText = formatFrameTime(durationPixels);
                    break;
                case DUPLICATE:
                    durationPixels = totalFrames + (endFrame - startFrame);
                    durationText = formatFrameTime(durationPixels);
                    break;
            }
        }
        previewDurationText.setText(durationText);
    }


    /**
     * Clears all three backgrounds and then marks the button of the current mode.
     */
    private void highlightEditMode() {
        trimButton.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        middleButton.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        duplicateButton.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        switch (editMode) {
            case TRIM:
                trimButton
                        .setBackgroundDrawable(
                                getResources().getDrawable(
                                        R.drawable.bg_kind_editor));
                break;
            case REMOVE_MIDDLE:
                middleButton
                        .setBackgroundDrawable(
                                getResources().getDrawable(
                                        R.drawable.bg_kind_editor));
                break;
            case DUPLICATE:
                duplicateButton
                        .setBackgroundDrawable(
                                getResources().getDrawable(
                                        R.drawable.bg_kind_editor));
                break;
        }
    }
    /**
     * Each mode button switches mode, updates the result length and stops playback, because any
     * playing segment belongs to the old mode.
     */
    private View.OnClickListener trimModeListener =
            new View.OnClickListener() {
                public void onClick(View sender) {
                    editMode = EditMode.TRIM;
                    highlightEditMode();
                    updateDurationText();
                    pausePlayback();
                }
            };
    private View.OnClickListener middleModeListener =
            new View.OnClickListener() {
                public void onClick(View sender) {
                    editMode = EditMode.REMOVE_MIDDLE;
                    highlightEditMode();
                    updateDurationText();
                    pausePlayback();
                }
            };
    private View.OnClickListener duplicateModeListener =
            new View.OnClickListener() {
                public void onClick(View sender) {
                    editMode = EditMode.DUPLICATE;
                    highlightEditMode();
                    updateDurationText();
                    pausePlayback();
                }
            };

    /**
     * Stops a running preview first; then playAtPosition either starts the selection or, if cut
     * playback was already running, stops it.
     */
    private View.OnClickListener playListener =
            new View.OnClickListener() {
                public void onClick(View sender) {
                    if (playing && editPending) {
                        pausePlayback();
                    }
                    editPending = false;
                    playAtPosition(startFrame);
                }
            };
    /**
     * Stops cut playback first, so a second tap during a preview stops it through the toggle in
     * the play methods; two-part modes set the bar length and the part offset before starting.
     */
    private View.OnClickListener playPreviewListener =
            new View.OnClickListener() {
                public void onClick(View sender) {
                    if (playing && !editPending) {
                        pausePlayback();
                    }

                    if (endFrame <= startFrame) {
                        Toast.makeText(RingtoneEditActivity.this,
                                getString(R.string.invalid_end_time), Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    editPending = true;
                    switch (editMode) {
                        case REMOVE_MIDDLE:
                            // Result length in ms: 60000 total with 10000 to 25000 removed gives
                            // 45000, and the first part ends at 10000.
                            int removedLengthMs = waveform.framesToMillis(totalFrames) - (
                                    waveform.framesToMillis(endFrame) - waveform.framesToMillis(startFrame)
                            );
                            playbackState.setOffset(waveform.framesToMillis(startFrame));
                            playbackState.setFirstPart(true);
                            playRemoveMiddle(playbackState.isFirstPart(), removedLengthMs, 0, startFrame);
                            break;
                        case DUPLICATE:
                            // Result length in ms: 60000 total with 10000 to 25000 repeated gives
                            // 75000, and the first part, 0 to the end marker, lasts 25000.
                            int duplicatedLengthMs = waveform.framesToMillis(totalFrames) + (
                                    waveform.framesToMillis(endFrame) - waveform.framesToMillis(startFrame)
                            );
                            playbackState.setOffset(waveform.framesToMillis(endFrame));
                            playbackState.setFirstPart(true);
                            playDuplicate(playbackState.isFirstPart(), duplicatedLengthMs, 0, endFrame);
                            break;
                        default:
                            playAtPosition(startFrame);
                            break;
                    }
                }
            };
    private View.OnClickListener backListener =
            new View.OnClickListener() {
                public void onClick(View sender) {
                    exitEditor();
                }
            };

    /**
     * Goes through onBackPressed so the player, SoundFile and waveform are released before
     * finishing.
     */
    private void exitEditor() {
        onBackPressed();
    }

    /**
     * Zooming changes the pixel scale, so every pixel field is read back from the waveform
     * afterwards.
     */
    private View.OnClickListener zoomInListener =
            new View.OnClickListener() {
                public void onClick(View sender) {
                    waveform.zoomIn();
                    startFrame = waveform.getStart();
                    endFrame = waveform.getEnd();
                    totalFrames = waveform.getPixelCount();
                    scrollOffset = waveform.getOffset();
                    targetOffset = scrollOffset;
                    updateZoomButtons();
                    updateLayout();
                }
            };
    private View.OnClickListener zoomOutListener =
            new View.OnClickListener() {
                public void onClick(View sender) {
                    waveform.zoomOut();
                    startFrame = waveform.getStart();
                    endFrame = waveform.getEnd();
                    totalFrames = waveform.getPixelCount();
                    scrollOffset = waveform.getOffset();
                    targetOffset = scrollOffset;
                    updateZoomButtons();
                    updateLayout();
                }
            };
    /**
     * While playing it jumps 5 s back on the player's own timeline, not below 0; otherwise it
     * focuses the start marker.
     */
    private View.OnClickListener rewindListener =
            new View.OnClickListener() {
                public void onClick(View sender) {
                    if (playing) {
                        int newPos = mediaPlayer.getCurrentPosition() - 5000;
                        if (newPos < 0)
                            newPos = 0;
                        mediaPlayer.seekTo(newPos);
                    } else {
                        startMarker.requestFocus();
                        onMarkerFocused(startMarker);
                    }
                }
            };
    /**
     * While playing it jumps 5 s ahead, not past the player's duration; otherwise it focuses the
     * end marker.
     */
    private View.OnClickListener ffwdListener =
            new View.OnClickListener() {
                public void onClick(View sender) {
                    if (playing) {
                        int newPos = 5000 + mediaPlayer.getCurrentPosition();
                        if (newPos > mediaPlayer.getDuration())
                            newPos = mediaPlayer.getDuration();
                        mediaPlayer.seekTo(newPos);
                    } else {
                        endMarker.requestFocus();
                        onMarkerFocused(endMarker);
                    }
                }
            };
    /**
     * Sets a selection end from the current source time, the player position plus the range
     * offset, only while playing.
     */
    private View.OnClickListener setStartListener =
            new View.OnClickListener() {
                public void onClick(View sender) {
                    if (playing) {
                        startFrame = waveform.millisToPixels(mediaPlayer.getCurrentPosition() + playOffsetMs);
                        updateLayout();
                    }
                }
            };
    private View.OnClickListener setEndListener =
            new View.OnClickListener() {
                public void onClick(View sender) {
                    if (playing) {
                        endFrame = waveform.millisToPixels(mediaPlayer.getCurrentPosition() + playOffsetMs);
                        updateLayout();
                        pausePlayback();
                    }
                }
            };

    /**
     * Posted redraw, used after ad loading and marker focus.
     */
    class DisplayUpdateTask implements Runnable {
        @Override
        public void run() {
            updateLayout();
        }
    }

    /**
     * Toggles playback from a pixel; the segment ends at the start marker when starting before it,
     * at the end of the file when starting after the end marker, and otherwise at the end marker,
     * so starting at startFrame plays the selection.
     */
    private void playAtPosition(int position) {
        synchronized (this) {
            if (playing) {
                pausePlayback();
                return;
            }
            if (mediaPlayer == null) {
                return;
            }
            try {
                playStartFrame = waveform.framesToMillis(position);
                if (position < startFrame) {
                    playEndFrame = waveform.framesToMillis(startFrame);
                } else if (position > endFrame) {
                    playEndFrame = waveform.framesToMillis(totalFrames);
                } else {
                    playEndFrame = waveform.framesToMillis(endFrame);
                }

                playOffsetMs = 0;
                // Milliseconds times .001 gives seconds, which become frames and then byte offsets
                // into the source file.
                int startByteOffset = soundFile.getByteOffset(waveform.secondsToFrames(playStartFrame * .001));
                int endByteOffset = soundFile
                        .getByteOffset(waveform.secondsToFrames(playEndFrame * .001));
                // Both offsets must have been found before only that byte range is loaded.
                if (useSeekPlayback && startByteOffset >= 0 && endByteOffset >= 0) {
                    try {
                        mediaPlayer.reset();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        try (FileInputStream subsetInputStream = new FileInputStream(sourceFile.getAbsolutePath())) {
                            mediaPlayer.setDataSource(subsetInputStream.getFD(), startByteOffset,
                                    endByteOffset - startByteOffset);
                        }
                        mediaPlayer.prepare();
                        // The loaded range begins at the segment start, so source time equals
                        // player position plus this offset.
                        playOffsetMs = playStartFrame;
                        if (editPending) {
                            playbackState.setPreviewing(true);
                        }
                        previewSeekBar.setMax(mediaPlayer.getDuration());
                        updatePlaybackProgress();
                    } catch (Exception e) {
                        mediaPlayer.reset();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(sourceFile.getAbsolutePath());
                        mediaPlayer.prepare();
                        playOffsetMs = 0;
                        previewSeekBar.setMax(mediaPlayer.getDuration());
                        updatePlaybackProgress();
                    }
                }
                playing = true;
                // A zero offset means the whole file is loaded, so the player must first seek to
                // the segment start.
                if (playOffsetMs == 0) {
                    mediaPlayer.seekTo(playStartFrame);
                }
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public synchronized void onCompletion(MediaPlayer mp) {
                        pausePlayback();
                    }
                });

                updateLayout();
                updatePlayButtons();
            } catch (Exception e) {
                showErrorAlert(e, R.string.play_error);
            }
        }
    }

    /**
     * Plays the duplicate preview as two chained parts: the first, with flag true, is 0 to the end
     * marker, and its completion starts the second, start marker to end of file; each part gets a
     * fresh player.
     */
    private void playDuplicate(boolean flag, int previewMax, int startPosition, int endPosition) {
        synchronized (this) {
            if (playing) {
                pausePlayback();
                return;
            }
            if (mediaPlayer == null) {
                // Not initialized yet
                return;
            }
            try {
                // With an empty selection there is nothing to repeat, so it plays the whole file
                // as a single final part.
                if (flag && endFrame == startFrame) {
                    playing = false;
                    playDuplicate(false, previewMax, 0, totalFrames);
                    return;
                }
                playStartFrame = waveform.framesToMillis(startPosition);
                playEndFrame = waveform.framesToMillis(endPosition);

                playOffsetMs = 0;
                int startByteOffset = soundFile.getByteOffset(waveform.secondsToFrames(playStartFrame * .001));
                int endByteOffset = soundFile.getByteOffset(waveform.secondsToFrames(playEndFrame * .001));
                if (useSeekPlayback && startByteOffset >= 0 && endByteOffset >= 0) {
                    try {
                        releasePlayer();
                        mediaPlayer = new AudioPlayer(this);
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setLooping(false);
                        try (FileInputStream subsetInputStream = new FileInputStream(sourceFile.getAbsolutePath())) {
                            mediaPlayer.setDataSource(subsetInputStream.getFD(), startByteOffset,
                                    endByteOffset - startByteOffset);
                        }
                        mediaPlayer.prepare();
                        if (editPending) {
                            playbackState.setPreviewing(true);
                        }
                        playOffsetMs = playStartFrame;
                        // Only the first call passes the result length; the second passes 0 so the
                        // bar keeps its length.
                        if (previewMax > 0) {
                            previewSeekBar.setMax(previewMax);
                        }
                        updatePlaybackProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mediaPlayer.reset();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(sourceFile.getAbsolutePath());
                        mediaPlayer.prepare();
                        playOffsetMs = 0;
                    }
                }
                playing = true;
                if (playOffsetMs == 0) {
                    mediaPlayer.seekTo(playStartFrame);
                }
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(
                        new MediaPlayer.OnCompletionListener() {
                            public synchronized void onCompletion(MediaPlayer mp) {
                                // Chains the second part from the completion listener; clearing
                                // playing first keeps playDuplicate from treating the call as a
                                // stop.
                                if (flag) {
                                    playbackState.setSecondPart(true);
                                    playing = false;
                                    playbackState.setFirstPart(false);
                                    playDuplicate(playbackState.isFirstPart(), 0, startFrame, totalFrames);
                                } else {
                                    pausePlayback();
                                }
                            }
                        });
                updateLayout();
                updatePlayButtons();
            } catch (Exception e) {
                showErrorAlert(e, R.string.play_error);
            }
        }
    }

    /**
     * Plays the remove-middle preview as two chained parts: 0 to the start marker, then the end
     * marker to the end of file, with flag marking the first part.
     */
    private void playRemoveMiddle(boolean flag, int movePosition, int startPosition, int endPosition) {
        synchronized (this) {
            if (playing) {
                pausePlayback();
                return;
            }
            if (mediaPlayer == null) {
                // Not initialized yet
                return;
            }
            try {
                // When the first part would be empty, as when the start marker is at 0, it goes
                // straight to the second part.
                if (flag && startPosition == startFrame) {
                    playing = false;
                    playRemoveMiddle(false, movePosition, endFrame, totalFrames);
                    return;
                }
                playStartFrame = waveform.framesToMillis(startPosition);
                playEndFrame = waveform.framesToMillis(endPosition);
                playOffsetMs = 0;
                int startByteOffset = soundFile.getByteOffset(waveform.secondsToFrames(playStartFrame * .001));
                int endByteOffset = soundFile.getByteOffset(waveform.secondsToFrames(playEndFrame * .001));
                if (useSeekPlayback && startByteOffset >= 0 && endByteOffset >= 0) {
                    try {
                        releasePlayer();
                        mediaPlayer = new AudioPlayer(this);
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        try (FileInputStream subsetInputStream = new FileInputStream(sourceFile.getAbsolutePath())) {
                            mediaPlayer.setDataSource(subsetInputStream.getFD(), startByteOffset,
                                    endByteOffset - startByteOffset);
                        }

                        mediaPlayer.prepare();
                        if (editPending) {
                            playbackState.setPreviewing(true);
                        }
                        playOffsetMs = playStartFrame;
                        // Only the first call passes the result length; the chained call passes 0
                        // so the bar keeps it.
                        if (movePosition > 0) {
                            previewSeekBar.setMax(movePosition);
                        }
                        updatePlaybackProgress();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mediaPlayer.reset();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(sourceFile.getAbsolutePath());
                        mediaPlayer.prepare();
                        playOffsetMs = 0;
                    }
                }
                playing = true;
                if (playOffsetMs == 0) {
                    mediaPlayer.seekTo(playStartFrame);
                }
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(
                        new MediaPlayer.OnCompletionListener() {
                            public synchronized void onCompletion(MediaPlayer mp) {
                                // Chains the second part once the first completes, after marking
                                // the state as second part.
                                if (flag) {
                                    playbackState.setSecondPart(true);
                                    playing = false;
                                    playbackState.setFirstPart(false);
                                    playRemoveMiddle(playbackState.isFirstPart(), 0, endFrame, totalFrames);

                                } else {
                                    pausePlayback();
                                }
                            }
                        });

                updateLayout();
                updatePlayButtons();
            } catch (Exception e) {
                showErrorAlert(e, R.string.play_error);
            }
        }
    }

    /**
     * The player is stopped if it is playing, then released.
     */
    private void releasePlayer() {
        try {
            // Leaves the field null, so play paths that create a player must assign a new one.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying())
                    mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (IllegalStateException e) {
        }
    }


    /* Click listener for various small buttons */

    private View.OnClickListener saveListener = new View.OnClickListener() {

        // Saving starts with the name dialog and its checks in onSaveRequested.
        public void onClick(View v) {
            onSaveRequested();
        }
    };

    private View.OnClickListener guideListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            new RatePromptDialog(RingtoneEditActivity.this, true).show();

        }
    };

    /**
     * Steps the start 0.01 s back from the field's text, not below 0, and sets startFrame and the
     * text directly; text that does not parse leaves everything unchanged because the exception is
     * dropped. For example "3.50" gives "3.49".
     */
    View.OnClickListener startTimeBackListener = new View.OnClickListener() {

        public void onClick(View v) {
            try {
                String startSeconds = startText.getText().toString();
                double numberStartSeconds = Double.parseDouble(startSeconds);
                numberStartSeconds = numberStartSeconds - 0.01; // step 0.01
                if (numberStartSeconds < 0) {
                    numberStartSeconds = 0;
                }
                startFrame = waveform.secondsToPixels(numberStartSeconds);

                // Formatted with the default locale, then any comma is turned into a dot so the
                // field parses again.
                startText.setText(String.format("%.2f", numberStartSeconds).replace(",", "."));
                updateDurationText();
                updateLayout();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Steps the end 0.01 s back from its text, not below 0, and writes endFrame and the text.
     */
    View.OnClickListener endTimeBackListener = new View.OnClickListener() {

        public void onClick(View v) {
            try {
                String startSeconds = endText.getText().toString();
                double numberStartSeconds = Double.parseDouble(startSeconds);
                numberStartSeconds = numberStartSeconds - 0.01; // step 0.01
                if (numberStartSeconds < 0) {
                    numberStartSeconds = 0;
                }
                endFrame = waveform.secondsToPixels(numberStartSeconds);
                endText.setText(String.format("%.2f", numberStartSeconds).replace(",", "."));
                updateDurationText();
                updateLayout();
            } catch (Exception e) {
            }
        }
    };
    /**
     * Steps the start 0.01 s ahead from its text and writes startFrame and the text.
     */
    View.OnClickListener startTimeAheadListener = new View.OnClickListener() {

        public void onClick(View v) {
            try {
                String startSeconds = startText.getText().toString();
                double numberStartSeconds = Double.parseDouble(startSeconds);
                numberStartSeconds = numberStartSeconds + 0.01; // step 0.01
                if (numberStartSeconds < 0) {
                    numberStartSeconds = 0;
                }
                startFrame = waveform.secondsToPixels(numberStartSeconds);

                startText.setText(String.format("%.2f", numberStartSeconds).replace(",", "."));
                updateDurationText();
                updateLayout();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Steps the end 0.01 s ahead from its text, but refuses a step that would land past the last
     * pixel.
     */
    View.OnClickListener endTimeAheadListener = new View.OnClickListener() {

        public void onClick(View v) {
            try {
                String startSeconds = endText.getText().toString();
                double numberStartSeconds = Double.parseDouble(startSeconds);
                numberStartSeconds = numberStartSeconds + 0.01; // step 0.01
                if (numberStartSeconds < 0) {
                    numberStartSeconds = 0;
                }
                if (totalFrames < waveform.secondsToPixels(numberStartSeconds)) {
                    return;
                }
                endFrame = waveform.secondsToPixels(numberStartSeconds);
                endText.setText(String.format("%.2f", numberStartSeconds).replace(",", "."));
                updateDurationText();
                updateLayout();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Returning true consumes the touch, so the seek bar can only be dragged while a preview is
     * running.
     */
    private View.OnTouchListener seekTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            return !playbackState.isPreviewing();
        }
    };

    /**
     * Only user moves seek; the progress set by the update loop arrives with fromUser false and is
     * ignored.
     */
    private SeekBar.OnSeekBarChangeListener previewSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            if (fromUser) {
                seekPreview(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Reads the file path from the DATA column of the first row for the URI; an empty result gives
     * null.
     */
    private String getPathFromUri(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, null, "", null, null)) {
            if (cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        }
    }

    /**
     * Returns the extension with its dot, "" when the name has no dot, or ".null" when the file
     * does not exist. The result is kept in baseName and added to output names.
     */
    private String getFileExtension(File f) {
        if (f.exists()) {
            int dot = f.getName().lastIndexOf(".");
            return dot < 0 ? "" : f.getName().substring(dot);
        }
        return ".null";
    }

    /**
     * Request 1056 is the recorder started in onCreate; the path is also kept in tempPath so
     * onDestroy deletes the recording, and a cancel or empty result closes the editor.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 1056) {
            if (resultCode == RESULT_OK && data != null) {
                sourceUri = data.getData();
                sourcePath = tempPath = getPathFromUri(sourceUri);
                loadSoundFile();
            } else {
                exitEditor();
            }
        }
    }

    /**
     * Tries the sanitized name in the recording folder, then name_1 to name_99, and returns the
     * first path that cannot be opened for reading; if "clip.mp3" exists, "clip_1.mp3" is tried
     * next.
     */
    private String buildOutputPath(CharSequence title, String extension) {
        String externalRootDir = RecorderPrefs.getRecordingPath(this);
        File externalRootDirFile = new File(externalRootDir);
        externalRootDirFile.mkdirs();

        String filename = title.toString();

        String sanitizedFilename = FileUtils.sanitizeName(filename);
        int MAX_TRIES = 100;
        for (int i = 0; i < MAX_TRIES; i++) {
            String fullPathnamebase = externalRootDir + "/" + sanitizedFilename;
            String pathnamebase = fullPathnamebase;
            if (i > 0) {
                pathnamebase += ("_" + i);
            }
            String pathname = pathnamebase + extension;
            File f = new File(pathname);
            try {
                new RandomAccessFile(f, "r").close();
            } catch (Exception e) {
                return pathname;
            }
        }
        return null;
    }

    /**
     * Releases the player, decoded data and waveform before finishing; exitEditor and the alert
     * buttons come through here.
     */
    @Override
    public void onBackPressed() {
        releasePlayer();
        if (soundFile != null)
            soundFile.release();
        if (waveform != null)
            waveform.release();
        this.finish();
    }

    /**
     * Keeps the zoom level before the views are rebuilt, then restores it 500 ms later through
     * ZoomRestoreTask.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int savedOffset = waveform.getZoomLevel();
        super.onConfigurationChanged(newConfig);
        layoutInitialized = false;
        initViews();
        updateZoomButtons();
        handler.postDelayed(new ZoomRestoreTask(savedOffset), 500);
    }

    /**
     * Takes the path from the intent data; the string "record" launches the system recorder
     * instead of loading, and a missing intent or data closes the editor.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        tempPath = null; 
        sourceUri = null;
        mediaPlayer = null;
        playing = false;
        layoutInitialized = false;
        if (getIntent() == null || getIntent().getData() == null) {
            exitEditor();
        } else {
            sourcePath = getIntent().getData().toString();

            soundFile = null;
            markerDragged = false;
            editMode = EditMode.TRIM;
            if (sourcePath.equals("record")) {
                try {
                    Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                    startActivityForResult(intent, 1056);
                } catch (Exception e) {
                    showErrorAlert(e, R.string.record_error);
                }
            }
            // Must exist before initViews, since the ad callback posts on handler and playback
            // paths use playbackState.
            handler = new Handler();
            playbackState = new PlaybackState();
            initViews();
            context = RingtoneEditActivity.this;
            // Starts the 200 ms loop that copies the selection into the time fields.
            handler.postDelayed(timeSyncTask, 200);
            if (!sourcePath.equals("record")) {
                loadSoundFile();
            }
            updateDurationText();
            // Shows the rating prompt while the app is not rated and it has been prompted fewer
            // than 3 times.
            if (!RatePromptState.isRated(RingtoneEditActivity.this) && RatePromptState.getPromptCount(RingtoneEditActivity.this) < 3) {
                new RatePromptDialog(RingtoneEditActivity.this, false).show();
            }
            endText.setOnFocusChangeListener((v, hasFocus) -> {
                Log.d("CheckFocusChange", v + ": " + hasFocus);
            });
        }
    }

    /**
     * Dismisses the dialog, deletes a recorded temp file and its content entry, stops the time
     * sync loop and releases the player.
     */
    @Override
    public void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (tempPath != null) {
            try {
                File f = new File(tempPath);
                if (!f.delete()) {
                    showErrorAlert(new Exception(), R.string.delete_tmp_error);
                }
                getContentResolver().delete(sourceUri, null, null);
            } catch (Exception e) {
                showErrorAlert(e, R.string.delete_tmp_error);
            }
        }

        if (adView != null) {
            adView.destroy();
        }
        if (handler != null)
            handler.removeCallbacks(timeSyncTask);
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Space toggles playback of the selection like the cut play button, with the preview bar not
     * driven.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SPACE:
                playbackState.setPreviewing(false);
                playAtPosition(startFrame);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {

        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }

    /**
     * Gives the size of the area between the real and the usable display on one axis: real
     * 1080x2340 with usable 1080x2214 gives (1080, 126); equal sizes give (0, 0).
     */
    static public Point getExtraScreenSize(Context context) {
        Point screenSize = getScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);
        if (screenSize.x < realScreenSize.x) {
            return new Point(realScreenSize.x - screenSize.x, screenSize.y);
        } else if (screenSize.y < realScreenSize.y) {
            return new Point(screenSize.x, realScreenSize.y - screenSize.y);
        }
        return new Point();

    }

    static public Point getScreenSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        return screenSize;
    }

    static public Point getRealScreenSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point screenSize = new Point();
        display.getRealSize(screenSize);
        return screenSize;
    }


    /**
     * Posted by updateLayout when a marker returns on screen; it makes the marker opaque and sets
     * its flag again.
     */
    class StartMarkerRevealTask implements Runnable {
        @Override
        public void run() {
            startMarkerVisible = true;
            startMarker.setAlpha(1F);

        }
    }

    class EndMarkerRevealTask implements Runnable {
        @Override
        public void run() {
            endMarkerVisible = true;
            endMarker.setAlpha(1F);
        }
    }

    /**
     * Writes the edited file off the main thread from values fixed when saving started; its
     * startFrame and endFrame are SoundFile frames and hide the activity's pixel fields.
     */
    class SaveThread extends Thread {
        final CharSequence title;
        final int duration, startFrame, endFrame, startOutputFrame, endOutputFrame;
        final String outputPath;
        final EditMode editMode;

        SaveThread(EditMode mode, String outputPath, CharSequence title, int duration, int startFrame, int endFrame, int startOutputFrame, int endOutputFrame) {
            this.editMode = mode;
            this.outputPath = outputPath;
            this.title = title;
            this.duration = duration;
            this.startFrame = startFrame;
            this.endFrame = endFrame;
            this.startOutputFrame = startOutputFrame;
            this.endOutputFrame = endOutputFrame;
        }

        @Override
        public void run() {
            File outFile = new File(outputPath);
            try {
                switch (editMode) {
                    case TRIM:
                        // Each save call gets a start frame and a length in frames, so the end
                        // minus the start is passed.
                        soundFile.saveTrim(outFile, startFrame, endFrame - startFrame);
                        break;
                    case REMOVE_MIDDLE:
                        soundFile.saveWithoutMiddle(outFile, startFrame, endFrame - startFrame, startOutputFrame, endOutputFrame - startOutputFrame);
                        break;
                    case DUPLICATE:
                        soundFile.saveDuplicate(outFile, startFrame, endFrame - startFrame, startOutputFrame, endOutputFrame - startOutputFrame);
                        break;
                }
                SoundFile.SoundFileProgressListener listener = new AcceptAllProgress();
                // Opens the written file again with a listener that always goes on; an exception
                // here is reported as a write error.
                SoundFile.create(outputPath, listener);
                SaveFinishTask outTask = new SaveFinishTask(outFile);
                outTask.run();  // Directly run on current thread
                // Dialogs, toasts and the activity result must run on the main thread, so the
                // result is posted.
                handler.post(new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                        if (outTask.isSaved()) {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("result", RingtoneEditActivity.this.outputPath);
                            setResult(RESULT_OK, resultIntent);
                            Toast.makeText(RingtoneEditActivity.this,
                                    R.string.save_success_message,
                                    Toast.LENGTH_SHORT).show();
                            exitEditor();
                            FileUtils.scanFile(context, outTask.getFile().getPath());
                        } else {
                            new AlertDialog.Builder(RingtoneEditActivity.this)
                                    .setTitle(R.string.alert_title_failure)
                                    .setMessage(R.string.too_small_error)
                                    .setPositiveButton(com.banana.lib.R.string.common_str_ok, null)
                                    .setCancelable(false)
                                    .show();
                        }
                    }
                });
            } catch (Exception e) {
                progressDialog.dismiss();
                CharSequence message;
                Exception saveError = e;
                // Only this exact message counts as a full disk; it shows its own text and passes
                // no exception.
                if ("No space left on device".equals(e.getMessage())) {
                    message = getResources().getText(R.string.no_space_error);
                    saveError = null;
                } else {
                    message = getResources().getText(R.string.write_error);
                }
                handler.post(new WriteErrorTask(message, saveError));
            }
        }

        /**
         * Registers the written file and records whether that worked, for the result task to read.
         */
        private class SaveFinishTask implements Runnable {
            private boolean saved;
            final File file;

            SaveFinishTask(File file) {
                this.file = file;
            }
            public File getFile() {
                return file;
            }
            public boolean isSaved() {
                return saved;
            }
            @Override
            public void run() {
                try {
                    saved = registerRingtone(title, outputPath, file, duration);
                } catch (Throwable t) {
                    saved = false;
                    // SaveThread reports the failure as a write error, not as too small.
                    throw t;
                }
            }
        }

        /**
         * Progress listener that always returns true, used when opening the saved file again.
         */
        private class AcceptAllProgress implements SoundFile.SoundFileProgressListener {
            @Override
            public boolean onProgress(double progress) {
                return true;
            }
        }

        /**
         * Shows a save failure on the main thread through showLoadError, which closes the editor
         * after OK.
         */
        class WriteErrorTask implements Runnable {
            final CharSequence message;
            final Exception error;
            WriteErrorTask(CharSequence message, Exception exception) {
                this.message = message;
                this.error = exception;
            }
            @Override
            public void run() {
                showLoadError("WriteError", message, error);
            }
        }

    }

    /**
     * Decodes the source on its own thread and reports through handler: a null result gives an
     * extension error, a failure gives a read error, and success shows the waveform if loading was
     * not canceled.
     */
    class SoundLoadThread extends Thread {

        final SoundFile.SoundFileProgressListener progressListener;

        SoundLoadThread(SoundFile.SoundFileProgressListener listener) {
            this.progressListener = listener;
        }

        @Override
        public void run() {

            try {
                //  sourceFile already created on loadSoundFile()
                soundFile = SoundFile.create(sourceFile.getAbsolutePath(), progressListener);

                if (soundFile == null) {
                    progressDialog.dismiss();
                    // Names the part after the last dot in errors, so "song.xyz" reports "xyz" and
                    // "song" gives the no-extension message.
                    String[] components = sourceFile.getName().toLowerCase(Locale.getDefault()).split("\\.");
                    String errorMessage;
                    if (components.length < 2) {
                        errorMessage = getResources().getString(R.string.no_extension_error);
                    } else {
                        errorMessage = getResources().getString(R.string.bad_extension_error) + " " + components[components.length - 1];
                    }
                    handler.post(new UnsupportedExtensionTask(errorMessage));
                    return;
                }
                progressDialog.dismiss();
                // Still true means the user did not cancel; after a cancel the editor closes.
                if (loadCanceled) {
                    handler.post(new FinishLoadTask());
                    return;
                }
                exitEditor();
            } catch (final Exception e) {                                           
                progressDialog.dismiss();
                e.printStackTrace();
                handler.post(new SoundReadErrorTask(e));
            }

        }

        class SoundReadErrorTask implements Runnable {

            final Exception exception;

            SoundReadErrorTask(Exception exception) {
                this.exception = exception;
            }

            @Override
            public void run() {
                showLoadError("ReadError", getResources().getText(R.string.read_error), exception);
            }
        }

        class FinishLoadTask implements Runnable {
            @Override
            public void run() {
                onSoundFileLoaded();
            }
        }


        class UnsupportedExtensionTask implements Runnable {

            final String message;

            UnsupportedExtensionTask(String message) {
                this.message = message;
            }

            @Override
            public void run() {

                showLoadError("UnsupportedExtension", message, new Exception());
            }
        }
    }

    /**
     * Cancelling the load dialog clears the flag that SoundProgressCallback returns and
     * SoundLoadThread checks.
     */
    class ProgressCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            loadCanceled = false;
        }
    }

    /**
     * Runs on the loader thread; it moves the bar at most every 100 ms, so max 100 and fraction
     * 0.374 show 37, and it returns whether loading should go on.
     */
    class SoundProgressCallback implements SoundFile.SoundFileProgressListener {
        public boolean onProgress(double fractionComplete) {

            long now = System.currentTimeMillis();
            if (now - lastProgressTime > 100) {
                progressDialog.setProgress((int) (progressDialog.getMax() * fractionComplete));
                lastProgressTime = now;
            }
            return loadCanceled;
        }
    }
}
