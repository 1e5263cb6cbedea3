/*
 * Drives the notification-schedule screens end to end: the centre opened from the home drawer, the
 * add/edit form, route picking on the routes screen, and creating, updating, toggling and deleting
 * schedules. Screens started for a result are not launched by Robolectric, so a test reads the
 * started intent, shows it with TestApp.show, then passes the finished screen's result back
 * through returnTo so the caller reloads its list. Server effects are checked by scanning the
 * bodies the test server got on data_api for an action and this phone's hashed device ID. List
 * loads and requests finish asynchronously, so the lookups poll through TestApp.waitFor.
 */
package com.ixbenix.rock95.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ixbenix.rock95.android.json.NotificationData;

@RunWith(RobolectricTestRunner.class)
public class NotificationCentreTest {

	/** The notification centre opened from the home screen's menu. */
	static NotificationCentreActivity centre() {
		// The drawer exists only once home is shown; position 1 in its list opens the centre,
		// which TestApp.next then returns.
		TestApp.home();
		MainActivity.mDrawerList.performItemClick(null, 1, 1);
		return (NotificationCentreActivity) TestApp.next();
	}

	/**
	 * Robolectric removes the intent it hands back, so each call yields the next activity started
	 * from the application.
	 */
	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Hands the finished screen's result to the screen that started it with the request. */
	static void returnTo(Activity caller, Intent request, Activity done) {
		// Calls the caller's onActivityResult with the done screen's result code and intent;
		// TestApp.idle then lets the caller's handling run before the test looks at it.
		shadowOf(caller).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		TestApp.idle();
	}

	/** The row of the schedule for the route, once the list shows it; null if it is gone. */
	static View row(ListView list, String routeName, boolean shown) {
		// A one-element array lets the polling lambda hand the found row out.
		View[] row = new View[1];
		TestApp.waitFor(() -> {
			// Reset on every poll so a row that vanished between polls reads as null; with
			// duplicates the last child wins.
			row[0] = null;
			for (int i = 0; i < list.getChildCount(); i++)
				if (text(list.getChildAt(i), R.id.tv_notification_route_name).equals(routeName))
					row[0] = list.getChildAt(i);
			// Presence must match the wish: shown=false waits until the row is gone and then
			// returns null.
			return (row[0] != null) == shown;
		});
		return row[0];
	}

	/**
	 * The id must name a TextView inside the view, or the cast throws.
	 */
	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Every data_api body the test server received, in arrival order, from all tests' requests.
	 */
	static List<String> dataApi() {
		return TestApp.server().received("data_api");
	}

	/** The last request of this phone with the action, once there is one. */
	static String waitForDataApi(String action) {
		String[] found = new String[1];
		TestApp.waitFor(() -> {
			for (String request : dataApi())
				if (request.contains("\"action\":\"" + action + "\"") && request.contains(TAContext.getHashedDeviceID()))
					found[0] = request;
			return found[0] != null;
		});
		return found[0];
	}

	/** A schedule this phone saved before, on the server. */
	static void schedule(String routeName) throws Exception {
		// Creates the schedule straight on the test server: active, 17:45, Monday and Friday only,
		// named routeName + "#schedule-1", so the centre finds it when it loads.
		InternetUtilities.postRequest(TestApp.server().getBaseUrl() + "/data_api", "{\"action\":\"create\",\"type\":\"NotificationSchedule\",\"deviceId\":\""
				+ TAContext.getHashedDeviceID() + "\",\"data\":{\"name\":\"" + routeName + "#schedule-1\",\"deviceId\":\"" + TAContext.getHashedDeviceID()
				+ "\",\"routeName\":\"" + routeName + "\",\"profileId\":\"p1\",\"active\":true,\"startTime\":\"17:45\",\"monday\":true,\"friday\":true}}");
	}

	@Test
	public void addPicksARouteOnTheRoutesScreenAndCreatesTheSchedule() throws Exception {
		TestApp.home();
		// Saves a "School run" route profile for this phone so the routes screen has it under
		// Saved.
		InternetUtilities.postRequest(TestApp.server().getBaseUrl() + "/add_profile", "add_route_profile_request={\"add_route_profile_request\":{\"phone_id\":\""
				+ TAContext.getHashedDeviceID() + "\",\"name\":\"School run\",\"route_id\":\"" + TAContext.getHashedDeviceID() + "|old\",\"hidden\":false}}");
		NotificationCentreActivity centre = centre();
		centre.findViewById(R.id.btn_add_notification).performClick();
		Intent addRequest = started();
		NotificationCentreAddOrEditActivity form = (NotificationCentreAddOrEditActivity) TestApp.show(new Intent(addRequest));
		form.findViewById(R.id.btn_notification_route_name).performClick();
		Intent pickRequest = started();
		RoutesActivity routes = (RoutesActivity) TestApp.show(new Intent(pickRequest));
		// The footer is hidden when the routes screen is opened to pick a route.
		assertEquals(View.GONE, routes.findViewById(R.id.footer).getVisibility());
		Activity saved = RoutesTest.tab(routes, "Saved");
		RoutesTest.tap(saved, RoutesTest.row(saved, "School run"));
		// The tapped Saved tab finishes, while the result to hand back is read from the routes
		// screen itself.
		assertTrue(saved.isFinishing());
		returnTo(form, pickRequest, routes);
		assertEquals("School run", ((Button) form.findViewById(R.id.btn_notification_route_name)).getText().toString());
		TimePicker time = (TimePicker) form.findViewById(R.id.tp_notification);
		time.setCurrentHour(7);
		time.setCurrentMinute(30);
		((CheckBox) form.findViewById(R.id.cb_sat)).setChecked(false);
		((CheckBox) form.findViewById(R.id.cb_sun)).setChecked(false);
		form.findViewById(R.id.btn_save).performClick();
		String create = waitForDataApi("create");
		assertTrue(create.contains("\"routeName\":\"School run\"") && create.contains("\"startTime\":\"07:30\"") && create.contains("\"saturday\":false"));
		returnTo(centre, addRequest, form);
		View row = row((ListView) centre.findViewById(R.id.lv_notifications), "School run", true);
		assertEquals("Mon, Tue, Wed, Thu, Fri", text(row, R.id.tv_notification_days_enabled));
		// The list shows the 24-hour startTime in 12-hour form: 07:30 becomes "7:30 AM".
		assertEquals("7:30 AM", text(row, R.id.tv_notification_time_enabled));
	}

