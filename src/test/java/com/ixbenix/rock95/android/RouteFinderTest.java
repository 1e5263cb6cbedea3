/*
 * Robolectric tests of the route finder screen. They drive it through its fields and buttons, then
 * check the requests the test server received, the toasts, the dialogs and the overlays on its
 * map. A shadow geocoder places only the Work address, so any other typed address cannot be
 * placed. Most tests start from open(), which goes to the home screen, sets a GPS fix, saves Work
 * and shows the finder. Searches are asynchronous, so tests wait for the "Traffic loaded." toast
 * before they inspect the results.
 */
package com.ixbenix.rock95.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.ixbenix.rock95.android.json.DestinationProfile;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RouteFinderTest.Geocoding.class)
public class RouteFinderTest {

	static final String WORK = "100 King St W, Toronto";
	/**
	 * Degrees of the saved Work destination, which are also the coordinates the shadow geocoder
	 * returns for WORK.
	 */
	static final double WORK_LAT = 43.67, WORK_LON = -79.39;

	/** The device's geocoder, which knows Work's address. */
	@Implements(Geocoder.class)
	public static class Geocoding {
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			Address work = new Address(Locale.CANADA);
			work.setLatitude(WORK_LAT);
			work.setLongitude(WORK_LON);
			// Only the exact WORK string resolves. Any other name, such as "12 Elm St", gets an
			// empty list, which is the unplaceable-address case some tests rely on.
			return name.equals(WORK) ? Arrays.asList(work) : new ArrayList<Address>();
		}
	}

	@After
	public void closeMaps() {
		// Runs after each test so map screens opened through MapActivityTest do not carry over
		// into the next test.
		MapActivityTest.close();
	}

	/** A destination the driver saved earlier. */
	static void save(String name, String address, double lat, double lon) throws TAException {
		DestinationProfile d = new DestinationProfile();
		d.setName(name);
		d.setAddress(address);
		d.setLat(lat);
		// Longitude goes through setLog, the setter name DestinationProfile uses.
		d.setLog(lon);
		ServerDelegate.addDestination(d);
	}

	/** Home, with Work saved earlier, then the route finder as the routes screen opens it. */
	static RouteFinderActivity open() throws TAException {
		TestApp.home();
		TestApp.fix(TestApp.LAT, TestApp.LON);
		save("Work", WORK, WORK_LAT, WORK_LON);
		// Shown by explicit class name with no extras, which is the plain launch. The hotspot test
		// adds extras instead.
		return (RouteFinderActivity) TestApp.show(new Intent().setClassName(RuntimeEnvironment.getApplication(), RouteFinderActivity.class.getName()));
	}

	static TextView field(Activity finder, int id) {
		return (TextView) finder.findViewById(id);
	}

	static void find(RouteFinderActivity finder, String end) {
		field(finder, R.id.txt_end).setText(end);
		// Clicking the button runs the same path a user's search takes, with whatever the start
		// field and settings hold.
		finder.findViewById(R.id.btn_find).performClick();
	}

	public static void waitForToast(final String text) {
		// Polls until the latest toast matches exactly, so an earlier toast with other text does
		// not end the wait.
		TestApp.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static String lastSent(String endpoint) {
		List<String> sent = TestApp.server().received(endpoint);
		// Returns an empty string when nothing was sent, so the callers' contains checks fail as
		// assertions instead of throwing on an empty list.
		return sent.isEmpty() ? "" : sent.get(sent.size() - 1);
	}

	static MapView map(Activity finder) {
		return (MapView) finder.findViewById(R.id.mapView);
	}

	/** Title and text of each balloon open on the map. */
	static List<String> balloons(MapView map) {
		List<String> open = new ArrayList<String>();
		for (int i = 0; i < map.getChildCount(); i++)
			if (map.getChildAt(i).getVisibility() == View.VISIBLE) {
				// Assumes each visible map child is a ViewGroup whose first child holds the title
				// TextView at index 0 and the text TextView at index 1. The entries are joined as
				// "title|text".
				ViewGroup texts = (ViewGroup) ((ViewGroup) map.getChildAt(i)).getChildAt(0);
				open.add(((TextView) texts.getChildAt(0)).getText() + "|" + ((TextView) texts.getChildAt(1)).getText());
			}
		return open;
	}

	static View openBalloon(MapView map) {
		for (int i = 0; i < map.getChildCount(); i++)
			if (map.getChildAt(i).getVisibility() == View.VISIBLE)
				return map.getChildAt(i);
		// Fails the test when no map child is visible.
		throw new AssertionError("no balloon");
	}

	static String suggestions(AutoCompleteTextView field) {
		List<Object> shown = new ArrayList<Object>();
		// Reads the adapter's current items, so the result reflects the latest filtering. Callers
		// poll it with waitFor until it settles.
		for (int i = 0; i < field.getAdapter().getCount(); i++)
			shown.add(field.getAdapter().getItem(i));
		return shown.toString();
	}

	static long pins(MapView map) {
		// Compares exact classes, so overlays of any subclass of MarkerOverlay are not counted as
		// pins.
		return map.getOverlays().stream().filter(o -> o.getClass() == MarkerOverlay.class).count();
	}

	/** A finger held on the map's pixel until it is a long press. */
	static void longPress(MapView map, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// Down and up share the same down time t, so they form one gesture at a single pixel.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the main looper's clock by a second lets the long-press timeout fire between
		// down and up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		TestApp.idle();
	}

	/** Finds the routes to Work and starts the open balloon's route: the map on it. */
	static MapActivity startRoute() throws TAException {
		RouteFinderActivity finder = open();
		find(finder, WORK);
		waitForToast("Traffic loaded.");
		// Clicking the only visible balloon brings up the route dialog, and its neutral button
		// starts the route.
		openBalloon(map(finder)).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Returns the map screen started by that button.
		return MapActivityTest.nextMap();
	}

	@Test
	public void findDrawsRouteBalloonsWithTimeAndDistanceAndLoadsTrafficLater() throws Exception {
		RouteFinderActivity finder = open();
		MapActivityTest.report();
		find(finder, WORK);
		waitForToast("Traffic loaded.");
		// Only one balloon is open after the traffic reload, and it shows the expected time and
		// distance text.
		assertEquals("[Route 2|Travel time: 7 min\nDistance: 2.0 km]", balloons(map(finder)).toString());
		// the markers drawn before the traffic came are replaced, not kept under the new ones
		assertEquals(2, map(finder).getOverlays().stream().filter(o -> o instanceof MarkerWithRouteOverlay).count());
		List<String> asked = TestApp.server().received("findRoutes");
		// The last two findRoutes requests are the search without supp_cands and then the
		// follow-up with it, in that order.
		assertTrue(asked.get(asked.size() - 2).contains("\"supp_cands\":false"));
		assertTrue(asked.get(asked.size() - 1).contains("\"supp_cands\":true"));
		int before = TestApp.server().received("accident.mp3").size();
		// GeoPoint takes microdegrees, so the degrees are multiplied by 1E6 and truncated to int
		// before projecting to pixels.
		Point accident = map(finder).getProjection().toPixels(new GeoPoint((int) (TestApp.LAT * 1E6), (int) (TestApp.LON * 1E6)), null);
		// Moves the touch 5 pixels up from the fix's pixel. The test expects this touch to load an
		// alert.
		accident.offset(0, -5);
		MapActivityTest.touch(map(finder), accident, accident);
		assertEquals("Loading alert... ", ShadowToast.getTextOfLatestToast());
		// Passes only once a new accident.mp3 request arrives beyond the count taken before the
		// touch.
		TestApp.waitFor(() -> TestApp.server().received("accident.mp3").size() > before);
	}

	@Test
	public void startRouteSavesTheProfileAndRunsTheRouteOnTheMap() throws Exception {
		MapActivity map = startRoute();
		// The profile saved for a found route is named "To " plus the destination address.
		assertTrue(lastSent("add_profile").contains("\"name\":\"To 100 King St W\""));
		assertEquals("To 100 King St W", TARoutes.getRunningProfileName());
		assertEquals(new GeoPoint((int) (WORK_LAT * 1E6), (int) (WORK_LON * 1E6)), TARoutes.getCurrentRoute().getEndPoint());
		assertEquals(map.getPackageName() + ".ACTIVATE_ROUTE", map.getIntent().getAction());
		assertEquals("To 100 King St W", ((TextView) map.findViewById(R.id.TextViewRouteDescription)).getText().toString());
		// Expected map centre in microdegrees once the route is shown.
		assertEquals(new GeoPoint(43661600, -79386600), ((MapView) map.findViewById(R.id.mapView)).getMapCenter());
	}

	@Test
	public void didYouMeanListsKnownAddressesAndSearchesThePickedOne() throws Exception {
		RouteFinderActivity finder = open();
		find(finder, "King Street");
		TestApp.waitFor(() -> "Did you mean?".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		ShadowAlertDialog choices = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Strips the array brackets, so this passes only when the dialog offers exactly one item,
		// WORK.
		assertEquals(WORK, Arrays.toString(choices.getItems()).replaceAll("[\\[\\]]", ""));
		choices.clickOnItem(0);
		// Picking the item writes it into the destination field, then searches without another
		// click on find.
		assertEquals(WORK, field(finder, R.id.txt_end).getText().toString());
		waitForToast("Traffic loaded.");
		assertTrue(lastSent("findRoutes").contains("\"d_add\":\"" + WORK + "\""));
		assertEquals(1, balloons(map(finder)).size());
	}

	@Test
	public void suggestionsComeFromThePlacesServiceAndTheCacheAndAPickPinsIt() throws Exception {
		RouteFinderActivity finder = open();
		find(finder, "12 Elm St");
		// "12 Elm St" cannot be placed by the shadow geocoder, so the search ends in this dialog.
		TestApp.waitFor(() -> "Could not find 12 Elm St.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		AutoCompleteTextView start = (AutoCompleteTextView) finder.findViewById(R.id.txt_start);
		start.setText("12 E");
		// Expects the earlier searched address first, then the typed text itself as the last
		// suggestion.
		TestApp.waitFor(() -> suggestions(start).equals("[12 Elm St, 12 E]"));
		ListView list = new ListView(finder);
		// A throwaway ListView carries the field's adapter, so the click listener can read the
		// item at position 0.
		list.setAdapter(start.getAdapter());
		start.getOnItemClickListener().onItemClick(list, null, 0, 0); // the geocoder can't place it
		// Picking an address the geocoder cannot place adds no pin.
		assertEquals(0, pins(map(finder)));
		start.setText("100 K");
		TestApp.waitFor(() -> suggestions(start).equals("[" + WORK + ", 100 K]"));
		start.getOnItemClickListener().onItemClick(list, null, 0, 0);
		assertEquals("Start address added.", ShadowToast.getTextOfLatestToast());
		// A placeable start address adds exactly one pin, and the clear button below removes both
		// the text and the pin.
		assertEquals(1, pins(map(finder)));
		finder.findViewById(R.id.btn_start_clear).performClick();
		assertEquals("", start.getText().toString());
		assertEquals(0, pins(map(finder)));
	}

	@Test
	public void contactAndSwapFillTheFieldsTheSearchUses() throws Exception {
		RouteFinderActivity finder = open();
		finder.findViewById(R.id.btn_contact_picker_end).performClick();
		IntentForResult pick = shadowOf(finder).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK + " " + ContactsContract.Contacts.CONTENT_URI, pick.intent.getAction() + " " + pick.intent.getData());
		RoboCursor postal = new RoboCursor();
		postal.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
		postal.setResults(new Object[][] { { WORK } });
		shadowOf(finder.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, postal);
		// Simulates the contacts app returning contact id 7 for the pick request started above.
		shadowOf(finder).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		assertEquals(WORK, field(finder, R.id.txt_end).getText().toString());
		// The id from the returned URI's last segment is passed as the first selection argument of
		// the postal-address query.
		assertEquals("7", postal.selectionArgs[0]);
		finder.findViewById(R.id.btn_swap).performClick();
		// Swap moves the contact address to the start and leaves the end empty.
		assertEquals(WORK + "|", field(finder, R.id.txt_start).getText() + "|" + field(finder, R.id.txt_end).getText());
		assertEquals("End: Current Location", field(finder, R.id.txt_end).getHint().toString());
		finder.findViewById(R.id.btn_find).performClick();
		waitForToast("Traffic loaded.");
		// With the end empty, the destination is sent as d_lat and d_log strings rather than an
		// address.
		assertTrue(lastSent("findRoutes").contains("\"o_add\":\"" + WORK + "\",\"d_lat\":\"43.6532\",\"d_log\":\"-79.3832\""));
	}

	@Test
	public void oneWaypointByLongPressGoesWithTheSearch() throws Exception {
		RouteFinderActivity finder = open();
		// Turns on waypoint mode, which the toast confirms.
		finder.findViewById(R.id.btn_add_waypoint).performClick();
		assertEquals("Tap and hold to insert waypoint.", ShadowToast.getTextOfLatestToast());
		longPress(map(finder), 100, 100);
		// The pixel is converted before the second press so the expected GeoPoint matches what the
		// press adds.
		GeoPoint waypoint = map(finder).getProjection().fromPixels(200, 150);
		longPress(map(finder), 200, 150);
		assertEquals("Waypoint added.", ShadowToast.getTextOfLatestToast());
		// After both presses only one pin is on the map.
		assertEquals(1, pins(map(finder)));
		find(finder, WORK);
		waitForToast("Traffic loaded.");
		// Waypoint microdegrees are divided by 1E6 to match the degree values in the request's
		// way_points array, which must hold exactly one entry.
		assertTrue(lastSent("findRoutes").contains("\"way_points\":[{\"lat\":" + waypoint.getLatitudeE6() / 1E6 + ",\"log\":" + waypoint.getLongitudeE6() / 1E6 + "}]"));
		// Waypoint mode is turned off once the search has run.
		assertFalse(((android.widget.ToggleButton) finder.findViewById(R.id.btn_add_waypoint)).isChecked());
	}

	@Test
	public void routeSettingsGoWithTheSearch() throws Exception {
		RouteFinderActivity finder = open();
		finder.findViewById(R.id.btn_route_settings).performClick();
		// The settings screen opened by the button, taken as the next started activity.
		PreferenceActivity settings = (PreferenceActivity) TestApp.next();
		((CheckBoxPreference) settings.findPreference("avoid_toll_routes")).setChecked(true);
		settings.finish();
		find(finder, WORK);
		waitForToast("Traffic loaded.");
		// Only the toll setting changed, so highways stay allowed in the request.
		assertTrue(lastSent("findRoutes").contains("\"no_tolls\":true,\"no_hwys\":false"));
	}

	@Test
	public void aHotspotsAddressOpensTheFinderSearchingIt() throws Exception {
		TestApp.home();
		TestApp.fix(TestApp.LAT, TestApp.LON);
		save("Work", WORK, WORK_LAT, WORK_LON);
		// The hotspot extras make the finder fill its fields and search on its own, with no click
		// on find.
		Activity finder = TestApp.show(new Intent(RuntimeEnvironment.getApplication(), RouteFinderActivity.class).putExtra("hotspotName", "Work").putExtra("hotspotAddress", WORK));
		assertEquals(WORK, field(finder, R.id.txt_destinationName).getText().toString());
		waitForToast("Traffic loaded.");
		assertTrue(lastSent("findRoutes").contains("\"d_add\":\"" + WORK + "\""));
		assertEquals(1, balloons(map(finder)).size());
	}

	@Test
	public void findAsksForADestinationFirst() throws Exception {
		RouteFinderActivity finder = open();
		int asked = TestApp.server().received("findRoutes").size();
		find(finder, "");
		TestApp.idle();
		assertEquals("Please enter a destination address.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The request count is unchanged, so an empty destination is refused before anything is
		// sent.
		assertEquals(asked, TestApp.server().received("findRoutes").size());
	}

	@Test
	public void findWithNoReplyFromTheServerSaysSo() throws Exception {
		RouteFinderActivity finder = open();
		// Points the server URL at a local port where the request gets no reply.
		TAConfigurations.getConfigurations().setString("Url", "http://127.0.0.1:9/");
		find(finder, WORK);
		// Checks for null first because the dialog may not exist yet while waitFor polls.
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Oops. We had an issue getting a response from our server. Please try again later."
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}
}
