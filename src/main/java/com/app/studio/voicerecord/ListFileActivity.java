/*
 * Shows the recordings in the folder given by RecorderPrefs.getRecordingPath in a list backed by
 * PlayerListAdapter, and lets the user delete, rename or share the selected one. The adapter's
 * playing position is the selection, with -1 meaning nothing is selected; it decides whether the
 * bottom action bar is shown and which file each action works on. Actions come from the three
 * buttons or from local broadcasts sent elsewhere in the app, and both routes go through the same
 * deleteSelectedFile, renameSelectedFile and sendFile methods. If the file the RecorderService
 * reports as its current file is still being recorded, delete and rename are refused. Otherwise
 * they broadcast the change on AppConstants.deleteFileAction. Unless ads are removed, a banner is
 * loaded and an interstitial is shown after the delete dialog closes.
 */
package com.app.studio.voicerecord;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.recording.prefs.RecorderPrefs;
import app.player.PlayerListAdapter;

import com.android.misoundrecorder.RecorderService;
import com.app.studio.voicerecord.application.BaseActivity;
import com.app.studio.voicerecord.utils.AppConstants;
import com.app.studio.voicerecord.utils.FileSharer;
import com.app.studio.voicerecord.utils.AdsPreferences;
import com.app.studio.voicerecord.utils.MediaUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;

/**
 * Screen for browsing saved recordings. onCreate wires views, the adapter, listeners and receivers
 * in that order, because each later step reads fields the earlier one sets.
 */
public class ListFileActivity extends BaseActivity {
    private LayoutInflater inflater;
    private View childView;

    private LinearLayout buttonContainer;
    private ImageButton deleteButton, sendButton, editButton;

    /**
     * Set again at the start of each delete or rename. It is true only when the chosen file is the
     * recorder's file and no recording is running, and it is passed on as the dialog's
     * sendBroadcast flag.
     */
    boolean isRecordingFile = false;

    /**
     * The adapter owns both the file list and the selected index, so every action reads its target
     * from adapter.getPlayingPosition() and adapter.getFiles().
     */
    private MyListView fileList;
    private PlayerListAdapter adapter;

    /**
     * Opened in onCreate on the preferences file named by sharingClickedMoreAppKey; prefsEditor is
     * recreated on each updateSharingCount call.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private int shareRecordCount = 0;

    /**
     * Public static names shared with other code: the first is the SharedPreferences file name and
     * the second is the int key inside it.
     */
    public static String sharingClickedMoreAppKey = "PRE_SHARING_CLICKED_MORE_APP";
    public static String sharingCountPref = "PRE_SHARING_COUNT_RECORD";

    private boolean pendingFlag = false;
    private LinearLayout mainBody;
    private ImageView settingsButton;
    LinearLayout adContainer;
    private AdView bannerAd;