	@Test
	public void rowCheckboxTapAndLongPressUpdateOrDeleteTheScheduleAndRefreshTheList() throws Exception {
		TestApp.home();
		schedule("Gym");
		NotificationCentreActivity centre = centre();
		ListView list = (ListView) centre.findViewById(R.id.lv_notifications);
		// The seeded 17:45 is shown as "5:45 PM".
		assertEquals("5:45 PM", text(row(list, "Gym", true), R.id.tv_notification_time_enabled));
		// The checkbox alone toggles the schedule off, sending an update with active false.
		row(list, "Gym", true).findViewById(R.id.cb_notification_enabled).performClick();
		assertTrue(waitForDataApi("update").contains("\"active\":false"));

		row(list, "Gym", true).findViewById(R.id.notification_content).performClick();
		Intent editRequest = started();
		NotificationCentreAddOrEditActivity form = (NotificationCentreAddOrEditActivity) TestApp.show(new Intent(editRequest));
		assertEquals("Edit Notification", text(form.getWindow().getDecorView(), R.id.txtAddOrEdit));
		// Tuesday is unchecked because the seeded schedule is on Monday and Friday only.
		assertFalse(((CheckBox) form.findViewById(R.id.cb_tue)).isChecked());
		((TimePicker) form.findViewById(R.id.tp_notification)).setCurrentHour(18);
		form.findViewById(R.id.btn_save).performClick();
		assertTrue(waitForDataApi("update").contains("\"startTime\":\"18:45\""));
		returnTo(centre, editRequest, form);
		TestApp.waitFor(() -> text(row(list, "Gym", true), R.id.tv_notification_time_enabled).equals("6:45 PM"));

		row(list, "Gym", true).findViewById(R.id.notification_content).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The first menu item offers to turn the schedule on because the checkbox tap above made
		// it inactive.
		assertEquals("Turn Notification On", menu.getListView().getAdapter().getItem(0));
		shadowOf(menu).clickOnItem(0);
		// Wrapped in waitFor because waitForDataApi returns the last update at once, which may
		// still be the earlier active:false one.
		TestApp.waitFor(() -> waitForDataApi("update").contains("\"active\":true"));
		row(list, "Gym", true).findViewById(R.id.notification_content).performLongClick();
		// Item 2 of the long-press menu deletes; the final row call waits until the row is gone.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitForDataApi("delete");
		row(list, "Gym", false);
	}

	@Test
	public void addingForTheRunningRouteCreatesANewSchedule() throws Exception {
		TestApp.home();
		NotificationData running = new NotificationData();
		running.setName("Commute#schedule-2");
		running.setRouteName("Commute");
		running.setProfileId("p1");
		running.setActive(true);
		// The form is given the running route's schedule and the running-route flag directly, so
		// no route is picked.
		Intent intent = new Intent(TAContext.getAppContext(), NotificationCentreAddOrEditActivity.class)
				.putExtra("notificationObject", running).putExtra("isAddingRunningRoute", true);
		NotificationCentreAddOrEditActivity form = (NotificationCentreAddOrEditActivity) TestApp.show(intent);
		assertEquals("Add Notification", ((TextView) form.findViewById(R.id.txtAddOrEdit)).getText().toString());
		assertFalse(form.findViewById(R.id.btn_notification_route_name).isEnabled());
		form.findViewById(R.id.btn_save).performClick();
		// Only the name prefix is checked, not the schedule number after it.
		assertTrue(waitForDataApi("create").contains("\"name\":\"Commute#schedule-"));
		assertEquals("Create", shadowOf(form).getResultIntent().getAction());
	}

	@Test
	public void saveWithoutARouteOrADayIsRefused() {
		TestApp.home();
		NotificationCentreAddOrEditActivity form = (NotificationCentreAddOrEditActivity) TestApp.show(
				new Intent(TAContext.getAppContext(), NotificationCentreAddOrEditActivity.class));
		// Counted first so the test can show that refused saves post nothing.
		int before = dataApi().size();
		form.findViewById(R.id.btn_save).performClick();
		// With no route chosen yet, the first save is refused with the route-only message.
		assertEquals("Please select a route to save notification.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		for (int id : new int[] { R.id.cb_mon, R.id.cb_tue, R.id.cb_wed, R.id.cb_thu, R.id.cb_fri, R.id.cb_sat, R.id.cb_sun })
			((CheckBox) form.findViewById(id)).setChecked(false);
		// With every day cleared as well, the message asks for a route and at least one day.
		form.findViewById(R.id.btn_save).performClick();
		assertEquals("Please select a route and atleast one day of the week to save notification.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(before, dataApi().size());
		assertFalse(form.isFinishing());
	}
}
