/*
 * Drives the home screen and the screens it opens under Robolectric against the server that
 * TestApp.server() gives, checking both the views and the JSON requests the server receives. A
 * shadow Geocoder resolves two fixed Toronto addresses, so searches and the setup wizard geocode
 * without a network. Helpers find rows in the favourites list by scrolling each child into view,
 * open long-press menus, wait for requests holding given substrings, and record which request
 * paths are opened on the main thread through a replaced ProxySelector. homeWithFavourites seeds
 * the server through the app's own endpoints before a second start, so all three favourite groups
 * have rows.
 */
package com.ixbenix.rock95.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixbenix.rock95.android.fragments.CurrentDestinationsList;
import com.ixbenix.rock95.android.fragments.DestinationRouteSelectionFragmentActivity;
import com.ixbenix.rock95.android.fragments.DestinationSingleFragmentActivity;
import com.ixbenix.rock95.android.fragments.SeeLiveTrafficFragmentActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeTest.Geocoding.class)
public class HomeTest {

	/**
	 * Both addresses are keys of the geocoder's table and are the texts the tests type, seed and
	 * expect to find in requests.
	 */
	static final String QUEEN = "100 Queen St W, Toronto", UNION = "65 Front St W, Toronto";

	/** The device's geocoder, knowing a few addresses. */
	@Implements(Geocoder.class)
	public static class Geocoding {
		/**
		 * Insertion order keeps QUEEN first; getFromLocation starts from QUEEN and replaces it
		 * only on a strictly smaller distance, so a tie resolves to QUEEN.
		 */
		static final Map<String, double[]> PLACES = new LinkedHashMap<String, double[]>();
		static {
			PLACES.put(QUEEN, new double[] { 43.6535, -79.3841 });
			PLACES.put(UNION, new double[] { 43.6453, -79.3806 });
		}

		/**
		 * Only an exact key match gives a result; any other name gives an empty list, not null,
		 * and max is ignored.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			List<Address> found = new ArrayList<Address>();
			if (PLACES.containsKey(name))
				found.add(address(name));
			return found;
		}

		/**
		 * Chooses the nearest known place by plain Euclidean distance in degrees. For the wizard's
		 * fix 43.6532,-79.3832 the distance to QUEEN is about 0.00095 and to UNION about 0.0083,
		 * so that fix resolves to QUEEN's address.
		 */
		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			String nearest = QUEEN;
			for (String name : PLACES.keySet())
				if (Math.hypot(PLACES.get(name)[0] - lat, PLACES.get(name)[1] - lon) < Math.hypot(PLACES.get(nearest)[0] - lat, PLACES.get(nearest)[1] - lon))
					nearest = name;
			List<Address> found = new ArrayList<Address>();
			found.add(address(nearest));
			return found;
		}

