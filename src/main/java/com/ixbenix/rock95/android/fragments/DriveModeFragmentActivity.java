package com.ixbenix.rock95.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.ixbenix.rock95.android.ClickStreamV2;
import com.ixbenix.rock95.android.GUIUtilities;
import com.ixbenix.rock95.android.R;
import com.ixbenix.rock95.android.ReportActivity;
import com.ixbenix.rock95.android.TAAlerts;
import com.ixbenix.rock95.android.TAContext;
import com.ixbenix.rock95.android.TrafficState;

/**
 * Drive mode over the live traffic screen: large controls to replay the last alert, report
 * traffic and set the speaker volume. Alerts keep playing over it (TAAlerts shows them here).
 */
public class DriveModeFragmentActivity extends FragmentActivity {

	/**
	 * Set by AlertActivity once an alert has been shown; enables "Play last alert".
	 */
	public static boolean isPlayLastAlertEnabled = false;

	private AudioManager audioManager;

	@Override
	protected void onResume() {
		super.onResume();
		ClickStreamV2.onStartSession(this);
		TAContext.setCurrentActivity(this);
		// Read again on every resume, so the button turns on once an alert has been shown while
		// this screen was covered.
		findViewById(R.id.btn_play_last_alert).setEnabled(isPlayLastAlertEnabled);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ClickStreamV2.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAContext.setCurrentActivity(this);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// These flags keep drive mode on screen and shown over the lock screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.layout_drive_mode);

		// Hardware volume keys change the alert stream, the one the seek bar shows.
		setVolumeControlStream(AudioManager.STREAM_DTMF);

		findViewById(R.id.btn_see_live_traffic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClickStreamV2.logEvent(ClickStreamV2.DRIVE_MODE_SEE_LIVE_TRAFFIC);
				// Finishing returns to the live traffic screen that drive mode sits over.
				finish();
			}
		});

		findViewById(R.id.btn_play_last_alert).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClickStreamV2.logEvent(ClickStreamV2.DRIVE_MODE_PLAY_LAST_ALERT);
				final TrafficState.Alerts lastAlert = TAAlerts.getLastAlert();
				// Before any alert there is nothing to replay, and the tap only logs.
				if (lastAlert != null) {
					// Replaying may download the clips, so it runs off the UI thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								TAAlerts.processAlerts(lastAlert, true, false);
							} catch (Throwable t) {
								// An uncaught throwable on this thread would crash the app, so
								// everything is caught and shown.
								GUIUtilities.showError("Error playing last alert!", t);
							}
						}
					}).start();
				}
			}
		});

		findViewById(R.id.btn_report_traffic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClickStreamV2.logEvent(ClickStreamV2.DRIVE_MODE_REPORT_TRAFFIC);
				startActivity(new Intent(TAContext.getAppContext(), ReportActivity.class));
			}
		});

		// As on the other volume controls, the seek bar runs over the alert (DTMF) stream's range
		// and sets the music stream to the same index.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		SeekBar volumeSeekbar = (SeekBar) findViewById(R.id.sb_volume_rocker);
		// The bar runs from 0 to the stream's highest index, so progress and volume index match
		// one to one.
		volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF));
		volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_DTMF));
		// The listener is set after setProgress, so the starting value is not written back to the
		// streams.
		volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Logged once per drag rather than for every step.
				ClickStreamV2.logEvent(ClickStreamV2.DRIVE_MODE_CHANGE_SPEAKER_VOLUME);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Flags 0 changes the volume without showing the system volume panel.
				audioManager.setStreamVolume(AudioManager.STREAM_DTMF, progress, 0);
				// The music stream gets the same index, though its range may differ from the DTMF
				// one.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
		});
	}

	@Override
	public void onBackPressed() {
		ClickStreamV2.logEvent(ClickStreamV2.DRIVE_MODE_BACK);
		super.onBackPressed();
	}
}
