/*
 * Robolectric tests of route recording. One test feeds fixes until a PointCount batch is full,
 * then checks the current position, the last post_route_data upload and the stored route after a
 * relaunch. The other sets both background limits to zero and checks that stopping the map ends
 * the recording and exits the app.
 */
package com.ixbenix.rock95.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	/**
	 * Starts recording as a tap on the record control would, waits until recording has begun, and
	 * returns the profile name used later to look up the stored route.
	 */
	private static String record() {
		GUIUtilities.recordClicked(null, null, null);
		TestApp.waitFor(() -> TARoutes.isRouteRecording());
		return TARoutes.getRunningProfileName();
	}

	@Test
	public void fixesReachThePositionArePostedEveryPointCountAndARecordedRouteOutlivesARestart() throws Exception {
		TestApp.home();
		String name = record();
		int count = TAConfigurations.getConfigurations().getInt("PointCount");
		// The number of fixes still needed to complete the next upload batch. With PointCount 10
		// and 23 points already taken, n = 10 - 23 % 10 = 7.
		int n = count - CurrentPosition.getTotalPointCount() % count;
		double lat = 0;
		for (int i = 1; i <= n; i++) { // the last fix is 11 m from the one before: not recorded
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(TALocationManager.UPDATE_INTERVAL_IN_SECONDS));
			// For n = 7 the fixes sit at +0.001 through +0.006 and then +0.0061. That last fix is
			// still the current position and the last point posted, but the stored route keeps
			// only n - 1 points.
			TestApp.fix(lat = TestApp.LAT + (i < n ? i : n - 0.9) * 0.001, TestApp.LON);
		}
		assertEquals(lat, CurrentPosition.getCurrentPosition().getLatitude(), 0);
		TestApp.waitFor(() -> !TestApp.server().received("post_route_data").isEmpty());
		List<String> posted = TestApp.server().received("post_route_data");
		JSONArray points = new JSONObject(posted.get(posted.size() - 1)).getJSONObject("route_data").getJSONArray("points");
		assertEquals(count, points.length());
		assertEquals(lat, points.getJSONObject(count - 1).getDouble("lat"), 1e-9);
		GUIUtilities.recordClicked(null, null, null);
		assertFalse(TARoutes.isRouteRecording());
		TestApp.launch();
		assertEquals(n - 1, TARoutes.getStoredRouteFromList(name).getPointsAsGeoPoints().length);
	}

	@Test
	public void inTheBackgroundTheRouteStopsAndTheAppLeavesAfterTheSetMinutes() {
		TestApp.home();
		String name = record();
		TAConfigurations.getConfigurations().setString("ResetBackgroundRoute", "0");
		TAConfigurations.getConfigurations().setString("ResetBackgroundApp", "0");
		ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)).setup();
		TestApp.idle();
		assertFalse(map.get().isFinishing());
		map.pause().stop();
		TestApp.waitFor(() -> map.get().isFinishing() && !TARoutes.isRouteRecording());
		assertNotNull(TARoutes.getStoredRouteFromList(name));
		assertTrue(GUIUtilities.isExitingApp());
	}
}
