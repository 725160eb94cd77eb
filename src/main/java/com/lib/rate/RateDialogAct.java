/*
 * Shows a rating prompt as a titleless activity with a transparent window background, whose
 * buttons and five star images each record a choice through RatePrefs and then close it. Dismiss
 * and decline set their own flags and finish at once. Stars one to four light up to the tapped
 * star, mark the app rated, show a toast and finish 800 ms later. Star five lights all stars and
 * hands off to the store listing. Back presses are swallowed, so the activity ends only through
 * these controls.
 */
package com.lib.rate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import ratedialog.RateDrawables;
import ratedialog.RateIds;
import ratedialog.RateLayouts;
import ratedialog.RatePrefs;
import ratedialog.RateStrings;

public class RateDialogAct extends Activity {
	/**
	 * Filled in onCreate from the application context and used by openMarket to build the store
	 * listing URI for this app.
	 */
	private String packageName;

	private ImageView star1, star2, star3, star4, star5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, which is why this
		// call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// An alpha of zero makes the window background fully transparent, so only the layout's own
		// views draw over the screen behind.
		getWindow().setBackgroundDrawable(new ColorDrawable(0x0000));
		super.onCreate(savedInstanceState);
		setContentView(RateLayouts.dialog);
		packageName = getApplicationContext().getPackageName();

		findViewById(RateIds.dismissButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						RatePrefs.setDismissed(RateDialogAct.this,
								true);
						finish();
					}
				});

		findViewById(RateIds.declineButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						RatePrefs.setDeclined(RateDialogAct.this,
								true);
						finish();
					}
				});

		// The stars are kept in fields because every star's handler repaints all five images, not
		// just its own.
		star1 = findViewById(RateIds.star1);
		star2 = findViewById(RateIds.star2);
		star3 = findViewById(RateIds.star3);
		star4 = findViewById(RateIds.star4);
		star5 = findViewById(RateIds.star5);

		star1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				star1.setImageResource(RateDrawables.star1On);
				star2.setImageResource(RateDrawables.star2Off);
				star3.setImageResource(RateDrawables.star3Off);
				star4.setImageResource(RateDrawables.star4Off);
				star5.setImageResource(RateDrawables.star5Off);

				RatePrefs.setRated(RateDialogAct.this, true);
				Toast.makeText(RateDialogAct.this,
						getString(RateStrings.ratedToast),
						Toast.LENGTH_LONG).show();

				// Finishing after 800 ms rather than at once leaves the filled stars on screen
				// briefly; the runnable is queued on the view's UI thread.
				star1.postDelayed(new Runnable() {
					@Override
					public void run() {
						dismiss();
					}
				}, 800);
			}
		});
		star2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				star1.setImageResource(RateDrawables.star1On);
				star2.setImageResource(RateDrawables.star2On);
				star3.setImageResource(RateDrawables.star3Off);
				star4.setImageResource(RateDrawables.star4Off);
				star5.setImageResource(RateDrawables.star5Off);

				RatePrefs.setRated(RateDialogAct.this, true);
				Toast.makeText(RateDialogAct.this,
						getString(RateStrings.ratedToast),
						Toast.LENGTH_LONG).show();

				star2.postDelayed(new Runnable() {
					@Override
					public void run() {
						dismiss();
					}
				}, 800);
			}
		});
		star3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				star1.setImageResource(RateDrawables.star1On);
				star2.setImageResource(RateDrawables.star2On);
				star3.setImageResource(RateDrawables.star3On);
				star4.setImageResource(RateDrawables.star4Off);
				star5.setImageResource(RateDrawables.star5Off);

				RatePrefs.setRated(RateDialogAct.this, true);
				Toast.makeText(RateDialogAct.this,
						getString(RateStrings.ratedToast),
						Toast.LENGTH_LONG).show();

				star3.postDelayed(new Runnable() {
					@Override
					public void run() {
						dismiss();
					}
				}, 800);
			}
		});
		star4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				star1.setImageResource(RateDrawables.star1On);
				star2.setImageResource(RateDrawables.star2On);
				star3.setImageResource(RateDrawables.star3On);
				star4.setImageResource(RateDrawables.star4On);
				star5.setImageResource(RateDrawables.star5Off);

				RatePrefs.setRated(RateDialogAct.this, true);
				Toast.makeText(RateDialogAct.this,
						getString(RateStrings.ratedToast),
						Toast.LENGTH_LONG).show();
				star4.postDelayed(new Runnable() {
					@Override
					public void run() {
						dismiss();
					}
				}, 800);
			}
		});
		star5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				star1.setImageResource(RateDrawables.star1On);
				star2.setImageResource(RateDrawables.star2On);
				star3.setImageResource(RateDrawables.star3On);
				star4.setImageResource(RateDrawables.star4On);
				star5.setImageResource(RateDrawables.star5On);

				// The top rating skips the toast and delay and goes straight to the store listing,
				// which also sets the rated flag.
				openMarket();
			}
		});
	}

	private void dismiss() {
		finish();
	}

	/**
	 * Empty override, so the back key does nothing and the prompt cannot be left without a button
	 * or star.
	 */
	@Override
	public void onBackPressed() {
	}

	private void openMarket() {
		RatePrefs.setRated(this, true);
		// The market scheme opens the store app when one handles it; if no activity matches,
		// startActivity throws and the same listing is opened as a web page instead.
		try {
			Intent browserIntent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("market://details?id="
							+ packageName));
			startActivity(browserIntent);
		} catch (ActivityNotFoundException exception) {
			Intent browserIntent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id="
							+ packageName));
			startActivity(browserIntent);
		}
		// Reached from both branches, so the prompt closes behind whichever store page was opened.
		finish();
	}
}
