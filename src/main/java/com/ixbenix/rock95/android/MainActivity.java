/*
 * Builds the home screen: a drawer menu and a content frame that receives DestinationsFragment
 * once CurrentDestinationsList has loaded in the background. Each menu entry logs a click-stream
 * event; Home does only that, and the other entries open a screen, open a chooser or exit the app.
 * The drawer views are static fields set in onCreate, so they point at the most recently created
 * instance. On a fresh start onCreate runs the load task, whose onPostExecute puts the fragment
 * into the frame.
 */
package com.ixbenix.rock95.android;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixbenix.rock95.android.fragments.CurrentDestinationsList;
import com.ixbenix.rock95.android.fragments.DestinationsFragment;

/**
 * Home screen: DestinationsFragment with the navigation drawer. The destinations are loaded before
 * the fragment is shown, because the fragment reads CurrentDestinationsList as it starts.
 */
public class MainActivity extends FragmentActivity {

	/**
	 * Static so DestinationsFragment's menu button can open the drawer.
	 */
	public static DrawerLayout mDrawerLayout;
	public static ListView mDrawerList;

	/**
	 * selectMenuItem maps a list position to an action by index, so reordering or adding entries
	 * needs the switch changed to match.
	 */
	private static final String[] MENU_ITEMS = { "Home", "Notifications", "Terms of service", "Settings",
			"Share with friends", "Send feedback", "Exit" };

	@Override
	protected void onResume() {
		super.onResume();
		ClickStreamV2.onStartSession(this);
		// Makes this the activity that GUIUtilities shows its dialogs on when the user returns
		// from another screen.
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
		// requestWindowFeature has to come before setContentView, because Android rejects window
		// features once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.activity_main);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, MENU_ITEMS));
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The drawer closes on every choice, including Home, which only logs the event.
				mDrawerLayout.closeDrawer(mDrawerList);
				selectMenuItem(position);
			}
		});

		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null)
			new LoadDestinationsTask().execute();
	}

	private void selectMenuItem(int position) {
		switch (position) {
		case 0:
			ClickStreamV2.logEvent(ClickStreamV2.MENU_HOME);
			break;
		case 1:
			ClickStreamV2.logEvent(ClickStreamV2.MENU_NOTIFICATIONS);
			startActivity(new Intent(TAContext.getAppContext(), NotificationCentreActivity.class));
			break;
		case 2:
			ClickStreamV2.logEvent(ClickStreamV2.MENU_TERMS_OF_SERVICE);
			// Opens the configured terms link in whichever app handles ACTION_VIEW for that URI.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TAConfigurations.getConfigurations().getString("terms_url"))));
			break;
		case 3:
			ClickStreamV2.logEvent(ClickStreamV2.MENU_SETTINGS);
			startActivity(new Intent(TAContext.getAppContext(), SettingsActivity.class));
			break;
		case 4:
			ClickStreamV2.logEvent(ClickStreamV2.MENU_SHARE_WITH_FRIENDS);
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, TAConfigurations.getConfigurations().getString("BrandName"));
			// Shares the configured latest-version link as plain text through the system chooser.
			shareIntent.putExtra(Intent.EXTRA_TEXT, TAConfigurations.getConfigurations().getString("Latest_App_Version_Url"));
			startActivity(Intent.createChooser(shareIntent, "Share with friends"));
			break;
		case 5:
			ClickStreamV2.logEvent(ClickStreamV2.MENU_SEND_FEEDBACK);
			startActivity(new Intent(TAContext.getAppContext(), FeedbackActivity.class));
			break;
		case 6:
			ClickStreamV2.logEvent(ClickStreamV2.MENU_EXIT);
			// exitApp sets the exiting flag and, on the main thread, calls finishAffinity on the
			// current activity.
			GUIUtilities.exitApp();
			break;
		}
	}

	/**
	 * Loads CurrentDestinationsList off the UI thread, then shows the home list; a server error is
	 * only printed.
	 */
	private class LoadDestinationsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			GUIUtilities.startProgressDialog("Loading your destinations...");
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Runs on a worker thread; if init throws a TAException, the list keeps whatever
				// init left in it, and onPostExecute still shows the fragment.
				CurrentDestinationsList.init();
			} catch (TAException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			GUIUtilities.stopProgressDialog();
			// Runs on the UI thread once loading ends; replace clears content_frame before the new
			// fragment is added.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, new DestinationsFragment()).commit();
		}
	}
}
