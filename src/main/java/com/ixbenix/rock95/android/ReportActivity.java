/*
 * Traffic report screen that closes itself after a timeout. When no app restart is needed,
 * onCreate builds the screen and arms reportTimer to finish after 5 seconds. Each quick-report
 * button logs a click event, posts its numeric code to ServerDelegate on a new background thread,
 * and calls showReportAppreciationText, which swaps the buttons for a thank-you text and rearms
 * the timer for 3 seconds. The call-to-report button opens VoiceRecorderActivity instead.
 * onDestroy cancels whichever timer is live.
 */
package com.ixbenix.rock95.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class ReportActivity extends Activity {
	/**
	 * Report type codes passed as the first argument of postUserCallRequest.
	 */
	private static final int CALL = 1;
	private static final int ACCIDENT = 2;
	private static final int CONSTRUCTION = 3;
	private static final int SLOW_TRAFFIC = 4;
	private static final int WRONG_ALERT = 5;

	/**
	 * Pending auto-close timer; replaced by showReportAppreciationText and cancelled in onDestroy
	 * so no timer thread outlives the screen.
	 */
	private Timer reportTimer;

	@Override
	protected void onResume() {
		super.onResume();
		ClickStreamV2.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ClickStreamV2.onEndSession(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null when onCreate skipped setup because restartAppIfNeeded returned true.
		if (reportTimer != null)
			reportTimer.cancel();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When restartAppIfNeeded returns true, no view, timer or listener is set up here.
		if (!GUIUtilities.restartAppIfNeeded(TAContext.getAppContext(), this)) {

			TAContext.setCurrentActivity(this);
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			
			setContentView(R.layout.layout_report);

			int delay = 5000; // delay for 5 sec.
			int period = 1; // repeat every millisecond.

			// TimerTask runs on the timer's own thread, so finish is called off the UI thread.
			reportTimer = new Timer();
			reportTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					finish();
				}
			}, delay, period);

			// finds view id for accident button
			findViewById(R.id.btn_accident).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ClickStreamV2.logEvent("Report Traffic - [Accident]");
					// The post runs on its own thread so the UI thread does not wait on the
					// network; the appreciation text shows at once, whether or not the post
					// succeeds.
					Thread thread = new Thread(new Runnable() {
						public void run() {
							try {

								ServerDelegate.postUserCallRequest(ACCIDENT,  "");
							} catch (Throwable t) {
								GUIUtilities.showError("Error posting user call request: ACCIDENT!", t);
							}
						}
					});

					thread.start();
					showReportAppreciationText();

				}

			});

			// finds view id for call to report button
			findViewById(R.id.btn_call_to_report).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ClickStreamV2.logEvent("Report Traffic - [Leave traffic report]");
					// No post and no appreciation text here; the 5-second timer keeps running, so
					// this screen can still finish while the recorder is open.
					showVoiceRecord();

				}

			});

			// finds view id for construction button
			findViewById(R.id.btn_construction).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ClickStreamV2.logEvent("Report Traffic - [Construction]");
					Thread thread = new Thread(new Runnable() {
						public void run() {
							try {
								ServerDelegate.postUserCallRequest(CONSTRUCTION,  "");
							} catch (Throwable t) {
								GUIUtilities.showError("Error posting user call request: CONSTRUCTION!", t);
							}
						}
					});

					thread.start();
					showReportAppreciationText();

				}

			});

			// finds view id for slow traffic button
			findViewById(R.id.btn_slow_traffic).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ClickStreamV2.logEvent("Report Traffic - [Slow traffic]");
					Thread thread = new Thread(new Runnable() {
						public void run() {
							try {
								ServerDelegate.postUserCallRequest(SLOW_TRAFFIC,  "");
							} catch (Throwable t) {
								GUIUtilities.showError("Error posting user call request: SLOW_TRAFFIC!", t);
							}
						}
					});

					thread.start();
					showReportAppreciationText();

				}

			});

			// finds view id for wrong alert button
			findViewById(R.id.btn_wrong_alert).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ClickStreamV2.logEvent("Report Traffic - [Wrong alert]");
					Thread thread = new Thread(new Runnable() {
						public void run() {
							try {
								ServerDelegate.postUserCallRequest(WRONG_ALERT,  "");
							} catch (Throwable t) {
								GUIUtilities.showError("Error posting user call request: WRONG_ALERT!", t);
							}
						}
					});

					thread.start();
					showReportAppreciationText();

				}

			});

		}
	}

	private void showVoiceRecord() {
		Intent voiceReportIntent = new Intent(TAContext.getAppContext(), VoiceRecorderActivity.class);
		startActivity(voiceReportIntent);

	}

	/**
	 * Cancels the 5 s auto-close and starts a 3 s one in its place, which onDestroy cancels. If the
	 * screen is not shown through onCreate, reportTimer is null here.
	 */
	protected void showReportAppreciationText() {
		reportTimer.cancel();

		int delay = 3000; // delay for 3 sec.
		int period = 1; // repeat every millisecond.
		reportTimer = new Timer();
		reportTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				finish();
			}
		}, delay, period);

		TextView tv = (TextView) findViewById(R.id.tv_report_appreciation_text);
		tv.setVisibility(View.VISIBLE);

		// Text comes from the configuration key "ReportAppreciationText"; hiding report_buttons
		// prevents a second report in the same visit.
		tv.setText(TAConfigurations.getConfigurations().getString("ReportAppreciationText"));
		findViewById(R.id.report_buttons).setVisibility(View.GONE);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen, with onDestroy then stopping the timer; every key, back
		// included, returns false.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			try {
				finish();
			} catch (Throwable t) {
				GUIUtilities.showError("Error going to map!", t);
			}
			break;

		default:
			break;
		}
		return false;
	}
}