    /**
     * Carries out a menu action chosen in another component. The int under
     * AppConstants.actionMenuExtra picks delete, rename or share; getInt returns 0 when the key is
     * absent, and unknown codes do nothing. Nothing runs once the activity is finishing.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            Bundle bun = intent.getExtras();
            if (bun == null) {
                return;
            }
            if (!isFinishing()) {
                int action = bun.getInt(AppConstants.actionMenuExtra);
                if (action == AppConstants.deleteCode) {
                    try {
                        deleteSelectedFile();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (action == AppConstants.renameCode) {
                    try {
                        renameSelectedFile();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (action == AppConstants.shareCode) {
                    try {
                        // Shares the currently selected row, the same target the share button
                        // uses.
                        int position = adapter.getPlayingPosition();
                        String path = adapter.getFiles().get(position).getFile().getPath();
                        sendFile(path);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    };

    /**
     * Runs on AppConstants.mediaChangeChooseAction. The first branch sets the buttons by whether
     * any files exist, but the setActionsEnabled call that follows sets all three buttons again.
     * That later call, which depends only on whether a row is selected, fixes their final state.
     */
    private BroadcastReceiver selectionReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            if (adapter.getFiles().size() > 0) {
                deleteButton.setEnabled(true);
                sendButton.setEnabled(true);
                editButton.setEnabled(true);
            } else {
                //empty the list
                deleteButton.setEnabled(false);
                sendButton.setEnabled(false);
                editButton.setEnabled(false);
            }
            // The adapter position is also what shows or hides the action bar, so an empty
            // selection hides it even when files exist.
            setActionsEnabled(adapter.getPlayingPosition() > -1);
        }

    };

    /**
     * Reloads the folder contents after a recording is saved or an edit reports success; both
     * actions are registered in onCreate.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            adapter.loadFiles();
        }

    };

    /**
     * Visibility of the button container after the last setActionsEnabled call, starting as GONE.
     * It lets that method detect the moment the bar first appears.
     */
    private int lastVisibility = View.GONE;

    /**
     * Builds and shows a yes/no confirmation for deleting the file. The dialog shows the file name
     * as its title and a fixed string as its message. On yes it deletes the file on disk and then
     * the adapter row at the selected position, so file must be the file at that position. Either
     * button then shows the interstitial if one has loaded.
     */
    private AlertDialog showDeleteDialog(String title, String message, final File file,
                                         final boolean sendBroadcast) {

        // Any leading slash is dropped so only the bare name appears as the title.
        String textTitle = file.getName();
        if (textTitle.startsWith("/")) {
            textTitle = textTitle.replaceFirst("/", "");
        }

        AlertDialog diaBox =
                new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setTitle(textTitle)
                        .setMessage(getString(R.string.delete_file_message))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(getString(android.R.string.yes),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The list is only changed when the disk delete succeeds;
                                        // on failure a toast is shown and the row stays.
                                        boolean deleted = file.delete();
                                        if (deleted) {
                                            // Removes the selected row. If that was the last row,
                                            // the position now points past the end and is stepped
                                            // back. For example, deleting index 2 of 3 rows leaves
                                            // 2 rows and selects index 1, and deleting the only
                                            // row gives -1, which means no selection.
                                            adapter.getFiles().remove(adapter.getPlayingPosition());
                                            if (adapter.getPlayingPosition() >= adapter.getFiles().size()) {
                                                adapter.setPlayingPosition(adapter.getPlayingPosition() - 1);
                                            }
                                            adapter.notifyDataSetChanged();

                                            // For the recorder's own file, listeners are told
                                            // about the deletion with an empty new name.
                                            if (sendBroadcast) {
                                                String newName = "";
                                                sendRecordChangedBroadcast(newName);
                                            }
                                        } else {

                                            Toast.makeText(ListFileActivity.this,
                                                    getString(R.string.can_not_delete),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                        // Runs on both the success and failure paths, so the
                                        // action bar matches the position, which may now be -1.
                                        dialog.dismiss();
                                        adapter.notifyDataSetChanged();
                                        setActionsEnabled(adapter.getPlayingPosition() > -1);
                                        // isInterstitialLoaded stays true until the ad's dismissal
                                        // or failed show starts a fresh load, which clears it.
                                        if (interstitialAd != null && isInterstitialLoaded) {
                                            interstitialAd.show(ListFileActivity.this);
                                        }
                                    }

                                })

                        .setNegativeButton(getString(android.R.string.no),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (interstitialAd != null && isInterstitialLoaded) {
                                            interstitialAd.show(ListFileActivity.this);
                                        }
                                    }
                                })

                        .create();

        diaBox.show();

        return diaBox;
    }

    /**
     * Returns an anchored adaptive banner size for the current orientation, sized to the full
     * screen width.
     */
    private AdSize computeAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // The ad API takes the width in dp, so pixels are divided by density; for example 1080 px
        // at density 2.75 gives 392 dp after truncation.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Finds the list and the action buttons, puts the inflated child view into the main body, and
     * binds a new adapter for the recording folder. It must run after onCreate has set childView
     * and mainBody, and before setupClickListeners, which uses the buttons found here.
     */
    private void setupFileList() {
        fileList = childView.findViewById(R.id.list_file);

        buttonContainer = findViewById(R.id.layout_button_container);
        deleteButton = findViewById(R.id.btn_player_delete);
        editButton = findViewById(R.id.btn_player_edit);
        sendButton = findViewById(R.id.btn_player_send);

        // Clears anything already in the body so the list view is its only child.
        mainBody.removeAllViews();
        mainBody.addView(childView);

        String recordFolderPath = RecorderPrefs.getRecordingPath(this);
        File playingFolder = new File(recordFolderPath);
        adapter = new PlayerListAdapter(this, playingFolder);
        fileList.setAdapter(adapter);

        // Each change of the adapter's selection shows or hides the action bar.
        adapter.setPositionListener(new PlayerListAdapter.OnPlayPositionListener() {
            @Override
            public void onPositionChanged(int position) {
                setActionsEnabled(position > -1);
            }
        });

        // Applies the adapter's starting selection to the bar and scrolls the list to that row.
        setActionsEnabled(adapter.getPlayingPosition() > -1);
        fileList.setSelection(adapter.getPlayingPosition());
    }


    /**
     * Adds an AdView to the ads container and requests a banner, unless ads have been removed. The
     * view stays hidden until an ad actually loads, so an empty slot takes no space.
     */
    private void loadBannerAd() {
        if (AdsPreferences.isAdsRemoved(this)) {
            return;
        }
        adContainer = findViewById(R.id.ll_ads);
        bannerAd = new AdView(this);
        bannerAd.setAdUnitId(getString(R.string.voice_recorder_play_file_banner));
        adContainer.addView(bannerAd);
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = computeAdSize();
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
        // The request is built before the size is set, but the load starts only after the size and
        // listener are in place.
        bannerAd.loadAd(adRequest);
    }

    /**
     * The last loaded interstitial and whether it is ready. Both are cleared when a load starts or
     * fails and set by a successful load.
     */
    private InterstitialAd interstitialAd;
    private boolean isInterstitialLoaded = false;

    /**
     * Requests a full-screen ad, unless ads have been removed. The loaded ad's callbacks start a
     * new load after it is dismissed or fails to show, so one is normally ready for the next
     * delete dialog.
     */
    private void loadInterstitialAd() {
        if (AdsPreferences.isAdsRemoved(this)) {
            return;
        }
        isInterstitialLoaded = false;

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, getString(R.string.recorder_full_screen_del_files), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitial) {
                        super.onAdLoaded(interstitial);
                        interstitialAd = interstitial;
                        isInterstitialLoaded = true;
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdClicked() {
                                super.onAdClicked();
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                // Reloading here keeps an ad queued for the next delete dialog.
                                loadInterstitialAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                super.onAdFailedToShowFullScreenContent(adError);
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
                        // Clears the stored ad so the delete dialog will not try to show it.
                        interstitialAd = null;
                        isInterstitialLoaded = false;
                        super.onAdFailedToLoad(loadAdError);
                    }
                });
    }


    /**
     * Connects the toolbar and action buttons. The settings image acts as back. Delete and rename
     * go through the same public methods the broadcast receiver uses, and any exception from them
     * is only logged.
     */
    private void setupClickListeners() {
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    deleteSelectedFile();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    renameSelectedFile();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    int position = adapter.getPlayingPosition();
                    // With no selection the user gets a warning instead of a share attempt.
                    if (position == -1) {
                        String message = getString(R.string.no_file_selected);
                        showWarningDialog(message);

                        return;
                    }

                    String path = adapter.getFiles().get(position).getFile().getPath();
                    sendFile(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends a local broadcast on AppConstants.deleteFileAction for both deletes and renames. The
     * extra holds the new absolute path after a rename and an empty string after a delete.
     */
    private void sendRecordChangedBroadcast(String pathName) {
        Intent intent = new Intent(AppConstants.deleteFileAction);
        intent.putExtra(AppConstants.modifyFileNewNameExtra, pathName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Opens the rename dialog for file. The user edits only the part before the first dot, and the
     * original ending from that dot on is kept. OK checks the new name and renames the file on
     * disk. It then points the adapter's selected row at the new file. The dialog can only be
     * closed with its buttons.
     */
    private void showRenameDialog(final File file, final boolean sendBroadcast) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_rename_file);
        try {
            dialog.getWindow().setLayout(
                    (int) (getResources().getDisplayMetrics().widthPixels * .80),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Not cancelable: only OK or Cancel closes the dialog, and OK stays open when a check
        // fails.
        dialog.setCancelable(false);
        TextView okBtn = dialog.findViewById(R.id.btn_ok);
        TextView cancelBtn = dialog.findViewById(R.id.btn_cancel);
        final EditText edtFileName = dialog.findViewById(R.id.edt_file_name);
        try {
            edtFileName.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            edtFileName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String oldPath = file.getName();
        // The name must contain a dot; otherwise indexOf gives -1, substring throws, and the
        // exception reaches renameSelectedFile's catch before the dialog is shown. The ending
        // starts at the first dot, so "a.b.m4a" keeps ".b.m4a".
        final String pathEnding = oldPath.substring(oldPath.indexOf("."));

        // The editable text is the name up to the first dot. For example, "rec.m4a" shows "rec".
        edtFileName.setText(oldPath.substring(0, oldPath.indexOf(".")));
        edtFileName.setSelection(edtFileName.getText().length());

        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String newPath = edtFileName.getText().toString();
                // An empty name keeps the dialog open with no message.
                if (newPath.equalsIgnoreCase("")) {
                    return;
                } else if (newPath.equals(oldPath.substring(0, oldPath.indexOf(".")))) {
                    dialog.dismiss();
                    return;
                }

                // Names longer than 50 characters are refused. The limit applies to the editable
                // part only, not the ending.
                if (newPath.length() > 50) {
                    String title = getString(R.string.title_warning);
                    String message = getString(R.string.file_name_too_long);
                    showAlertDialog(title, message);
                    return;
                }

                boolean isValid = true;
                // Refuses backslash, slash, asterisk, double quote, colon, question mark, newline,
                // angle brackets and the vertical bar. The loop stops at the first match.
                for (int i = 0; i < newPath.length(); i++) {
                    String invalid = "\\/*\":?\n<>|";
                    if (invalid.contains("" + newPath.charAt(i))) {
                        isValid = false;
                        break;
                    }
                }
                if (!isValid) {
                    String title = getString(R.string.title_warning);
                    String message = getString(R.string.invalid_file_name);
                    showAlertDialog(title, message);
                    return;
                }

                // Builds the target in the same folder. For example, /x/rec.m4a renamed to "talk"
                // gives tempName "/talk.m4a" and absolutePath "/x/talk.m4a". An existing file at
                // that path is refused rather than overwritten.
                String pathRoot = file.getParent();
                String tempName = "/" + newPath + pathEnding;
                final String absolutePath = pathRoot + tempName;
                File test = new File(absolutePath);
                if (test.exists()) {
                    String title = getString(R.string.title_warning);
                    String message = getString(R.string.title_warning_file_exist);
                    showAlertDialog(title, message);
                    return;
                }

                // MediaUtils receives the folder, the old bare name and the new name with its
                // leading slash.
                boolean success = MediaUtils.renameFile(pathRoot, oldPath, tempName);
                if (!success) {

                    String message = getString(R.string.error_file_was_not_be_rename);
                    showWarningDialog(message);
                } else {
                    // The row stays at the same index and only its File is swapped, so the
                    // selection still points at the renamed recording.
                    int position = adapter.getPlayingPosition();
                    adapter.getFiles().get(position).setFile(new File(absolutePath));
                    adapter.setPlayingPosition(position);
                    adapter.notifyDataSetChanged();

                    if (sendBroadcast) {
                        sendRecordChangedBroadcast(absolutePath);
                    }

                }
                // Runs whether or not the rename succeeded, and the dialog always closes here.
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows a one-button alert with the fixed warning title and the given message.
     */
    private void showWarningDialog(String content) {
        AlertDialog diaBox =
                new AlertDialog.Builder(this).setTitle(getString(R.string.title_warning))
                        .setMessage(content).setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                }).create();

        diaBox.show();
    }

    /**
     * Same as showWarningDialog but with a caller-chosen title.
     */
    private void showAlertDialog(String title, String content) {
        AlertDialog diaBox =
                new AlertDialog.Builder(this).setTitle(title).setMessage(content)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                }).create();

        diaBox.show();
    }

    // update number of times user share record;
    // the third time sets the count to 6, after that it stays unchanged.
    private void updateSharingCount() {
        // Runs once per onCreate. Failures with the preferences are only logged.
        try {
            shareRecordCount =
                    prefs.getInt(sharingCountPref, 0);
            prefsEditor = prefs.edit();
            if (shareRecordCount > 3) {
                return;
            }
            if (shareRecordCount == 3) {
                prefsEditor.putInt(sharingCountPref, 6);
                prefsEditor.commit();
                return;
            }

            prefsEditor.putInt(sharingCountPref,
                    shareRecordCount + 1);
            prefsEditor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the action bar and enables the buttons when enabled is true, and hides and disables
     * them otherwise. When the bar has just become visible it may also scroll the list so the
     * selected row is not left under the bar.
     */
    private void setActionsEnabled(boolean enabled) {
        if (enabled) {
            buttonContainer.setVisibility(View.VISIBLE);
            deleteButton.setEnabled(true);
            sendButton.setEnabled(true);
            editButton.setEnabled(true);
            // The scroll check runs only when the bar changes from hidden to visible, not on every
            // call that keeps it visible.
            if (lastVisibility != buttonContainer.getVisibility()) {
                // Lists whose last visible index minus one is under 4 are left as they are. This
                // also keeps pos at 4 or more, so the division below never divides by zero.
                if (fileList.getLastVisiblePosition() - 1 < 4) {
                    return;
                }
                // Only scrolls when the selected row is at or below the second-to-last visible
                // row, which is the zone the bar can cover.
                if (adapter.getPlayingPosition() >= fileList.getLastVisiblePosition() - 1) {
                    int h = fileList.getMeasuredHeight();
                    final int pos = fileList.getLastVisiblePosition() - 1;
                    // h / pos estimates one row's height, so the row is placed about two rows
                    // above the bottom. For example, h = 1000 and pos = 8 give 125 per row and an
                    // offset of 1000 - 250 = 750 px from the top.
                    final int offset = h - (h / pos) * 2;
                    // Posted so the scroll runs after this call returns and the list has handled
                    // the bar becoming visible.
                    fileList.post(new Runnable() {
                        @Override
                        public void run() {
                            fileList.setSelectionFromTop(adapter.getPlayingPosition(),
                                    offset);
                        }
                    });
                }
            }
        } else {
            buttonContainer.setVisibility(View.GONE);
            deleteButton.setEnabled(false);
            sendButton.setEnabled(false);
            editButton.setEnabled(false);
        }
        // Recorded after either branch so the next call can tell whether the bar has just
        // appeared.
        lastVisibility = buttonContainer.getVisibility();
    }

    /**
     * Entry point for rename from the button or the broadcast receiver. It warns when nothing is
     * selected and refuses while the selected file is being recorded. Otherwise it opens the
     * rename dialog, passing whether to broadcast the change.
     */
    public void renameSelectedFile() {
        // Reset so a value from an earlier action cannot make an unrelated file broadcast.
        isRecordingFile = false;
        try {
            int position = adapter.getPlayingPosition();
            if (position == -1) {

                String message = getString(R.string.no_file_selected);
                showWarningDialog(message);

                return;
            }
            String path = adapter.getFiles().get(position).getFile().getPath();
            String recordingFile = RecorderService.getFilePath();
            // When the path equals RecorderService.getFilePath() ignoring case, isRecording() decides the outcome. If
            // it is true, the action is refused with a warning. If it is false, the dialog is told
            // to broadcast the change.
            if (recordingFile != null && path != null && recordingFile.equalsIgnoreCase(path)) {

                if (RecorderService.isRecording()) {
                    String message = getString(R.string.rename_warning_recording);
                    showWarningDialog(message);
                    return;
                } else {
                    isRecordingFile = true;
                }
            }
            // Exceptions here, including one from a file name without a dot in showRenameDialog,
            // are only logged, and no dialog appears.
            showRenameDialog(new File(path), isRecordingFile);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * FileSharer.shareFile reports success as a boolean; false brings up an error alert.
     */
    public void sendFile(String path) {
        if (!FileSharer.shareFile(this, path)) {
            String title = getString(R.string.title_warning);
            String message = getString(R.string.error_to_send_file);
            showAlertDialog(title, message);
        }
    }

    /**
     * Entry point for delete, with the same selection and recording checks as rename. It then
     * opens the confirmation dialog, which does the actual deletion.
     */
    public void deleteSelectedFile() {
        isRecordingFile = false;
        try {

            String deleteFileTile = getString(R.string.delete_file_title);
            String deleteFileMessage = getString(R.string.delete_file_message);

            int position = adapter.getPlayingPosition();
            if (position == -1) {

                String message = getString(R.string.no_file_selected);
                showWarningDialog(message);

                return;
            }

            // The target is read from the adapter's selected row at call time, so the dialog
            // deletes whatever was selected when it opened.
            String path = adapter.getFiles().get(position).getFile().getPath();
            String recordingFile = RecorderService.getFilePath();
            // This uses the same rule as in rename: when isRecording() is true the delete is refused, and
            // otherwise the dialog broadcasts the deletion.
            if (recordingFile != null && path != null && recordingFile.equalsIgnoreCase(path)) {

                if (RecorderService.isRecording()) {
                    String message = getString(R.string.delete_warning_recording);
                    showWarningDialog(message);
                    return;
                } else {
                    isRecordingFile = true;
                }
            }
            // The title and message passed here do not affect the dialog, which builds its own
            // title and message.
            showDeleteDialog(deleteFileTile, deleteFileMessage, new File(path), isRecordingFile);

        } catch (Exception e) {
            // Unlike rename, a failure here shows an error alert as well as logging it.
            String title = getString(R.string.title_warning);
            String message = getString(R.string.error_to_delete_file);
            showAlertDialog(title, message);
            e.printStackTrace();
        }
    }

    /**
     * Unregisters all three receivers before finishing. onDestroy unregisters them again, and any
     * exception here is only logged.
     */
    @Override
    public void finish() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    selectionReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    actionReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    refreshReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.finish();
    }

    /**
     * Stops any playback the adapter started before the normal back handling. The settings image
     * also ends up here.
     */
    @Override
    public void onBackPressed() {
        try {
            adapter.stopPlayerIfActive();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onBackPressed();

    }

    /**
     * Inflates the layouts, opens the share preferences, builds the list and listeners, and
     * registers the three receivers. Ads and the share counter come last. The outer try catches
     * only missing-resource errors. The inner one around setupFileList and setupClickListeners
     * catches everything, so a failure there still lets the receivers register.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Must come first: settingsButton, mainBody and the views found in setupFileList all
            // come from this layout.
            setContentView(R.layout.activity_list_file);
            inflater = getLayoutInflater();

            settingsButton = findViewById(R.id.img_bar_settings);

            mainBody = findViewById(R.id.rl_main_body);
            childView = inflater.inflate(R.layout.child_list_file, null);

            ImageView imgGift = findViewById(R.id.img_bar_gift);
            imgGift.setVisibility(View.GONE);

            // The key name also serves as the preferences file name; the count read here is read
            // again in updateSharingCount.
            prefs =
                    getApplicationContext().getSharedPreferences(
                            sharingClickedMoreAppKey,
                            MODE_PRIVATE);
            shareRecordCount =
                    prefs.getInt(sharingCountPref, 0);

            // The receivers below use the adapter and buttons, so these must be set up before they
            // can fire.
            try {
                setupFileList();
                setupClickListeners();
            } catch (Exception e) {
                e.printStackTrace();
            }

            LocalBroadcastManager.getInstance(this).registerReceiver(
                    selectionReceiver,
                    new IntentFilter(AppConstants.mediaChangeChooseAction));

            LocalBroadcastManager.getInstance(this).registerReceiver(
                    actionReceiver,
                    new IntentFilter(AppConstants.playerMenuAction));

            IntentFilter intentFilter
                    = new IntentFilter(AppConstants.stopRecordSaveAction);
            // Edits reported with this literal action string refresh the list the same way as a
            // saved recording.
            intentFilter.addAction("notify_edit_file_success");
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    refreshReceiver, intentFilter);
        } catch (Resources.NotFoundException e) {

            e.printStackTrace();
        }
        // Ad loading and the share counter are kept apart from the UI setup, so a failure in them
        // does not undo it.
        try {
            loadBannerAd();
            loadInterstitialAd();
            updateSharingCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees the banner, stops playback and unregisters the receivers before the base class tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }

        if (adapter != null) {
            adapter.stopPlayerIfActive();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                selectionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                refreshReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                actionReceiver);
        super.onDestroy();
    }

    /**
     * Pauses the banner along with the activity; onResume resumes it.
     */
    @Override
    public void onPause() {
        if (bannerAd != null) {
            bannerAd.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // The banner is null when ads are removed or setup failed, so each lifecycle call checks
        // for null.
        if (bannerAd != null) {
            bannerAd.resume();
        }
        super.onResume();
    }

    /**
     * Overrides onStart and onStop only to call the base class.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

}
