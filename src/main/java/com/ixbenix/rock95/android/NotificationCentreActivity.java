/*
 * Lists the user's scheduled route notifications, using NotificationAdapter for the rows. onCreate
 * loads them with a progress dialog. The add button and row edits open
 * NotificationCentreAddOrEditActivity with request code 1, and a RESULT_OK result triggers a
 * refetch. Both loader tasks store the server result in the static notification_data and bind a
 * new adapter to the static list view, which lets NotificationAdapter start a refetch without an
 * activity reference.
 */
package com.ixbenix.rock95.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbenix.rock95.android.json.NotificationData;

public class NotificationCentreActivity extends Activity {

	/**
	 * Static so the static task classes can reach it. It holds the view from the latest onCreate.
	 */
	private static ListView notificationCentreListView;
	static NotificationData[] notification_data;
	
	@Override
	protected void onStop() {
		super.onStop();
		ClickStreamV2.onEndSession(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ClickStreamV2.onStartSession(this);
		// Reset on resume because NotificationAdapter casts the current activity to this class to
		// start the edit screen.
		TAContext.setCurrentActivity(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAContext.setCurrentActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.layout_notification_centre);
		
		notificationCentreListView = (ListView) findViewById(R.id.lv_notifications);
		TextView emptyText = (TextView)findViewById(R.id.empty);
		emptyText.setText("Tap the Add Notification button to schedule your first personal push notification. The app will check your route status prior to your departure time automatically.");
		// The empty view shows when the adapter has no rows or is null.
		notificationCentreListView.setEmptyView(emptyText);
	
		new ReadNotificationTaskWithProgressDialog().execute();
		
		TextView tv = (TextView) findViewById(R.id.txt2);
		tv.setText(Html.fromHtml("<b>Warning</b>: Your personal traffic notification will be sent to you for your specified routes before your departure times, but may occasionally be delayed or not sent at all due to network issues."));
		
		//Button to add a notification, fires activity that handles both edit and create jobs
		Button addNotificationButton = (Button)findViewById(R.id.btn_add_notification);
		addNotificationButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TAContext.getAppContext(), NotificationCentreAddOrEditActivity.class);
				//On RESULT_OK the notification list is refetched in onActivityResult
				startActivityForResult(intent, 1);
			
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // A RESULT_OK result must carry an Intent with an action, or getAction is called on null.
	    // Actions other than "Create" or "Update" refetch without a toast.
	    if(resultCode == Activity.RESULT_OK && requestCode == 1) { 
	    	new ReadNotificationTask().execute();
	    	if(data.getAction().equalsIgnoreCase("Create"))
	    		GUIUtilities.showText("Adding notification setting...", Toast.LENGTH_SHORT);
	    	if(data.getAction().equalsIgnoreCase("Update"))
	    		GUIUtilities.showText("Updating notification setting...", Toast.LENGTH_SHORT);
	    }
	}
	
	public static class ReadNotificationTask extends AsyncTask<Void, Void, Void>{

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// On TAException notification_data keeps its previous value, so the old list
					// is rebound.
					notification_data = ServerDelegate.readNotificationsResponse();
				} catch (TAException e) {}
				return null;
				}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						if (notification_data != null) {
							NotificationAdapter adapter = new NotificationAdapter(
									TAContext.getAppContext(), R.layout.notification_centre_listview_item_row,
									notification_data);
	
							notificationCentreListView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}
						else if(notification_data == null)
						{
							// A null result clears the list so the empty view shows.
							notificationCentreListView.setAdapter(null);
						}
				}
			}
	
	public static class ReadNotificationTaskWithProgressDialog extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			try {
				GUIUtilities.startProgressDialog("Loading notification settings...");
				notification_data =
					 ServerDelegate.readNotificationsResponse();
			} catch (TAException e) {
				// On failure the dialog is stopped here and again in onPostExecute. A null result
				// then leaves the current adapter in place, unlike ReadNotificationTask.
				GUIUtilities.stopProgressDialog();
				}
			return null;
					}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			GUIUtilities.stopProgressDialog();
			if (notification_data != null) {
				NotificationAdapter adapter = new NotificationAdapter(
						TAContext.getAppContext(), R.layout.notification_centre_listview_item_row,
						notification_data);
	
					notificationCentreListView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
			}
		}
	}
}
