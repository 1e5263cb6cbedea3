/*
 * Robolectric tests of the routes screen and its tabs. Recording, activating, renaming and
 * deleting routes are driven through its buttons, list rows and dialogs. Each result is checked in
 * TARoutes' state, the requests the test server received and the started activities. Tab
 * activities are built by hand from the TabHost specs, and helpers wait for their lists to load
 * before tests tap rows. The "EnableFeatureHotspots" setting decides whether the screen shows
 * recording or the points-of-interest button.
 */
package com.ixbenix.rock95.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbenix.rock95.android.fragments.SeeLiveTrafficFragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

	/** The routes screen opened as the map opens it, after the app has started. */
	static RoutesActivity routes(boolean hotspots) {
		TestApp.home();
		TestApp.fix(TestApp.LAT, TestApp.LON);
		// Written as the string "true" or "false" before the screen opens, since the layout is
		// chosen when the screen starts.
		TAConfigurations.getConfigurations().setString("EnableFeatureHotspots", String.valueOf(hotspots));
		return open();
	}

	static RoutesActivity open() {
		return (RoutesActivity) TestApp.show(new Intent().setClassName(RuntimeEnvironment.getApplication(), RoutesActivity.class.getName()));
	}

	/** The tab's activity, started inside the routes screen as its TabHost does, with its list loaded. */
	@SuppressWarnings("unchecked")
	static Activity tab(RoutesActivity routes, String tag) throws Exception {
		// Takes the intent the TabHost would start for the tab with this tag.
		Intent intent = shadowOf(shadowOf(routes.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		ActivityController<Activity> c = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		// Making the routes screen the parent lets the tab act as an embedded child activity.
		shadowOf(c.get()).setParent(routes);
		final Activity tab = c.setup().get();
		// Group 0 expanding is the sign that the tab's route list has loaded.
		TestApp.waitFor(() -> ((ExpandableListView) tab.findViewById(R.id.ListViewRoutes)).isGroupExpanded(0));
		return tab;
	}

	static String[] names(Activity tab) {
		ExpandableListAdapter a = ((ExpandableListView) tab.findViewById(R.id.ListViewRoutes)).getExpandableListAdapter();
		// Only the routes under group 0 are listed.
		String[] names = new String[a.getChildrenCount(0)];
		for (int i = 0; i < names.length; i++)
			names[i] = ((RouteProfile) a.getChild(0, i)).getName();
		return names;
	}

	static int row(Activity tab, String name) {
		// Returns the last row with that name, or -1 when none matches, which the delete test
		// waits for.
		int found = -1;
		String[] names = names(tab);
		for (int i = 0; i < names.length; i++)
			if (names[i].equals(name))
				found = i;
		return found;
	}

	static String last(java.util.List<String> list) {
		return list.get(list.size() - 1);
	}

	static void tap(Activity tab, int child) {
		ExpandableListView list = (ExpandableListView) tab.findViewById(R.id.ListViewRoutes);
		// Flat position 1 + child skips the group header at position 0.
		list.performItemClick(null, 1 + child, 0);
		TestApp.idle();
	}

	/** Long-presses the row and picks the menu item by its title. */
	static void menu(Activity tab, int child, String item) {
		ExpandableListView list = (ExpandableListView) tab.findViewById(R.id.ListViewRoutes);
		// Long-presses the laid-out child view, so the row must be on screen.
		list.getChildAt(1 + child).performLongClick();
		TestApp.idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		// Clicks every item whose title matches.
		for (int i = 0; i < items.getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(item))
				shadowOf(menu).clickOnItem(i);
		TestApp.idle();
	}

	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Starts recording on the routes screen; returns the new route's name. */
	static String start(RoutesActivity routes) {
		Button record = (Button) routes.findViewById(R.id.btn_record_in_routes);
		record.performClick();
		// The button reading "Stop" shows that recording has started.
		TestApp.waitFor(() -> record.getText().toString().equals("Stop"));
		return TARoutes.getRunningProfileName();
	}

	/** Records a route on the routes screen while the device moves north; returns its name. */
	static String record(RoutesActivity routes) {
		String name = start(routes);
		// Three fixes are taken, each 5 seconds apart and 0.001 degrees further north, which the
		// recording test expects to store as 3 points.
		for (int i = 1; i <= 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			TestApp.fix(TestApp.LAT + i * 0.001, TestApp.LON);
		}
		// A second click on the same button stops recording.
		routes.findViewById(R.id.btn_record_in_routes).performClick();
		return name;
	}

	@Test
	public void recordingKeepsTheGpsFixesAsAStoredRouteOnTheServerAndInTheList() throws Exception {
		RoutesActivity routes = routes(false);
		assertEquals(View.VISIBLE, routes.findViewById(R.id.btn_record_in_routes).getVisibility());
		assertEquals(View.GONE, routes.findViewById(R.id.btn_poi).getVisibility());
		String name = record(routes);
		assertEquals("Record", ((Button) routes.findViewById(R.id.btn_record_in_routes)).getText().toString());
		assertTrue(last(TestApp.server().received("add_profile")).contains("\"name\":\"" + name + "\""));
		// All three fixes are kept as route points.
		assertEquals(3, TARoutes.getStoredRouteFromList(name).getPointsAsGeoPoints().length);
		assertTrue(row(tab(routes, "Saved"), name) >= 0);
	}

	@Test
	public void tapActivatesARouteAfterStoppingWhatRunsAndOpensLiveTraffic() throws Exception {
		RoutesActivity routes = routes(false);
		String first = record(routes);
		start(routes);
		Activity saved = tab(routes, "Saved");
		tap(saved, row(saved, first));
		// Tapping a route while another one records asks to stop recording first.
		assertEquals("Would you like to stop recording route?", message());
		yes();
		assertFalse(TARoutes.isRouteRecording());
		assertEquals(first, TARoutes.getRunningProfileName());
		Intent live = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SeeLiveTrafficFragmentActivity.class.getName(), live.getComponent().getClassName());
		// The live traffic screen is started with the package name plus
		// "ACTIVATING_EXISTING_ROUTE", with no dot in between.
		assertEquals(routes.getPackageName() + "ACTIVATING_EXISTING_ROUTE", live.getAction());
		// Tapping the running route again offers to stop it, and confirming clears the running id
		// to an empty string.
		tap(saved, row(saved, first));
		assertEquals("Would you like to stop running route?", message());
		yes();
		assertEquals("", TARoutes.getRunningProfileID());

		routes = open();
		String recording = start(routes);
		saved = tab(routes, "Saved");
		int profiles = TestApp.server().received("get_profiles").size();
		// Tapping the route still being recorded stops recording and makes the screen fetch
		// profiles again.
		tap(saved, row(saved, recording));
		assertFalse(TARoutes.isRouteRecording());
		TestApp.waitFor(() -> TestApp.server().received("get_profiles").size() > profiles);
		// Gives late replies time to arrive and post any dialog before the check that no "Error"
		// dialog appeared.
		Thread.sleep(200);
		TestApp.idle();
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertNotEquals("Error", String.valueOf(shadowOf(shown).getTitle()));
	}

	@Test
	public void longPressRenamesAndDeletesRoutesButNotOneThatRecordsOrRuns() throws Exception {
		RoutesActivity routes = routes(false);
		String running = start(routes);
		Activity saved = tab(routes, "Saved");
		menu(saved, row(saved, running), "Rename route");
		assertEquals("Cannot rename a recording route! Please stop recording first and try again.", message());
		// Two taps: the first stops recording and the second activates the route, so the next
		// delete is refused as active.
		tap(saved, row(saved, running));
		tap(saved, row(saved, running));
		menu(saved, row(saved, running), "Delete route");
		assertEquals("Cannot delete an active route! Please deactivate the route first and try again.", message());
		// Tapping the running route and confirming stops it, so the rename below is allowed.
		tap(saved, row(saved, running));
		yes();
		menu(saved, row(saved, running), "Rename route");
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Commute");
		yes();
		assertTrue(last(TestApp.server().received("edit_profile")).contains("Commute"));
		assertNotNull(TARoutes.getStoredRouteFromList("Commute"));
		menu(saved, row(saved, "Commute"), "Rename route"); // "Route" alone is no default name
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Route");
		yes();
		// A rejected name leaves the prompt asking again for a new name.
		assertEquals("Enter new route name:", message());
		menu(saved, row(saved, "Route"), "Delete route");
		yes();
		TestApp.waitFor(() -> row(saved, "Route") == -1);
		assertNull(TARoutes.getStoredRouteFromList("Route"));
	}

	@Test
	public void recentAndCommunityTabsListActivatedAndOtherPhonesRoutes() throws Exception {
		RoutesActivity routes = routes(false);
		String mine = record(routes);
		// Posts a profile under a different phone_id, standing for another phone's route.
		InternetUtilities.postRequest(TestApp.server().getBaseUrl() + "/add_profile",
				"add_route_profile_request={\"add_route_profile_request\":{\"phone_id\":\"other\",\"name\":\"Lakeshore\",\"route_id\":\"other|1\",\"hidden\":false}}");
		// Forces the route list to reload so the new profile shows in the tabs.
		TARoutes._needUpdateRouteList = true;
		// The just-recorded route heads the Recent tab.
		assertEquals(mine, names(tab(routes, "Recent"))[0]);
		Activity community = tab(routes, "Community");
		tap(community, row(community, "Lakeshore"));
		assertEquals("Lakeshore", TARoutes.getRunningProfileName());
		assertTrue(TARoutes.is_isFavoriteRouteRunning());

		// opened to activate an alternate route, the choice closes it with the code for the caller
		TARoutes.stopProfileAction();
		routes = (RoutesActivity) TestApp.show(new Intent().setClassName(RuntimeEnvironment.getApplication(), RoutesActivity.class.getName()).putExtra("isActivatingAlternateRoute", true));
		community = tab(routes, "Community");
		tap(community, row(community, "Lakeshore"));
		assertEquals("Lakeshore", TARoutes.getRunningProfileName());
		// Opened for an alternate route, the screen sets this result code and the tab finishes.
		assertEquals(RoutesActivity.ROUTES_ACTIVATE_AND_GET_ALT, shadowOf(routes).getResultCode());
		assertTrue(community.isFinishing());
	}

	@Test
	public void hotspotsOpenTheRouteFinderSearchingTheAddress() throws Exception {
		RoutesActivity routes = routes(true);
		assertEquals(View.GONE, routes.findViewById(R.id.btn_record_in_routes).getVisibility());
		routes.findViewById(R.id.btn_poi).performClick();
		POIActivity poi = (POIActivity) TestApp.next();
		ListView hotspots = (ListView) poi.findViewById(R.id.lv_hotspots);
		// The adapter's row 1 holds the hotspot address the test taps next.
		assertEquals("Brampton, ON", ((TextView) hotspots.getAdapter().getView(1, null, hotspots).findViewById(R.id.tvChild)).getText().toString());
		hotspots.performItemClick(null, 1, 1);
		TestApp.next();
		TestApp.waitFor(() -> TestApp.server().received("findRoutes").size() > 0);
		assertTrue(last(TestApp.server().received("findRoutes")).contains("Brampton, ON"));
	}

	@Test
	public void findRouteResultClosesTheRoutesScreenAndBackLeavesIt() {
		RoutesActivity routes = routes(true);
		routes.findViewById(R.id.btn_find_route).performClick();
		Intent finder = shadowOf(routes).getNextStartedActivity();
		assertEquals(RouteFinderActivity.class.getName(), finder.getComponent().getClassName());
		// A finder result of ROUTES_ACTIVATE is passed on as the screen's own result, and the
		// screen closes.
		shadowOf(routes).receiveResult(finder, RoutesActivity.ROUTES_ACTIVATE, null);
		assertTrue(routes.isFinishing());
		assertEquals(RoutesActivity.ROUTES_ACTIVATE, shadowOf(routes).getResultCode());
		routes = open();
		routes.findViewById(R.id.btn_back_layout).performClick();
		assertTrue(routes.isFinishing());

		// opened without the app's state, it starts the app again from its welcome screen
		TAContext.setAppContext(null);
		// Opened while the app context is null, then restored at once so later steps and tests
		// have the context again.
		routes = open();
		TAContext.setAppContext(RuntimeEnvironment.getApplication());
		assertEquals(WelcomeActivity.class.getName(), shadowOf(routes).getNextStartedActivity().getComponent().getClassName());
	}
}
