/*
 * Runs the recorder's settings screen. It shows the stored output format, quality and save path
 * from RecorderPrefs and lets the user change format, quality and the notification flag. Unless
 * ads are removed, it loads an adaptive banner and an interstitial. Taps on More apps, Rate and
 * About are gated by the interstitial: if one is loaded, the tap shows it and records a pending
 * action, and the ad's dismiss callback runs that action and requests the next ad. Order matters
 * in onCreate, because qualityEntries must be loaded before bindViews, which calls refreshSummary.
 */
package com.app.studio.voicerecord;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.recording.prefs.RecorderPrefs;

import com.app.studio.voicerecord.application.BaseActivity;
import com.app.studio.voicerecord.utils.AdsPreferences;
import com.app.studio.voicerecord.utils.BillingHelper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class SettingActivity extends BaseActivity {
    private LinearLayout layoutCallRecorder;
    private LinearLayout layoutMusicPlayer;
    private LinearLayout layoutMoreApp;
    private LinearLayout layoutRemoveAds;
    private LinearLayout layoutRateStar;
    private LinearLayout layoutAbout;
    private LinearLayout layoutPolicy;

    private LinearLayout layoutRecordType;
    private TextView summaryFileType;
    private LinearLayout layoutRecordingQuality;
    private TextView tvQuality;

    private TextView tvSavePath;

    private LinearLayout layoutEnableNotification;
    private ToggleButton toggleShowNotification;

    /* Ads Settings */
    private InterstitialAd interstitialAd;
    /**
     * Loaded in onCreate from a string-array resource. Both refreshSummary and the quality dialog
     * index it at positions 0 to 4, so the array needs at least five entries.
     */
    String[] qualityEntries;

    /**
     * Holds the action to run once the interstitial closes. It is compared against pendingMoreApp,
     * pendingAbout and pendingRate (1, 2 and 3). The value 0 matches none of them, so a dismissal
     * with no recorded tap opens nothing.
     */
    private int pendingAction = 0;
    private int pendingMoreApp = 1;
    private int pendingAbout = 2;
    private int pendingRate = 3;
    private int pendingNone = 4;

    /**
     * Position 0 is MP3 and position 1 is OGG. showFormatDialog preselects 1 when isOggFormat is
     * true, and it saves i != 0 as the record type.
     */
    CharSequence[] formatEntries = {"MP3", "OGG"};
    /**
     * True only after an interstitial has finished loading. loadInterstitialAd sets it back to
     * false at the start of each reload, so taps made before the next ad arrives run their action
     * at once.
     */
    private boolean adLoaded = false;

    private AdView adView;
    LinearLayout llAds;

    /**
     * Converts the screen width from pixels to density-independent units, because the adaptive
     * banner API expects a width in dp. For example, 1080 px at density 3.0 gives an adWidth of
     * 360.
     */
    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void bindViews() {
        layoutCallRecorder = findViewById(R.id.layout_call_recorder);
        layoutMusicPlayer = findViewById(R.id.layout_music_player);
        layoutMoreApp = findViewById(R.id.layout_more_app);
        layoutRemoveAds = findViewById(R.id.layout_remove_ads);
        layoutRateStar = findViewById(R.id.layout_rate_star);
        layoutAbout = findViewById(R.id.layout_about);
        layoutPolicy = findViewById(R.id.layout_policy);

        layoutRecordType = findViewById(R.id.layout_record_type);
        summaryFileType = findViewById(R.id.sumary_file_type);

        layoutRecordingQuality = findViewById(R.id.recording_quality);

        tvQuality = findViewById(R.id.tv_quality);

        tvSavePath = findViewById(R.id.tv_save_path);

        layoutEnableNotification = findViewById(R.id.layout_enable_notification);
        toggleShowNotification = findViewById(R.id.toggle_show_notification);
        // The toggle only mirrors the stored flag. It cannot take taps itself, so the row listener
        // calling toggleNotification is the only way its state changes.
        toggleShowNotification.setClickable(false);
        toggleShowNotification.setEnabled(false);
        toggleShowNotification.setChecked(RecorderPrefs.isNotificationEnabled(this));

        // Needs summaryFileType, tvQuality and tvSavePath bound above. It also needs
        // qualityEntries to be loaded already, which onCreate does before calling bindViews.
        refreshSummary();

        layoutCallRecorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCallRecorder();
            }
        });

        layoutMusicPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMusicPlayer();
            }
        });

        layoutMoreApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a ready interstitial, the tap only shows the ad and records which action it
                // wanted. The action itself runs from onAdDismissedFullScreenContent. Without a
                // ready ad, the action runs immediately.
                if (interstitialAd != null && adLoaded) {
                    interstitialAd.show(SettingActivity.this);
                    pendingAction = pendingMoreApp;

                } else {
                    openMoreApps();
                }
            }
        });

        layoutRemoveAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRemoveAdsDialog();
            }
        });

        layoutRateStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (interstitialAd != null && adLoaded) {
                    interstitialAd.show(SettingActivity.this);
                    pendingAction = pendingRate;
                } else {
                    rateApp();
                }
            }
        });

        layoutAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (interstitialAd != null && adLoaded) {
                    interstitialAd.show(SettingActivity.this);
                    pendingAction = pendingAbout;
                } else {
                    openAbout();
                }
            }
        });

        layoutPolicy.setVisibility(View.GONE);
        layoutPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPolicy();
            }
        });

        layoutRecordType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFormatDialog();
            }
        });

        layoutRecordingQuality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showQualityDialog();
            }
        });

        layoutEnableNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleNotification();
            }
        });
    }

    private void loadBannerAd() {
        // When ads are removed, no banner is built and adView stays null. onPause, onResume,
        // onDestroy and the purchase callback all check for that null.
        if (AdsPreferences.isAdsRemoved(this))
            return;

        llAds = findViewById(R.id.ll_ads);

        /* Start Banner */
        adView = new com.google.android.gms.ads.AdView(SettingActivity.this);
        adView.setAdUnitId(getString(R.string.voice_recorder_settings_banner));

        llAds.addView(adView);
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = createAdSize();
        adView.setAdSize(adSize);
        // The banner stays hidden until a load succeeds, so the container shows no empty slot. The
        // listener below makes it visible on load and hides it again on failure.
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                adView.setVisibility(View.GONE);
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        // Start loading the ad in the background.

        adView.loadAd(adRequest);
        /* End Banner */
    }

    private void loadInterstitialAd() {
        if (AdsPreferences.isAdsRemoved(this))
            return;

        // Cleared before the request so that clicks during loading bypass the ad.
        adLoaded = false;
        // Create ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        // Load the interstitial ad.
        InterstitialAd.load(this, getString(R.string.str_ads_full_settings_other), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                super.onAdLoaded(ad);
                // Keeping the loaded ad in the field is what lets the click listeners show it. It
                // is replaced on each reload.
                interstitialAd = ad;
                adLoaded = true;
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();

                        // Runs whichever action was recorded when the ad was shown. A
                        // pendingAction of 0 falls through all three branches.
                        if (pendingAction == pendingMoreApp) {
                            openMoreApps();
                        } else if (pendingAction == pendingAbout) {
                            openAbout();
                        } else if (pendingAction == pendingRate) {
                            rateApp();
                        }

                        // Cleared before reloading so that a later dismissal cannot replay the
                        // same action. loadInterstitialAd then sets adLoaded to false until a new
                        // ad arrives.
                        pendingAction = 0;
                        loadInterstitialAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        // As on dismissal, the tapped action still runs and a fresh ad is
                        // requested.
                        onAdDismissedFullScreenContent();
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
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Clearing both fields makes every gated click take its direct path until another
                // ad loads.
                interstitialAd = null;
                adLoaded = false;
                super.onAdFailedToLoad(loadAdError);
            }
        });
    }

    private void openAbout() {
        startActivity(new Intent(this, AboutActivity.class));
    }

    private void openCallRecorder() {

    }

    private void toggleNotification() {
        // Flips the shown state and stores it; the recorder reads it before posting its
        // notification.
        boolean enabled = !toggleShowNotification.isChecked();
        toggleShowNotification.setChecked(enabled);
        RecorderPrefs.setNotificationEnabled(this, enabled);
    }

    private void openMoreApps() {

    }

    private void openMusicPlayer() {

    }

    private void openPolicy() {

    }

    /**
     * Tries the market: scheme first, which opens a store app if one is installed. If no activity
     * handles that intent, it falls back to the same details page over http.
     */
    private void rateApp() {
        String packageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private void showFormatDialog() {
        // The preselected row comes from the stored flag: 0 for MP3, 1 for OGG.
        int selected = 0;
        if (RecorderPrefs.isOggFormat(this)) selected = 1;
        new AlertDialog.Builder(this).setSingleChoiceItems(formatEntries, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Picking a row saves the choice, refreshes the row summary and closes the dialog
                // at once. The OK button therefore only dismisses.
                RecorderPrefs.setRecordType(SettingActivity.this, i != 0);
                refreshSummary();
                dialogInterface.dismiss();
            }
        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                AlertDialog alertDialog = (AlertDialog) dialogInterface;
                ListView lv = alertDialog.getListView();
                lv.getCheckedItemPosition();
            }
        }).show();
    }

    private void showQualityDialog() {
        // Maps the stored bitrate to a list position: 160→0, 128→1, 64→2, 32→3, 16→4. Any other
        // value keeps the default of 1. refreshSummary repeats this table, so the two copies must
        // change together.
        int bitRate = RecorderPrefs.getBitRate(this);
        int selectedItem = 1;
        switch (bitRate) {
            case 16:
                selectedItem = 4;
                break;
            case 32:
                selectedItem = 3;
                break;
            case 160:
                selectedItem = 0;
                break;
            case 128:
                selectedItem = 1;
                break;
            case 64:
                selectedItem = 2;
                break;
        }
        new AlertDialog.Builder(this).setSingleChoiceItems(qualityEntries, selectedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Maps the list position to the quality level that is saved: 0→0, 1→2, 2→5, 3→7,
                // 4→9. An unexpected index saves 2. The value stored here is a quality level,
                // while the preselection above and the summary both read getBitRate.
                int quality = 2;
                switch (i) {
                    case 0:
                        quality = 0;
                        break;
                    case 1:
                        quality = 2;
                        break;
                    case 2:
                        quality = 5;
                        break;
                    case 3:
                        quality = 7;
                        break;
                    case 4:
                        quality = 9;
                        break;
                }
                Log.d("showDialogChooseQuality", i
                        + ": "
                        + quality);
                // Saving, then refreshing, updates the Quality row text before the dialog closes.
                RecorderPrefs.setQuality(SettingActivity.this, quality);
                refreshSummary();
                dialogInterface.dismiss();
            }
        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                AlertDialog alertDialog = (AlertDialog) dialogInterface;
                ListView lv = alertDialog.getListView();
                lv.getCheckedItemPosition();
            }
        }).show();
    }

    private void showRemoveAdsDialog() {
        // A plain Dialog with no title and a transparent window background, so the purchase
        // layout's own background is all that shows.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_purchase_remove_ads);
        TextView tvOk = dialog.findViewById(R.id.tv_ok);
        TextView tvCancel = dialog.findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new BillingHelper is made for each OK tap. The purchase result arrives later
                // through the callback, after this dialog has already been dismissed.
                BillingHelper billingHelper = new BillingHelper();
                billingHelper.initPurchase(SettingActivity.this);
                billingHelper.setPurchaseCallback(new BillingHelper.PurchaseListener() {
                    @Override
                    public void onPurchaseResult(boolean result) {
                        // Only a true result changes the screen. It hides the remove-ads row and,
                        // if a banner exists, the banner too.
                        if (result) {
                            layoutRemoveAds.setVisibility(View.GONE);
                            if (adView != null)
                                adView.setVisibility(View.GONE);
                        }
                    }
                });
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Reads the preferences again on every call, so it reflects changes made in either dialog. For
     * example, a stored bitrate of 64 selects index 2 and shows qualityEntries[2].
     */
    private void refreshSummary() {
        if (RecorderPrefs.isOggFormat(this))
            summaryFileType.setText("OGG");
        else
            summaryFileType.setText("MP3");

        // Uses the same bitrate-to-position table as showQualityDialog. A bitrate outside the five
        // listed values shows entry 1.
        int bitRate = RecorderPrefs.getBitRate(this);
        int selectedItem = 1;
        switch (bitRate) {
            case 16:
                selectedItem = 4;
                break;
            case 32:
                selectedItem = 3;
                break;
            case 160:
                selectedItem = 0;
                break;
            case 128:
                selectedItem = 1;
                break;
            case 64:
                selectedItem = 2;
                break;
        }

        tvQuality.setText(qualityEntries[selectedItem]);
        tvSavePath.setText(RecorderPrefs.getRecordingPath(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything after this line looks up views in this layout, so setContentView must come
        // first.
        setContentView(R.layout.activity_setting);

        ImageView imgBarGift = findViewById(R.id.img_bar_gift);
        // INVISIBLE keeps the icon's space in the bar, unlike GONE. Its click listener can only
        // fire if something else makes the icon visible.
        imgBarGift.setVisibility(View.INVISIBLE);
        imgBarGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMoreApps();
            }
        });

        // Must run before bindViews. bindViews calls refreshSummary, which indexes this array and
        // would fail on null.
        qualityEntries = getResources().getStringArray(R.array.prefEntries_quality);

        bindViews();
        // Ad setup is wrapped so that an exception there only prints a stack trace. The settings
        // views bound above keep working.
        try {
            loadBannerAd();
            loadInterstitialAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the banner. adView is null when ads were already removed in onCreate.
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onPause() {
        // The banner is paused before super.onPause(), so it stops refreshing while the screen is
        // in the background.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        // Checked again on every resume, so a removal recorded since the last check hides the row
        // when the user returns.
        if (AdsPreferences.isAdsRemoved(this)) {
            layoutRemoveAds.setVisibility(View.GONE);
        }

        super.onResume();
    }
}
