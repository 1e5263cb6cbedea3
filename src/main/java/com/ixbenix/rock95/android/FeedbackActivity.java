package com.ixbenix.rock95.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

/**
 * The user writes feedback and sends it with the device's mail app. There is no feedback address
 * in the configuration, so the user fills in the recipient.
 */
public class FeedbackActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		ClickStreamV2.onStartSession(this);
		TAContext.setCurrentActivity(this);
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
		// Must come before setContentView, or the window throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// With the flags around it, the form shows over the lock screen and keeps the screen on
		// while typing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.layout_feedback);

		final EditText feedbackEditText = (EditText) findViewById(R.id.txt_feedback_desc);
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The app version tells which build the feedback is about.
				Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
				mailIntent.putExtra(Intent.EXTRA_SUBJECT, TAConfigurations.getConfigurations().getString("BrandName") + " feedback");
				mailIntent.putExtra(Intent.EXTRA_TEXT, feedbackEditText.getText().toString() + "\n\n" + TAContext.getAppVersion());
				// ACTION_SENDTO with an empty mailto: URI offers only mail apps in the chooser.
				startActivity(Intent.createChooser(mailIntent, "Send feedback"));
				// The form closes once the chooser opens; the text is not kept if the mail is
				// abandoned.
				finish();
			}
		});
	}
}
