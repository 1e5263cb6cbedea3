/*
 * Form for creating or updating a scheduled route notification. onCreate picks one of three modes
 * from the launching intent's "notificationObject" and "isAddingRunningRoute" extras.
 * Running-route add locks the route and ticks all days. Edit fills the form from the stored
 * notification. Plain add has no route and ticks all days. The fields routeName, profileId and
 * isFavourite are shared state, set either from that notification or by onActivityResult after
 * RoutesActivity returns a pick. The save listener builds a NotificationData from them and the
 * form, checks it with isValidNotification, then sends it to ServerDelegate and finishes with
 * action "Update" or "Create", or shows showInvalidNotificationDialog.
 */
package com.ixbenix.rock95.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixbenix.rock95.android.json.NotificationData;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationCentreAddOrEditActivity extends Activity {

	/**
	 * One box per weekday; each maps to the matching day flag of NotificationData, both when the
	 * form is filled and when it is saved.
	 */
	private CheckBox monCheckBox, tueCheckBox, wedCheckBox, thuCheckBox, friCheckBox, satCheckBox, sunCheckBox;
	/**
	 * Route selection copied into every saved notification; onCreate starts both as empty strings,
	 * and an empty profileId is what makes isValidNotification reject the form.
	 */
	private String routeName, profileId;
	private boolean isFavourite;
	/**
	 * Shows the chosen route name and opens RoutesActivity on click; it is disabled in
	 * running-route add mode so the route cannot change.
	 */
	private Button routeNameButton;
	private TimePicker notificationTimePicker;

	@Override
	protected void onStop() {
		super.onStop();
		ClickStreamV2.onEndSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ClickStreamV2.onStartSession(this);
		// Registers this activity as current, which showInvalidNotificationDialog relies on to
		// build its AlertDialog.
		TAContext.setCurrentActivity(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK reply replaces the route; a cancelled pick keeps the current one.
		// requestCode is not checked, so any OK result is read as a route pick.
		if (resultCode == RESULT_OK) {
			routeName = data.getStringExtra("routeName");
			profileId = data.getStringExtra("profileId");
			isFavourite = data.getBooleanExtra("isFavourite", false);
			routeNameButton.setText(routeName);

		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, which is why it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		setContentView(R.layout.layout_notification_centre_add_or_edit);

		TextView addOrEditTextView = (TextView) findViewById(R.id.txtAddOrEdit);
		ImageView backImageView = (ImageView) findViewById(R.id.btn_back);
		backImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button saveButton = (Button) findViewById(R.id.btn_save);
		routeNameButton = (Button) findViewById(R.id.btn_notification_route_name);
		notificationTimePicker = (TimePicker) findViewById(R.id.tp_notification);
		monCheckBox = (CheckBox) findViewById(R.id.cb_mon);
		tueCheckBox = (CheckBox) findViewById(R.id.cb_tue);
		wedCheckBox = (CheckBox) findViewById(R.id.cb_wed);
		thuCheckBox = (CheckBox) findViewById(R.id.cb_thu);
		friCheckBox = (CheckBox) findViewById(R.id.cb_fri);
		satCheckBox = (CheckBox) findViewById(R.id.cb_sat);
		sunCheckBox = (CheckBox) findViewById(R.id.cb_sun);

		// Empty defaults mean saving without a pick fails validation with the "select a route"
		// message; the mode branches below may overwrite them.
		routeName = "";
		profileId = "";

		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Edit path. Name, device id and active state come from the stored notification so
				// the server updates the same record. The route, time and days come from the form.
				// Adding for the running route also carries a notification, but creates a new one.
				if (getIntent().getSerializableExtra("notificationObject") != null
						&& !getIntent().getBooleanExtra("isAddingRunningRoute", false)) {
					try {

						NotificationData notificationSerialized = (NotificationData) getIntent().getSerializableExtra("notificationObject");
						NotificationData notification = new NotificationData();
						notification.setAppVersion(TAContext.getAppVersion());
						notification.setName(notificationSerialized.getName());
						notification.setDeviceId(notificationSerialized.getDeviceId());
						notification.setRouteName(routeName);
						notification.setProfileId(profileId);
						notification.setIsFavourite(isFavourite);
						notification.setActive(notificationSerialized.getActive());
						// Builds zero-padded "HH:mm" from the picker, e.g. hour 7 and minute 5
						// give "07:05"; getCurrentHour is 0-23 even in 12-hour display, so the
						// string is always 24-hour, matching what onCreate parses back.
						notification.setStartTime(String.format("%02d", notificationTimePicker.getCurrentHour()) + ":"
								+ String.format("%02d", notificationTimePicker.getCurrentMinute()));
						notification.setMonday(monCheckBox.isChecked());
						notification.setTuesday(tueCheckBox.isChecked());
						notification.setWednesday(wedCheckBox.isChecked());
						notification.setThursday(thuCheckBox.isChecked());
						notification.setFriday(friCheckBox.isChecked());
						notification.setSaturday(satCheckBox.isChecked());
						notification.setSunday(sunCheckBox.isChecked());

						// Validation runs on the finished object so the dialog can tell which part
						// is missing.
						if (isValidNotification(notification)) {
							ServerDelegate.updateNotificationRequest(notification);

							// With "isExiting" set, the app exits after the update instead of
							// returning to the caller.
							if(getIntent().getBooleanExtra("isExiting", false))
							{
								GUIUtilities.exitApp();
							}
							else
							{
								// Returns the launching intent with action "Update", letting the
								// caller tell this result apart from a "Create".
								setResult(RESULT_OK, getIntent().setAction("Update"));
								finish();
							}
							
						} else {
							showInvalidNotificationDialog(notification);
						}

					} catch (TAException e) {

					}

				} else {
					try {
						NotificationData notification = new NotificationData();

						SimpleDateFormat sdf = new SimpleDateFormat("yyyymmddhhmmss");
						String strDate = sdf.format(new Date());
						notification.setAppVersion(TAContext.getAppVersion());

						// The new name takes the form "<route>#schedule-<timestamp>", built from
						// the formatted current date.
						notification.setName(routeName + "#schedule-" + strDate);

						// A new record uses this device's hashed id, whereas the edit path keeps
						// the stored one.
						notification.setDeviceId(TAContext.getHashedDeviceID());
						notification.setRouteName(routeName);
						notification.setProfileId(profileId);
						notification.setIsFavourite(isFavourite);
						notification.setActive(true); // default
						notification.setStartTime(String.format("%02d", notificationTimePicker.getCurrentHour()) + ":"
								+ String.format("%02d", notificationTimePicker.getCurrentMinute()));
						notification.setMonday(monCheckBox.isChecked());
						notification.setTuesday(tueCheckBox.isChecked());
						notification.setWednesday(wedCheckBox.isChecked());
						notification.setThursday(thuCheckBox.isChecked());
						notification.setFriday(friCheckBox.isChecked());
						notification.setSaturday(satCheckBox.isChecked());
						notification.setSunday(sunCheckBox.isChecked());

						if (isValidNotification(notification)) {
							// Unlike the update path, "isExiting" is not checked here; a valid
							// create always returns to the caller with action "Create".
							ServerDelegate.createNotificationsRequest(notification);
							setResult(RESULT_OK, getIntent().setAction("Create"));
							finish();

						} else {
							showInvalidNotificationDialog(notification);
						}

					} catch (TAException e) {

					}

				}
			}

		});

		routeNameButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Started with "isRetrievingRouteProfile" set and request code 1; the chosen route
				// comes back through onActivityResult.
				Intent routesActivityIntent = new Intent(TAContext.getAppContext(), RoutesActivity.class);
				routesActivityIntent.putExtra("isRetrievingRouteProfile", true);
				startActivityForResult(routesActivityIntent, 1);
			}
		});

		// This check must come before the edit branch, because running-route add also carries a
		// notificationObject and would otherwise open as an edit.
		if (getIntent().getBooleanExtra("isAddingRunningRoute", false)
				&& getIntent().getSerializableExtra("notificationObject") != null) {
			NotificationData notification = (NotificationData) getIntent().getSerializableExtra("notificationObject");
			addOrEditTextView.setText("Add Notification");

			routeName = notification.getRouteName();
			profileId = notification.getProfileId();
			isFavourite = notification.isIsFavourite();
			routeNameButton.setText(routeName);
			// Route stays fixed to the one passed in; only the time and days can be changed.
			routeNameButton.setEnabled(false);

			monCheckBox.setChecked(true);
			tueCheckBox.setChecked(true);
			wedCheckBox.setChecked(true);
			thuCheckBox.setChecked(true);
			friCheckBox.setChecked(true);
			satCheckBox.setChecked(true);
			sunCheckBox.setChecked(true);

		} else if (getIntent().getSerializableExtra("notificationObject") != null) {
			NotificationData notification = (NotificationData) getIntent().getSerializableExtra("notificationObject");
			addOrEditTextView.setText("Edit Notification");

			routeName = notification.getRouteName();
			profileId = notification.getProfileId();
			isFavourite = notification.isIsFavourite();
			routeNameButton.setText(routeName);

			// Stored time is split on ':', e.g. "18:30" sets hour 18 and minute 30; a value
			// without a colon fails at index 1 with an exception.
			String time = notification.getStartTime();
			// 12-hour display changes only how the hour is shown; setCurrentHour still takes 0-23.
			notificationTimePicker.setIs24HourView(false);

			notificationTimePicker.setCurrentHour(Integer.parseInt(time.split(":")[0]));
			notificationTimePicker.setCurrentMinute(Integer.parseInt((time.split(":")[1])));

			monCheckBox.setChecked(notification.getMonday());
			tueCheckBox.setChecked(notification.getTuesday());
			wedCheckBox.setChecked(notification.getWednesday());
			thuCheckBox.setChecked(notification.getThursday());
			friCheckBox.setChecked(notification.getFriday());
			satCheckBox.setChecked(notification.getSaturday());
			sunCheckBox.setChecked(notification.getSunday());
		} else {
			// Plain add: no route yet, every day ticked, picker left at its initial time.
			addOrEditTextView.setText("Add Notification");
			monCheckBox.setChecked(true);
			tueCheckBox.setChecked(true);
			wedCheckBox.setChecked(true);
			thuCheckBox.setChecked(true);
			friCheckBox.setChecked(true);
			satCheckBox.setChecked(true);
			sunCheckBox.setChecked(true);
		}

	}

	/**
	 * Chooses the message from the same two checks as isValidNotification: both missing, only the
	 * route missing, or only the days missing. It is called only after validation fails, so one
	 * branch sets the message.
	 */
	private void showInvalidNotificationDialog(NotificationData notification) {
		String alertMessage = "";
		if (notification.getProfileId().equalsIgnoreCase("")
				&& (!notification.getMonday() && !notification.getTuesday() && !notification.getWednesday()
						&& !notification.getThursday() && !notification.getFriday() && !notification.getSaturday() && !notification
						.getSunday())) {
			alertMessage = "Please select a route and atleast one day of the week to save notification.";

		} else if (notification.getProfileId().equalsIgnoreCase("")) {
			alertMessage = "Please select a route to save notification.";

		} else if (!notification.getMonday() && !notification.getTuesday() && !notification.getWednesday()
				&& !notification.getThursday() && !notification.getFriday() && !notification.getSaturday()
				&& !notification.getSunday()) {
			alertMessage = "Please select atleast one day of the week to save notification.";

		}

		// Built on TAContext's current activity, which onResume sets to this one.
		AlertDialog.Builder alert = new AlertDialog.Builder(TAContext.getCurrentActivity());
		alert.setTitle("Alert!");
		alert.setMessage(alertMessage);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alert.create().show();

	}

	/**
	 * Valid when profileId is non-empty and at least one weekday is ticked; e.g. a route with only
	 * Sunday passes, no route with all seven days fails.
	 */
	private boolean isValidNotification(NotificationData notification) {
		if (!notification.getProfileId().equalsIgnoreCase("")
				&& (notification.getMonday() || notification.getTuesday() || notification.getWednesday()
						|| notification.getThursday() || notification.getFriday() || notification.getSaturday() || notification
						.getSunday())) {
			return true;
		} else {
			return false;
		}
	}
}
