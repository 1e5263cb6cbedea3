package com.ixbenix.rock95.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.ixbenix.rock95.android.fragments.CurrentDestinationsList;
import com.ixbenix.rock95.android.fragments.SetupWizardActivity;

/**
 * First screen after start-up. "Get started" loads the user's destinations, then opens the home
 * screen, or the setup wizard while the user has no favourite destination yet.
 */
public class GetStartedActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		ClickStreamV2.onStartSession(this);
		// GUIUtilities dialogs, the progress dialog included, attach to the current activity, so
		// it is set on every resume.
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
		// Must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.layout_get_started);

		Button getStartedButton = (Button) findViewById(R.id.btn_get_started);
		getStartedButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ClickStreamV2.logEvent(ClickStreamV2.GET_STARTED_GET_STARTED);
				// The progress dialog is not cancelable, so further taps are blocked while the
				// task runs.
				new LoadDestinationsTask().execute();
			}
		});
	}

	/**
	 * Loads CurrentDestinationsList off the UI thread; a server error is only printed.
	 */
	private class LoadDestinationsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			GUIUtilities.startProgressDialog("Loading your destinations...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				CurrentDestinationsList.init();
			} catch (TAException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			GUIUtilities.stopProgressDialog();
			Intent intent;
			// No favourite destination yet sends the user to the setup wizard.
			if (CurrentDestinationsList.getUserFavouriteDestinations().isEmpty())
				intent = new Intent(GetStartedActivity.this, SetupWizardActivity.class);
			else
				intent = new Intent(GetStartedActivity.this, MainActivity.class);
			startActivity(intent);
			// Back from the next screen does not return here.
			finish();
		}
	}
}
