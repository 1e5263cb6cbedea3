/*
 * Full-screen activity that loads the page at the "optionalButtonURL" configuration value into a
 * WebView with JavaScript enabled. Window flags keep the screen on and let the page show over the
 * lock screen. Click-stream sessions start in onResume and end in onStop, and Back finishes the
 * activity.
 */
package com.ixbenix.rock95.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

//Activity that shows the news feed page
public class NewsFeedActivity extends Activity {

	private WebView webView;

	private boolean showNotification = true;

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
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			try {
				showNotification = false;
				finish();
			} catch (Throwable t) {
				GUIUtilities.showError("Error going to map!", t);
			}
			break;
		}
		// handled is never set to true, so every key, including Back, returns false.
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAContext.setCurrentActivity(this);
		// requestWindowFeature must be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.layout_newsfeed);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(TAConfigurations.getConfigurations().getString("optionalButtonURL"));
	}
}
