/*
 * Robolectric tests of the route selection screen. open() searches a destination from the home
 * screen's DestinationsFragment and waits until both route pages exist. The tests then page
 * between routes, edit waypoints by touching the map fragments, change the start point and the
 * route settings, save routes with a schedule, and check refused requests. Server traffic is
 * checked through request(), which parses the last body an endpoint received. Touches go through
 * touch(), which dispatches one MotionEvent and then lets the app idle. The homeScreen field, set
 * by search(), and the static CurrentRoute and CurrentMapObjects are shared across these steps.
 */
package com.ixbenix.rock95.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixbenix.rock95.android.CurrentRoute;
import com.ixbenix.rock95.android.GUIUtilities;
import com.ixbenix.rock95.android.R;
import com.ixbenix.rock95.android.RouteFinderTest;
import com.ixbenix.rock95.android.RouteSettingsActivity;
import com.ixbenix.rock95.android.TAConfigurations;
import com.ixbenix.rock95.android.TestApp;
import com.ixbenix.rock95.android.json.DestinationProfile;

/**
 * The fixed size and density give the map views definite pixel sizes, and the touch points are
 * computed from those sizes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RouteSelectionTest {

	/**
	 * Set by search(); the save test looks in this fragment's favourites list for the saved route.
	 */
	private DestinationsFragment homeScreen;

	@Test
	public void routesArePagedSelectedAndStarted() {
		// The fixture search yields two routes, one page each in the pager.
		DestinationRouteSelectionFragmentActivity routes = open();
		assertEquals(2, ((ViewPager) routes.findViewById(R.id.mappager)).getAdapter().getCount());
		assertEquals("Route 1 of 2", text(routes, R.id.tv_route_selection_options));
		assertTrue(text(routes, R.id.tv_route_selection_info).matches("\\d+ min - [\\d.]+ km"));
		CurrentRoute.getCurrentRouteSelections()[1].setLengthKM(0.5); // shorter than a kilometre and a mile
		((ViewPager) routes.findViewById(R.id.mappager)).setCurrentItem(1);
		assertEquals("Route 2 of 2", text(routes, R.id.tv_route_selection_options));
		// Because the length was set to 0.5 km, the info line for route 2 shows 500 m.
		assertTrue(text(routes, R.id.tv_route_selection_info).endsWith(" - 500 m"));
		TAConfigurations.getConfigurations().setString("MetricSystemEnabled", "false");
		// With metric off, 500 m / 0.3048 = 1640.4 ft, which is shown as 1640 ft.
		assertTrue(CurrentRoute.getTimeDistanceString(1, false).endsWith(" - 1640 ft"));

		// Starting the current route, route 2, opens live traffic with the new-route action and
		// posts a hidden profile for that route's id.
		routes.findViewById(R.id.btn_start_route).performClick();
		Activity live = TestApp.next();
		assertTrue(live instanceof SeeLiveTrafficFragmentActivity);
		assertEquals(routes.getPackageName() + "ACTIVATING_NEW_ROUTE", live.getIntent().getAction());
		JsonObject profile = request("add_profile");
		assertEquals("To Work", profile.get("name").getAsString());
		assertTrue(profile.get("hidden").getAsBoolean());
		assertEquals(CurrentRoute.getCurrentRouteSelections()[1].getId(), profile.get("route_id").getAsString());
	}

	@Test
	public void waypointsAreAddedMovedDeletedAndRouted() {
		DestinationRouteSelectionFragmentActivity routes = open();
		// Edit mode only arms the map; waypoints are added by a long press.
		routes.findViewById(R.id.btn_edit_map).performClick();
		TestApp.idle();
		assertEquals("Press and hold on map to add a waypoint.", ShadowToast.getTextOfLatestToast());
		GoogleMap map = ((SupportMapFragment) page(routes, 0)).getMap();
		View mapView = page(routes, 0).getView();
		GoogleMap magnified = ((SupportMapFragment) routes.getSupportFragmentManager().findFragmentById(R.id.mapViewMagnified)).getMap();
		List<LatLng> added = new ArrayList<LatLng>();
		// Each pass is a long press 30 px right of the map's centre, held for 1 s; the first five
		// open the magnifier and are accepted, and the sixth hits the limit.
		for (int i = 0; i < 6; i++) {
			Point press = new Point(mapView.getWidth() / 2 + 30, mapView.getHeight() / 2);
			LatLng at = map.getProjection().fromScreenLocation(press);
			touch(mapView, MotionEvent.ACTION_DOWN, press);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			touch(mapView, MotionEvent.ACTION_UP, press);
			if (i < 5) {
				assertEquals(View.VISIBLE, routes.findViewById(R.id.mapMagnifiedLayout).getVisibility());
				routes.findViewById(R.id.btn_accept).performClick();
				added.add(at);
			}
		}
		assertEquals("Limit of 5 waypoints. Please delete previous waypoints to add a new waypoint location.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, routes.findViewById(R.id.mapMagnifiedLayout).getVisibility());

		// Tapping the first waypoint's screen position opens it for editing in the magnified map.
		tap(mapView, map.getProjection().toScreenLocation(added.get(0)));
		assertEquals("Edit waypoint...", ShadowToast.getTextOfLatestToast());
		View magnifiedView = routes.getSupportFragmentManager().findFragmentById(R.id.mapViewMagnified).getView();
		Point centre = new Point(magnifiedView.getWidth() / 2, magnifiedView.getHeight() / 2);
		// Dragging 50 px left on the magnified map moves its camera, and the camera target becomes
		// the waypoint's new position.
		touch(magnifiedView, MotionEvent.ACTION_DOWN, centre);
		touch(magnifiedView, MotionEvent.ACTION_MOVE, new Point(centre.x - 50, centre.y));
		touch(magnifiedView, MotionEvent.ACTION_UP, new Point(centre.x - 50, centre.y));
		LatLng moved = magnified.getCameraPosition().target;
		assertNotEquals(added.get(0), moved);
		routes.findViewById(R.id.btn_accept).performClick();
		// The second waypoint is tapped and deleted, so 5 - 1 = 4 markers remain.
		tap(mapView, map.getProjection().toScreenLocation(added.get(1)));
		routes.findViewById(R.id.btn_delete).performClick();
		assertEquals(4, CurrentMapObjects.getWaypointMarkerOptions().size());

		// Refresh finishes this screen and starts a new one that shows the kept waypoints.
		routes.findViewById(R.id.btn_refresh_map).performClick();
		assertTrue(routes.isFinishing());
		DestinationRouteSelectionFragmentActivity again = (DestinationRouteSelectionFragmentActivity) TestApp.next();
		assertTrue(again.getIntent().getBooleanExtra("displayWaypoints", false));
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return request("findRoutes").has("way_points");
			}
		});
		// The order is preserved: the moved first waypoint comes first, then added[2], since
		// added[1] was deleted.
		JsonArray waypoints = request("findRoutes").getAsJsonArray("way_points");
		assertEquals(4, waypoints.size());
		assertEquals(moved.latitude, waypoints.get(0).getAsJsonObject().get("lat").getAsDouble(), 1e-9);
		assertEquals(added.get(2).longitude, waypoints.get(1).getAsJsonObject().get("log").getAsDouble(), 1e-9);

		// the 4 restored waypoints count once, whatever the number of pages: one more reaches the limit
		waitForRoutes(again);
		// 4 restored waypoints plus the one accepted in the first pass make 5, so the second press
		// opens no magnifier.
		again.findViewById(R.id.btn_edit_map).performClick();
		mapView = page(again, 0).getView();
		for (int i = 0; i < 2; i++) {
			Point press = new Point(mapView.getWidth() / 2 + 30, mapView.getHeight() / 2);
			touch(mapView, MotionEvent.ACTION_DOWN, press);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			touch(mapView, MotionEvent.ACTION_UP, press);
			if (i == 0)
				again.findViewById(R.id.btn_accept).performClick();
		}
		assertEquals(View.GONE, again.findViewById(R.id.mapMagnifiedLayout).getVisibility());
	}

	@Test
	public void newStartAndRouteSettingsAskForRoutesAgain() {
		DestinationRouteSelectionFragmentActivity routes = open();
		final AutoCompleteTextView start = (AutoCompleteTextView) routes.findViewById(R.id.txt_search_starting_location);
		start.requestFocus();
		// Two address suggestions for "King" come from the test server; picking the first makes it
		// the start point.
		start.setText("King");
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return start.getAdapter().getCount() == 2;
			}
		});
		start.showDropDown();
		TestApp.idle();
		ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
		// A new start point finishes the screen and opens a new one that shows the start in its
		// hint and sends it as o_add.
		assertTrue(routes.isFinishing());
		DestinationRouteSelectionFragmentActivity again = (DestinationRouteSelectionFragmentActivity) TestApp.next();
		assertEquals("Start: 100 King St W, Toronto", ((TextView) again.findViewById(R.id.txt_search_starting_location)).getHint().toString());
		waitForRoutes(again);
		assertEquals("100 King St W, Toronto", request("findRoutes").get("o_add").getAsString());

		again.findViewById(R.id.btn_edit_map).performClick();
		// Route settings opens RouteSettingsActivity for a result; the preference is written
		// before the result comes back, as the settings screen would do.
		again.findViewById(R.id.iv_route_settings).performClick();
		Intent settings = shadowOf(again).getNextStartedActivityForResult().intent;
		assertEquals(RouteSettingsActivity.class.getName(), settings.getComponent().getClassName());
		PreferenceManager.getDefaultSharedPreferences(again).edit().putBoolean("avoid_highways", true).commit();
		shadowOf(again).receiveResult(settings, Activity.RESULT_OK, null);
		// RESULT_OK finishes the screen, and the next findRoutes asks to avoid highways while
		// keeping the chosen start.
		assertTrue(again.isFinishing());
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return request("findRoutes").get("no_hwys").getAsBoolean();
			}
		});
		assertEquals("100 King St W, Toronto", request("findRoutes").get("o_add").getAsString());
	}

	@Test
	public void savedRouteGetsItsScheduleAndJoinsTheHomeList() {
		DestinationRouteSelectionFragmentActivity routes = open();
		routes.findViewById(R.id.iv_save_route).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = (EditText) dialog.findViewById(R.id.et_notification_name);
		// The dialog suggests the destination's name, which the search gave as "Work".
		assertEquals("Work", name.getText().toString());
		name.setText("");
		dialog.findViewById(R.id.btn_save).performClick();
		assertEquals("Please enter a route name.", ShadowToast.getTextOfLatestToast());
		name.setText("To the office");
		dialog.findViewById(R.id.btn_save).performClick();
		// A non-empty name can still be refused; the toast gives "Home to Work" as an example of
		// an accepted name.
		assertEquals("Invalid route name, e.g. Home to Work", ShadowToast.getTextOfLatestToast());

		name.setText("Home to Work");
		dialog.findViewById(R.id.cb_enable_notification).performClick();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.notification_layout).getVisibility());
		((TimePicker) dialog.findViewById(R.id.tp_notification)).setCurrentHour(7);
		((TimePicker) dialog.findViewById(R.id.tp_notification)).setCurrentMinute(30);
		// Clicking Sat and Sun unchecks them, as the false saturday and sunday in the schedule
		// request show.
		dialog.findViewById(R.id.cb_sat).performClick();
		dialog.findViewById(R.id.cb_sun).performClick();
		dialog.findViewById(R.id.btn_save).performClick();
		assertFalse(dialog.isShowing());
		// Saving closes the dialog, and the saved route soon appears in the home screen's
		// favourites list.
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shows(homeScreen.getView().findViewById(R.id.elv_favourites), "Home to Work");
			}
		});
		assertEquals("Route saved.", ShadowToast.getTextOfLatestToast());
		// Unlike a started route, a saved route's profile is not hidden.
		assertFalse(request("add_profile").get("hidden").getAsBoolean());
		// The schedule goes to data_api as NotificationSchedule, with 7 h and 30 min formatted as
		// "07:30" and weekdays left on.
		assertEquals("NotificationSchedule", request("data_api").get("type").getAsString());
		JsonObject schedule = request("data_api").getAsJsonObject("data");
		assertEquals("Home to Work", schedule.get("routeName").getAsString());
		assertEquals("07:30", schedule.get("startTime").getAsString());
		assertTrue(schedule.get("active").getAsBoolean() && schedule.get("friday").getAsBoolean());
		assertTrue(!schedule.get("saturday").getAsBoolean() && !schedule.get("sunday").getAsBoolean());
	}

	@Test
	public void refusedSaveAndStartAreShown() throws Exception {
		DestinationRouteSelectionFragmentActivity routes = open();
		routes.findViewById(R.id.iv_save_route).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// All seven days start checked, so clicking each one leaves no day selected and saving is
		// refused.
		for (int day : new int[] { R.id.cb_mon, R.id.cb_tue, R.id.cb_wed, R.id.cb_thu, R.id.cb_fri, R.id.cb_sat, R.id.cb_sun })
			dialog.findViewById(day).performClick();
		dialog.findViewById(R.id.btn_save).performClick();
		RouteFinderTest.waitForToast("Please select atleast one day of the week to save notification.");

		// An id the server does not know makes it refuse both save and start with "No such route:
		// gone".
		CurrentRoute.getCurrentRouteSelections()[0].setId("gone");
		routes.findViewById(R.id.iv_save_route).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_save).performClick();
		RouteFinderTest.waitForToast("No such route: gone");
		// Reset so that the next wait cannot match the toast already shown by the refused save.
		ShadowToast.reset();
		routes.findViewById(R.id.btn_start_route).performClick();
		RouteFinderTest.waitForToast("No such route: gone");

		// no server answers: the progress dialog closes
		TAConfigurations.getConfigurations().setString("Url", "http://127.0.0.1:9/");
		// Nothing listens on port 9 of the local host; once the request fails, the progress dialog
		// is dismissed.
		routes.findViewById(R.id.btn_start_route).performClick();
		TestApp.waitFor(() -> GUIUtilities.getProgressDialog() == null);
	}

	@Test
	public void destinationTheServerCannotFindEndsTheScreenWithItsError() {
		// With this address and coordinates 0, 0, the test server answers NOT_FOUND.
		search("Nowhere Land", 0, 0);
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return CurrentRoute.getCurrentRouteSelectionResponse() != null;
			}
		});
		// finished in onCreate, the screen is never started
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The screen, created from the started intent, finishes inside create and shows the
		// server's error as a toast.
		assertTrue(Robolectric.buildActivity(DestinationRouteSelectionFragmentActivity.class, intent).create().get().isFinishing());
		assertEquals("NOT_FOUND: Could not find Nowhere Land.", ShadowToast.getTextOfLatestToast());
	}

	private DestinationRouteSelectionFragmentActivity open() {
		search("100 King St W, Toronto", 43.6487, -79.4317);
		DestinationRouteSelectionFragmentActivity routes = (DestinationRouteSelectionFragmentActivity) TestApp.next();
		waitForRoutes(routes);
		return routes;
	}

	/**
	 * Fetches DestinationsFragment from the home activity's content frame, sets the device
	 * location, and searches a profile named "Work" at the given address and coordinates.
	 */
	private void search(String address, double lat, double log) {
		homeScreen = (DestinationsFragment) TestApp.home().getSupportFragmentManager().findFragmentById(R.id.content_frame);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		TestApp.fix(TestApp.LAT, TestApp.LON);
		DestinationProfile work = new DestinationProfile();
		work.setName("Work");
		work.setAddress(address);
		work.setLat(lat);
		work.setLog(log);
		homeScreen.searchDestination(work);
	}

	/**
	 * Both pages must have their fragment and view, and Start must be enabled, before the tests
	 * touch either page.
	 */
	private static void waitForRoutes(final DestinationRouteSelectionFragmentActivity routes) {
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return routes.findViewById(R.id.btn_start_route).isEnabled() && page(routes, 1) != null && page(routes, 1).getView() != null;
			}
		});
	}

	/**
	 * FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>"; the result is
	 * null until that page has been created.
	 */
	private static android.support.v4.app.Fragment page(DestinationRouteSelectionFragmentActivity routes, int i) {
		return routes.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.mappager + ":" + i);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The request JSON (inside its single top key) of the endpoint's last call. */
	private static JsonObject request(String endpoint) {
		List<String> all = TestApp.server().received(endpoint);
		JsonObject request = JsonParser.parseString(all.get(all.size() - 1)).getAsJsonObject();
		// A body with one top key, for example {"x":{"o_add":...}}, yields the inner object; a
		// body with several keys is returned as it is.
		return request.size() == 1 ? request.entrySet().iterator().next().getValue().getAsJsonObject() : request;
	}

	/**
	 * Depth-first search of the view tree for a TextView showing exactly this text.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	private static void touch(View view, int action, Point at) {
		long now = SystemClock.uptimeMillis();
		// Down and event time are the same and meta state is 0; idling afterwards lets the
		// long-press timers and map callbacks run.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at.x, at.y, 0));
		TestApp.idle();
	}

	private static void tap(View view, Point at) {
		// Both events land 5 px above the given point.
		touch(view, MotionEvent.ACTION_DOWN, new Point(at.x, at.y - 5));
		touch(view, MotionEvent.ACTION_UP, new Point(at.x, at.y - 5));
	}
}