		/**
		 * Called only with keys of PLACES; the address line and both coordinates come from the
		 * table.
		 */
		private static Address address(String name) {
			Address a = new Address(java.util.Locale.CANADA);
			a.setAddressLine(0, name);
			a.setLatitude(PLACES.get(name)[0]);
			a.setLongitude(PLACES.get(name)[1]);
			return a;
		}
	}

	/**
	 * Wraps the body as {"r": json} and allows a single attempt, the last argument being the
	 * attempt count HelpersTest exercises.
	 */
	private static String post(String endpoint, String json) throws TAException {
		return InternetUtilities.postRequest(TestApp.server().getBaseUrl() + "/" + endpoint, "{\"r\":" + json + "}", 1);
	}

	/** Another start of the home screen, once the server holds a destination and a route of this phone and a community one. */
	private static MainActivity homeWithFavourites() throws Exception {
		// The first start happens before the device ID is read and the server seeded; start() at
		// the end opens a second home screen, which loads the seeded favourites.
		TestApp.home();
		String me = TAContext.getHashedDeviceID();
		// One destination belongs to this phone's hashed ID and shows in group 0; the other
		// belongs to another phone ID and shows in group 2.
		post("add_destination", "{\"phone_id\":\"" + me + "\",\"name\":\"Office\",\"address\":\"" + QUEEN + "\",\"lat\":43.6535,\"log\":-79.3841}");
		post("add_destination", "{\"phone_id\":\"other\",\"name\":\"Union Station\",\"address\":\"" + UNION + "\",\"lat\":43.6453,\"log\":-79.3806}");
		// The profile "Drive to work" (group 1) is linked to the first route findRoutes returns
		// for a trip ending at QUEEN.
		JsonObject found = JsonParser.parseString(post("findRoutes", "{\"supp_cands\":false,\"o_lat\":43.6532,\"o_log\":-79.3832,\"d_lat\":43.6535,\"d_log\":-79.3841}")).getAsJsonObject();
		String route = found.getAsJsonArray("routes").get(0).getAsJsonObject().get("id").getAsString();
		post("add_profile", "{\"phone_id\":\"" + me + "\",\"route_id\":\"" + route + "\",\"name\":\"Drive to work\",\"hidden\":false}");
		// Recent entries are separated by colons and their fields by pipes; this seeds one SEARCH
		// entry, which the row-click test expects to stay first.
		TAConfigurations.getConfigurations().setString("RecentlySearched", "SEARCH|" + QUEEN + "|1000000000001");
		return start();
	}

	private static MainActivity start() {
		return ready((MainActivity) TestApp.show(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)));
	}

	private static MainActivity ready(final MainActivity home) {
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The home screen counts as ready once some fragment sits in content_frame.
				return home.getSupportFragmentManager().findFragmentById(R.id.content_frame) != null;
			}
		});
		return home;
	}

	private static void agreeToSafety() {
		// After TestApp.home() the latest dialog is the safety dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_i_agree).performClick();
	}

	/** The tappable part of the group's row showing the name, scrolled into view. */
	private static View row(MainActivity home, int group, String name) {
		// Only visible children have views, so each child is selected with scrolling, the main
		// looper runs 100 ms for layout, and the child's view index is its flat position minus the
		// first visible position. Because it throws when no child of the group shows the name, a
		// bare call also works as an assertion.
		ExpandableListView list = (ExpandableListView) home.findViewById(R.id.elv_favourites);
		for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(group); c++) {
			list.setSelectedChild(group, c, true);
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			View row = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, c)) - list.getFirstVisiblePosition());
			if (((TextView) row.findViewById(R.id.tvChild)).getText().toString().equals(name))
				return row.findViewById(R.id.LinearLayout01);
		}
		throw new AssertionError("no row " + name + " in group " + group);
	}

	private static void menu(MainActivity home, int group, String name, String item) {
		// The dialog's items are matched by their toString text, and idling after the click lets
		// the chosen action run before the caller checks.
		row(home, group, name).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (menu.getListView().getItemAtPosition(i).toString().equals(item)) {
				shadowOf(menu).clickOnItem(i);
				TestApp.idle();
				return;
			}
		throw new AssertionError("no menu item " + item);
	}

	/** Picks a suggestion as the dropdown's list does. */
	private static void pick(AutoCompleteTextView box, int position) {
		// The dropdown popup is never shown in the test, so the listener gets a fresh ListView
		// over the same adapter as its parent, with the position also passed as the id.
		ListView list = new ListView(box.getContext());
		list.setAdapter(box.getAdapter());
		box.getOnItemClickListener().onItemClick(list, null, position, position);
	}

	private static Intent started() {
		// Idling first lets a start posted to the main looper happen; the result is null when
		// nothing was started.
		TestApp.idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits for a request to the endpoint holding all the parts. */
	private static void sent(final String endpoint, final String... parts) {
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A single request must hold every part; parts spread across different requests
				// don't count. Matching is by substring, so a part such as "\"no_tolls\":true"
				// checks the exact JSON text.
				for (String request : TestApp.server().received(endpoint)) {
					boolean all = true;
					for (String part : parts)
						all &= request.contains(part);
					if (all)
						return true;
				}
				return false;
			}
		});
	}

	/** Paths of the requests the app opens from now on on the main thread, which a device refuses. */
	private static List<String> mainThreadRequests() {
		// Robolectric runs the test on the main looper's thread, so only URI selections made on
		// the calling thread are recorded. The earlier default selector still answers every select
		// and failure, so connections behave as before. The list keeps filling after it is
		// returned, so callers check it after their actions.
		final Thread main = Thread.currentThread();
		final ProxySelector proxies = ProxySelector.getDefault();
		final List<String> paths = new ArrayList<String>();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				if (Thread.currentThread() == main)
					paths.add(uri.getPath());
				return proxies.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				proxies.connectFailed(uri, address, e);
			}
		});
		return paths;
	}

	/** Waits for both geofences of the first favourite destination, under the name. */
	private static String fenced(final String name) {
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// A geofence key is the name, a pipe, the destination id and one of two suffixes;
				// both keys must exist for the first favourite. The id is read again on each check
				// because the list can change while waiting.
				String id = CurrentDestinationsList.getUserFavouriteDestinations().get(0).getDestination_id();
				return fences().contains(name + "|" + id + "eN") && fences().contains(name + "|" + id + "eX");
			}
		});
		return CurrentDestinationsList.getUserFavouriteDestinations().get(0).getDestination_id();
	}

	private static void saveAs(Activity single, String name) {
		// The star opens a naming dialog, whose save button sends the favourite.
		single.findViewById(R.id.iv_favourite_destination).performClick();
		Dialog save = ShadowDialog.getLatestDialog();
		((TextView) save.findViewById(R.id.txt_favourite_name)).setText(name);
		save.findViewById(R.id.btn_save_as_favourite).performClick();
	}

	@SuppressWarnings("unchecked")
	private static java.util.Set<String> fences() throws Exception {
		// The null receiver in get reads fences as a static field; only its keys are returned.
		Field field = LocationClient.class.getDeclaredField("fences");
		field.setAccessible(true);
		return ((Map<String, ?>) field.get(null)).keySet();
	}

	@Test
	public void searchPicksPlaceStartsLookupAndOpensDestination() {
		MainActivity home = TestApp.home();
		agreeToSafety();
		// The toll preference set before picking must reach the findRoutes request as no_tolls
		// true, with no_hwys still false.
		PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("avoid_toll_routes", true).commit();
		final AutoCompleteTextView box = (AutoCompleteTextView) home.findViewById(R.id.txt_search_destination);
		box.setText(QUEEN);
		// Suggestions arrive asynchronously, so the adapter must fill before item 0 is read.
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return box.getAdapter().getCount() > 0;
			}
		});
		assertEquals(QUEEN, box.getAdapter().getItem(0));
		pick(box, 0);
		DestinationSingleFragmentActivity single = (DestinationSingleFragmentActivity) TestApp.next();
		assertEquals(QUEEN, ((TextView) single.findViewById(R.id.txt_destination_name)).getText().toString());
		CameraPosition camera = ((SupportMapFragment) single.getSupportFragmentManager().findFragmentById(R.id.mapView)).getMap().getCameraPosition();
		assertEquals(43.6535, camera.target.latitude, 1e-6);
		// The destination screen centres its map on the geocoded latitude at zoom 14.
		assertEquals(14, camera.zoom, 0);
		sent("findRoutes", "\"d_add\":\"" + QUEEN + "\"", "\"no_tolls\":true", "\"no_hwys\":false");
		// The autocomplete request carries a bounds box whose two corners are joined by %7C, the
		// URL-encoded pipe.
		assertTrue(TestApp.server().received("autocomplete").get(0).contains("bounds=43.40,-80.20%7C44.20,-78.80"));
	}

	@Test
	public void destinationScreenRoutesSettingsAndStar() throws Exception {
		MainActivity home = TestApp.home();
		agreeToSafety();
		Intent intent = new Intent(home, DestinationSingleFragmentActivity.class).putExtra("destinationAddress", UNION)
				.putExtra("destinationLat", 43.6453).putExtra("destinationLog", -79.3806);
		DestinationSingleFragmentActivity single = (DestinationSingleFragmentActivity) TestApp.show(intent);
		// Get traffic routes opens the route selection screen for this address.
		single.findViewById(R.id.btn_get_traffic_routes).performClick();
		Intent routes = started();
		assertEquals(DestinationRouteSelectionFragmentActivity.class.getName(), routes.getComponent().getClassName());
		assertEquals(UNION, routes.getStringExtra("destinationAddress"));

		single.findViewById(R.id.iv_route_settings).performClick();
		Intent settings = started();
		assertEquals(RouteSettingsActivity.class.getName(), settings.getComponent().getClassName());
		// The preference changes while settings are open; delivering RESULT_OK makes the screen
		// send a new findRoutes with no_hwys true.
		PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("avoid_highways", true).commit();
		shadowOf(single).receiveResult(settings, Activity.RESULT_OK, null);
		sent("findRoutes", "\"d_add\":\"" + UNION + "\"", "\"no_tolls\":false", "\"no_hwys\":true");

		final View star = single.findViewById(R.id.iv_favourite_destination);
		String url = TAConfigurations.getConfigurations().getString("Url");
		// Appending to the configured Url makes add_destination fail; the star becomes clickable
		// again once the failed save ends, and no favourite is stored.
		TAConfigurations.getConfigurations().setString("Url", url + "down-");
		saveAs(single, "Station");
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return star.isClickable();
			}
		});
		assertTrue(CurrentDestinationsList.getUserFavouriteDestinations().isEmpty());
		TAConfigurations.getConfigurations().setString("Url", url);
		// The second save runs with the real Url and a recording ProxySelector: it stores exactly
		// one favourite, registers both geofences, leaves the star unclickable and never opens
		// add_destination on the main thread.
		List<String> onMain = mainThreadRequests();
		saveAs(single, "Station");
		TestApp.idle();
		sent("add_destination", "\"name\":\"Station\"", "\"address\":\"" + UNION + "\"");
		assertEquals(1, CurrentDestinationsList.getUserFavouriteDestinations().size());
		fenced("Station");
		assertFalse(star.isClickable());
		assertFalse(onMain.contains("/add_destination"));
	}

	@Test
	public void recentSearchesShowNewestFirstAndReopenTheirScreens() {
		MainActivity home = TestApp.home();
		agreeToSafety();
		// The entries' last fields are 1000000000001, 1000000000003 and 1000000000002, and the
		// list shows them by that field descending: Office (3), Drive home (2), then QUEEN (1).
		TAConfigurations.getConfigurations().setString("RecentlySearched", "SEARCH|" + QUEEN + "|1000000000001:DESTINATION|d9|Office|"
				+ UNION + "|43.6453|-79.3806|1000000000003:ROUTE|p7|Drive home|false|false|0|1000000000002");
		AutoCompleteTextView box = (AutoCompleteTextView) home.findViewById(R.id.txt_search_destination);
		// A touch on the empty box shows the recent list without any typing.
		box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(3, box.getAdapter().getCount());
		assertEquals("Office", box.getAdapter().getItem(0));
		assertEquals("Drive home", box.getAdapter().getItem(1));
		assertEquals(QUEEN, box.getAdapter().getItem(2));
		pick(box, 0);
		Intent routes = started();
		assertEquals(DestinationRouteSelectionFragmentActivity.class.getName(), routes.getComponent().getClassName());
		assertEquals("Office", routes.getStringExtra("routeName"));
		// Picking the destination entry searches routes to its address, and its old last field is
		// gone from the stored string afterwards.
		sent("findRoutes", "\"d_add\":\"" + UNION + "\"");
		assertFalse(TAConfigurations.getConfigurations().getString("RecentlySearched").contains("1000000000003"));
	}

	@Test
	public void favouriteGroupsKeepTheirStateAndRowsOpenTheirScreens() throws Exception {
		MainActivity home = homeWithFavourites();
		// Used as an assertion that the own destination is listed in group 0.
		row(home, 0, "Office");
		row(home, 2, "Union Station").performClick();
		// Clicking a favourite adds a DESTINATION entry after the seeded SEARCH entry, not before
		// it.
		assertTrue(TAConfigurations.getConfigurations().getString("RecentlySearched").startsWith("SEARCH|" + QUEEN + "|1000000000001:DESTINATION|"));
		Intent routes = started();
		assertEquals(UNION, routes.getStringExtra("destinationAddress"));
		assertEquals("Union Station", routes.getStringExtra("routeName"));
		row(home, 1, "Drive to work").performClick();
		Intent live = started();
		assertEquals(SeeLiveTrafficFragmentActivity.class.getName(), live.getComponent().getClassName());
		// Running a saved route opens live traffic with an action prefixed by the package name and
		// makes that route the running profile.
		assertEquals(home.getPackageName() + "ACTIVATING_EXISTING_ROUTE", live.getAction());
		assertEquals("Drive to work", TARoutes.getRunningProfileName());

		((ExpandableListView) home.findViewById(R.id.elv_favourites)).collapseGroup(1);
		// Group 1 is collapsed just above; a fresh start shows groups 0 and 2 still open and group
		// 1 closed, so the expanded state outlives the screen.
		ExpandableListView again = (ExpandableListView) start().findViewById(R.id.elv_favourites);
		assertTrue(again.isGroupExpanded(0) && !again.isGroupExpanded(1) && again.isGroupExpanded(2));
	}

	@Test
	public void longPressMenuEditsAndDeletes() throws Exception {
		MainActivity home = homeWithFavourites();
		// Recording starts before any menu action, so the final loop covers all four endpoints.
		List<String> onMain = mainThreadRequests();
		menu(home, 0, "Office", "Edit destination name");
		Dialog edit = ShadowDialog.getLatestDialog();
		((TextView) edit.findViewById(R.id.txt_favourite_name)).setText("Work");
		edit.findViewById(R.id.btn_save_as_favourite).performClick();
		TestApp.idle();
		sent("edit_destination", "\"new_name\":\"Work\"");
		// Renaming re-registers the geofences under the new name; the id returned is the one the
		// delete request must carry.
		String id = fenced("Work");
		menu(home, 0, "Work", "Delete destination");
		sent("delete_destination", id);
		// With its only destination deleted, group 0 falls back to the placeholder row.
		row(home, 0, "Tap to add favourite destination...");

		menu(home, 1, "Drive to work", "Edit route name");
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) shadowOf(rename).getView()).setText("Commute");
		// The rename dialog's own view is the text field set just above; its positive button sends
		// edit_profile.
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		sent("edit_profile", "\"new_name\":\"Commute\"");
		menu(home, 1, "Commute", "Activate route");
		assertEquals("Commute", TARoutes.getRunningProfileName());
		// Toasts are reset so the count proves that renaming the running route shows none.
		ShadowToast.reset();
		menu(home, 1, "Commute", "Edit route name");
		assertEquals(0, ShadowToast.shownToastCount());
		menu(home, 1, "Commute", "Delete route");
		// delete_profile must carry the running profile's id.
		sent("delete_profile", TARoutes.getRunningProfileID());
		row(home, 1, "Tap to add personal route...");

		// Destinations in group 2 offer a route search that passes their name as routeName.
		menu(home, 2, "Union Station", "Search for route(s)");
		assertEquals("Union Station", started().getStringExtra("routeName"));
		for (String endpoint : new String[] { "/edit_destination", "/delete_destination", "/edit_profile", "/delete_profile" })
			assertFalse(endpoint, onMain.contains(endpoint));
	}

	@Test
	public void homeButtonsHintPlaceholdersAndSafetyDialog() {
		MainActivity home = TestApp.home();
		Dialog safety = ShadowDialog.getLatestDialog();
		// The safety dialog's links open the server's /terms and /privacy pages.
		safety.findViewById(R.id.btn_terms_of_use).performClick();
		assertEquals(TestApp.server().getBaseUrl() + "/terms", started().getDataString());
		safety.findViewById(R.id.btn_privacy).performClick();
		assertEquals(TestApp.server().getBaseUrl() + "/privacy", started().getDataString());
		// Ticking do-not-show-again before agreeing keeps the safety dialog out of the next start.
		safety.findViewById(R.id.cb_do_not_show_again).performClick();
		safety.findViewById(R.id.btn_i_agree).performClick();
		assertFalse(safety.isShowing());

		home.findViewById(R.id.btn_menu_layout).performClick();
		// Drawing the window runs the drawer's slide, so the loop advances the main looper 50 ms
		// and draws onto a 480 by 800 bitmap twenty times before checking that the drawer is open.
		android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			home.getWindow().getDecorView().draw(canvas);
		}
		assertTrue(MainActivity.mDrawerLayout.isDrawerOpen(MainActivity.mDrawerList));
		home.findViewById(R.id.btn_see_live_traffic).performClick();
		assertEquals(SeeLiveTrafficFragmentActivity.class.getName(), started().getComponent().getClassName());
		home.findViewById(R.id.btn_hintMessageDismiss).performClick();
		assertEquals(View.GONE, home.findViewById(R.id.layout_hintMessage).getVisibility());

		// Tapping each placeholder row turns its own guide on and the other guide off.
		row(home, 0, "Tap to add favourite destination...").performClick();
		assertTrue(TAToolTip.isSaveDestinationGuideOn() && !TAToolTip.isSaveRouteGuideOn());
		row(home, 1, "Tap to add personal route...").performClick();
		assertTrue(TAToolTip.isSaveRouteGuideOn() && !TAToolTip.isSaveDestinationGuideOn());

		home = start();
		// The latest dialog of the next start has no agree button, so the safety dialog was not
		// shown; the dismissed hint also stays gone.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_i_agree));
		assertEquals(View.GONE, home.findViewById(R.id.layout_hintMessage).getVisibility());
		// Setting ShowStartupWarningDialogAgain to "true" brings the dialog back, and disagreeing
		// finishes the home screen.
		TAConfigurations.getConfigurations().setString("ShowStartupWarningDialogAgain", "true");
		home = start();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_i_disagree).performClick();
		TestApp.idle();
		assertTrue(home.isFinishing());
	}

	@Test
	public void setupWizardSavesFavouritesThenBegins() throws Exception {
		TestApp.launch();
		TestApp.chooseCityIfAsked();
		TestApp.next().findViewById(R.id.btn_get_started).performClick();
		Activity wizard = TestApp.next();
		assertEquals("1 of 1", ((TextView) wizard.findViewById(R.id.txt_page_no)).getText().toString());
		// Through the shadow geocoder this fix resolves to QUEEN's address, yet the request
		// carries the fix's own latitude 43.6532, not QUEEN's 43.6535.
		TestApp.fix(43.6532, -79.3832);
		List<String> onMain = mainThreadRequests();
		((TextView) wizard.findViewById(R.id.txt_favourite_name)).setText("Home");
		wizard.findViewById(R.id.btn_save_as_favourite).performClick();
		TestApp.idle();
		sent("add_destination", "\"name\":\"Home\"", "\"address\":\"" + QUEEN + "\"", "\"lat\":43.6532");
		fenced("Home");
		assertFalse(onMain.contains("/add_destination"));
		// After the first save the wizard offers to add another destination.
		assertEquals(View.VISIBLE, wizard.findViewById(R.id.layout_add_another_destination).getVisibility());

		wizard.findViewById(R.id.btn_add_another_favourite).performClick();
		((TextView) wizard.findViewById(R.id.txt_favourite_name)).setText("Station");
		wizard.findViewById(R.id.btn_save_as_favourite).performClick();
		// Saving without an address only shows this toast; once UNION is typed, its name geocodes
		// to 43.6453, which the request carries.
		assertEquals("Please enter the destination address before saving.", ShadowToast.getTextOfLatestToast());
		((TextView) wizard.findViewById(R.id.txt_favourite_address)).setText(UNION);
		wizard.findViewById(R.id.btn_save_as_favourite).performClick();
		sent("add_destination", "\"name\":\"Station\"", "\"lat\":43.6453");
		assertEquals(2, ((ListView) wizard.findViewById(R.id.lv_favourites)).getAdapter().getCount());

		// Beginning finishes the wizard and opens a home screen listing both saved destinations.
		wizard.findViewById(R.id.btn_begin_using_ta).performClick();
		assertTrue(wizard.isFinishing());
		MainActivity home = ready((MainActivity) TestApp.next());
		row(home, 0, "Home");
		row(home, 0, "Station");
	}
}
