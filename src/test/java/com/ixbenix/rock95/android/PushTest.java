/*
 * Covers push and location notifications: turning notifications off in settings sends "n/a" as the
 * registration to sendDevicePushNotificationInfo and turning them on again sends the GCM ID; a
 * c2dm RECEIVE broadcast with an unexpired payload posts a traffic alert whose tap opens the
 * welcome and then the map screen; and geofences around a saved destination post an enter or exit
 * notification. Posted notifications are read back from the shadow NotificationManager by ID, and
 * opening one fires its content PendingIntent and takes the next started activity.
 */
package com.ixbenix.rock95.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.location.Geofence;
import com.ixbenix.rock95.android.geofence.GeofenceRequester;
import com.ixbenix.rock95.android.geofence.SimpleGeofence;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private static Notification notification(int id) {
		Context app = RuntimeEnvironment.getApplication();
		// Null when nothing was posted with that ID.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private static Activity open(Notification notification) throws Exception {
		notification.contentIntent.send();
		return TestApp.next();
	}

	private static void push(String payload) {
		// Idles so the receiver has posted its notification before the test reads it.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", payload));
		TestApp.idle();
	}

	private static void sent(String registrationId) {
		// Passes once any request sent so far carries the ID as RegistrationInfo1, in any
		// position.
		TestApp.waitFor(() -> {
			for (String body : TestApp.server().received("sendDevicePushNotificationInfo"))
				if (new JSONObject(body).getJSONObject("device_push_notification_info_request").getString("RegistrationInfo1").equals(registrationId))
					return true;
			return false;
		});
	}

	private static void toggleNotifications() {
		// Each call flips the Notifications setting, so two calls return it to where it began.
		SettingsActivity settings = SettingsTest.openFromDrawer();
		SettingsTest.click(settings, "Notifications");
		SettingsTest.back(settings);
	}

	@Test
	public void notificationsOffSendNaAndOnAgainSendTheGcmId() {
		TestApp.home();
		toggleNotifications();
		sent("n/a");
		String id = GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication());
		assertTrue(id.length() > 0);
		toggleNotifications();
		sent(id);
	}

	@Test
	public void aPushMessagePostsTheTrafficAlertThatOpensTheMapWithIt() throws Exception {
		TestApp.home();
		// Timeout is in epoch milliseconds, one minute ahead; travelTime 135 minutes is shown as
		// "2 hr 15 min" (2 × 60 + 15).
		push("{\"timeout\":\"" + (System.currentTimeMillis() + 60000) + "\",\"message\":\"Crash on the 401\",\"profileId\":\"7\",\"routeName\":\"Work\",\"travelTime\":\"135\"}");
		Notification alert = notification(1);
		assertEquals("Traffic Alert!|Crash on the 401", shadowOf(alert).getContentTitle() + "|" + shadowOf(alert).getContentText());
		assertTrue(open(alert) instanceof WelcomeActivity);
		MapActivity map = (MapActivity) TestApp.next();
		assertEquals("Work", map.getIntent().getStringExtra("notificationRouteName"));
		assertEquals("Crash on the 401\n\nTravel time: 2 hr 15 min", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void expiredMessagesPostNothing() {
		TestApp.home();
		// A timeout one second in the past makes the message expired, so no notification 1
		// appears.
		push("{\"timeout\":\"" + (System.currentTimeMillis() - 1000) + "\",\"message\":\"Old\"}");
		assertNull(notification(1));
	}

	@Test
	public void stayingAtASavedDestinationOpensTheAppAndLeavingItClosesIt() throws Exception {
		MainActivity home = TestApp.home();
		TAConfigurations conf = TAConfigurations.getConfigurations();
		// The destination sits 0.01 degrees of latitude north of the home fix, so moving back to
		// the home fix leaves it.
		double lat = TestApp.LAT + 0.01, lon = TestApp.LON;
		// Two geofences share the centre: "Work|7eN" fires on dwell after the configured enter
		// delay, "Work|7eX" fires on exit.
		new GeofenceRequester(home).addGeofences(Arrays.asList(
				new SimpleGeofence("Work|7eN", lat, lon, conf.getInt("EnterGeofenceRadius"), Geofence.NEVER_EXPIRE,
						Geofence.GEOFENCE_TRANSITION_DWELL, conf.getInt("EnterGeofenceNotificationDelay")).toGeofence(),
				new SimpleGeofence("Work|7eX", lat, lon, conf.getInt("ExitGeofenceRadius"), Geofence.NEVER_EXPIRE,
						Geofence.GEOFENCE_TRANSITION_EXIT, conf.getInt("ExitGeofenceNotificationDelay")).toGeofence()));
		TestApp.idle();
		TestApp.fix(lat, lon);
		// Arriving alone posts nothing; the dwell notification needs time inside the fence.
		assertNull(notification(2));
		// One minute of main-looper time lets the dwell delay run out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		Notification enter = notification(2);
		assertEquals("You are at Work. Tap to check traffic.", shadowOf(enter).getContentText());
		TestApp.fix(TestApp.LAT, TestApp.LON);
		// The exit notification reuses ID 2, replacing the enter one in the manager while the test
		// keeps its own reference.
		Notification exit = notification(2);
		assertEquals("You left Work. Tap to close the app.", shadowOf(exit).getContentText());
		Activity welcome = open(exit);
		assertTrue(welcome.isFinishing() && home.isFinishing());
		// The kept enter notification still opens the app, now going from welcome to the
		// get-started screen.
		assertTrue(open(enter) instanceof WelcomeActivity);
		assertTrue(TestApp.next() instanceof GetStartedActivity);
	}
}
