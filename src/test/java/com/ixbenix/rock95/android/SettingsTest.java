/*
 * Robolectric tests of the settings screen, opened from the drawer or the map menu. They click
 * preferences by title, press back, and then check the stored configuration, the result code and
 * the server requests. They also check side effects such as removed geofences and deleted podcast
 * files. Most checks come after back, where the tests expect changes to be applied. The static
 * helpers open the screen, click a preference, press back and read configuration values;
 * ScreensTest reuses click and back.
 */
package com.ixbenix.rock95.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.preference.Preference;
import android.view.KeyEvent;
import android.widget.ListView;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.location.Geofence;
import com.google.android.maps.MapView;
import com.ixbenix.rock95.android.geofence.GeofenceRequester;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The drawer item at position 3 opens settings. Each caller shows the home screen first, since
	 * the drawer list used here is a static field of MainActivity.
	 */
	static SettingsActivity openFromDrawer() {
		MainActivity.mDrawerList.performItemClick(null, 3, 3);
		return (SettingsActivity) TestApp.next();
	}

	/**
	 * Clicks every preference whose title starts with the given text. A prefix such as "Geofence"
	 * matches a longer title, a prefix shared by two titles clicks both, and with no match nothing
	 * is clicked.
	 */
	static void click(Activity screen, String title) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()).startsWith(title))
				list.performItemClick(null, i, i);
		TestApp.idle();
	}

	/**
	 * Sends a back key-down event rather than calling onBackPressed, so the activity's key
	 * handling runs, then idles so posted work completes.
	 */
	static void back(Activity screen) {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestApp.idle();
	}

	/**
	 * Appends each key's stored string followed by a bar. For example, after Montreal is chosen,
	 * conf("SelectedCity", "CityLat") gives "Montreal|45.5019|".
	 */
	static String conf(String... keys) {
		String values = "";
		for (String key : keys)
			values += TAConfigurations.getConfigurations().getString(key) + "|";
		return values;
	}

	// Notifications registering and unregistering push: PushTest.notificationsOffSendNaAndOnAgainSendTheGcmId
	@Test
	public void togglesFromTheDrawerAreAppliedOnBackAndKeptForTheNextVisit() {
		TestApp.home();
		SettingsActivity settings = openFromDrawer();
		// All four toggles start on, as the next test shows, so one click each turns them all off.
		for (String title : new String[] { "Drive Mode", "Notifications", "Gas Price Alert", "Jungo" })
			click(settings, title);
		back(settings);
		assertTrue(settings.isFinishing());
		assertEquals("false|false|false|false|", conf("EnableDriveMode", "isPushNotificationEnabled", "isGasPriceEnabled", "isP2PEnabled"));
		settings = openFromDrawer();
		// The second visit starts from the stored values, so clicking Jungo turns only that toggle
		// back on.
		click(settings, "Jungo");
		back(settings);
		assertEquals("false|false|false|true|", conf("EnableDriveMode", "isPushNotificationEnabled", "isGasPriceEnabled", "isP2PEnabled"));
	}

	@Test
	public void backWithoutChangesSendsNothingAndReturnsNoResult() {
		TestApp.home();
		SettingsActivity settings = openFromDrawer();
		// Counts destination loads before back; a back without changes must not add one.
		int destinationLoads = TestApp.server().received("get_destinations").size();
		back(settings);
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
		// The defaults are every toggle on and Toronto as the city.
		assertEquals("true|true|true|true|true|Toronto|", conf("EnableDriveMode", "isPushNotificationEnabled", "isGasPriceEnabled",
				"isP2PEnabled", "isGeofenceEnabled", "SelectedCity"));
		assertEquals(destinationLoads, TestApp.server().received("get_destinations").size());
		assertEquals("", GCMRegistrar.getRegistrationId(settings));
	}

	@Test
	public void cityChosenFromTheMapMenuReloadsRoutesAndTrafficAndRecentresTheMap() {
		MapActivity map = ScreensTest.map();
		shadowOf(map).clickMenuItem(R.id.mi_settings);
		SettingsActivity settings = (SettingsActivity) TestApp.next();
		// The title carries the current city in parentheses. Clicking it opens a list dialog, and
		// item 1 picks Montreal, as the asserts below show.
		click(settings, "Select City (Toronto)");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestApp.idle();
		// The counts are taken after the choice but before back, because the reloads are expected
		// on back.
		final int destinationLoads = TestApp.server().received("get_destinations").size();
		final int trafficLoads = TestApp.server().received("get_major_hwy_traffic").size();
		back(settings);
		assertEquals("Montreal|45.5019|Montreal|", conf("SelectedCity", "CityLat", "CoverageArea"));
		// Destinations reload exactly once by the time back returns. The traffic reload may come
		// later, so it is polled.
		assertEquals(destinationLoads + 1, TestApp.server().received("get_destinations").size());
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TestApp.server().received("get_major_hwy_traffic").size() > trafficLoads;
			}
		});
		// The map gets the settings result and recentres on the new city: 45.5019 degrees is
		// 45501900 in micro-degrees.
		shadowOf(map).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), null);
		MapView mapView = (MapView) map.findViewById(R.id.mapView);
		assertEquals(45501900, mapView.getMapCenter().getLatitudeE6());
	}

	@Test
	public void geofenceOffRemovesTheAppsGeofences() {
		TestApp.home();
		SettingsActivity settings = openFromDrawer();
		// Registers one geofence around the exact point the fix below reports, so an entry into it
		// would be seen if the fence were still registered.
		new GeofenceRequester(settings).addGeofences(Arrays.asList(new Geofence.Builder().setRequestId("Work|7eN")
				.setCircularRegion(43.70, -79.40, 200).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()));
		TestApp.idle();
		click(settings, "Geofence");
		back(settings);
		// A fix inside the 200 m circle posts no notification, which shows the fence was removed.
		TestApp.fix(43.70, -79.40);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
		assertEquals("false|", conf("isGeofenceEnabled"));
	}

	@Test
	public void clearDownloadedContentDeletesPodcastsOnlyWhenConfirmed() throws Exception {
		File podcasts = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
		// The file sits in a subfolder, so clearing has to reach into folders, not just the top
		// level.
		File episode = new File(new File(podcasts, "show"), "episode.mp3");
		episode.getParentFile().mkdirs();
		episode.createNewFile();
		TestApp.home();
		SettingsActivity settings = openFromDrawer();
		click(settings, "Clear Downloaded Content");
		// The negative button cancels, and the file must survive.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(episode.exists());
		click(settings, "Clear Downloaded Content");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deletion may be posted, so idle before checking.
		TestApp.idle();
		assertFalse(episode.exists());
		// The podcasts directory ends up empty, subfolder included.
		assertEquals(0, podcasts.listFiles().length);
		assertEquals("Podcast history cleared.", ShadowToast.getTextOfLatestToast());
	}
}
