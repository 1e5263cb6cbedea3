/*
 * Tutorial screen for the notification centre, shown over the lock screen with the display kept
 * on. Leaving by the done button or by back logs the same UI event, "V10T02", before finishing.
 * Any error on that path is reported through GUIUtilities.showError rather than thrown.
 */
package com.ixbenix.rock95.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class NotificationCentreGuideActivity extends Activity {

	private Button doneButton;

	@Override
	protected void onResume() {
		super.onResume();
		ClickStreamV2.onStartSession(NotificationCentreGuideActivity.this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ClickStreamV2.onEndSession(NotificationCentreGuideActivity.this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.guide_layout_notification_centre);

		doneButton = (Button) findViewById(R.id.btn_done);
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Utilities.addUiEvent("V10T02");
					finish();
				} catch (Throwable t) {
					GUIUtilities.showError("Error initiating exiting TutorialPagerActivity!", t);
				}

			}
		});

	}

	@Override
	public void onBackPressed() {
		// Default back handling runs first; the event is then logged so a back exit is recorded
		// the same as tapping done.
		super.onBackPressed();

		try {
			Utilities.addUiEvent("V10T02");
			finish();
		} catch (Throwable t) {
			GUIUtilities.showError("Error initiating exiting TutorialPagerActivity!", t);
		}

	}
}
