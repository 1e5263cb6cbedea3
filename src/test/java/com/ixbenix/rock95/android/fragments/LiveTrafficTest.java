/*
 * Robolectric tests of the live traffic map and drive mode. They cover following the car, the
 * city, highway, incident and point-of-interest objects and what tapping them does, an activated
 * route with its pins, time label and alternate, and traffic alert clips played over both screens.
 * Positions come in through fix, and results often arrive later, so tests poll with
 * TestApp.waitFor on CurrentMapObjects, server request counts, files or toasts. The live field
 * holds the screen a test opened and is read by map, label and tap, so open or show must come
 * first. Speaker shadows MediaPlayer so clips end in real time.
 */
package com.ixbenix.rock95.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.ixbenix.rock95.android.AlertActivity;
import com.ixbenix.rock95.android.CurrentPosition;
import com.ixbenix.rock95.android.MainActivity;
import com.ixbenix.rock95.android.R;
import com.ixbenix.rock95.android.ReportActivity;
import com.ixbenix.rock95.android.RouteProfile;
import com.ixbenix.rock95.android.ServerDelegate;
import com.ixbenix.rock95.android.Speaker;
import com.ixbenix.rock95.android.TAConfigurations;
import com.ixbenix.rock95.android.TARoutes;
import com.ixbenix.rock95.android.TestApp;
import com.ixbenix.rock95.android.TrafficState;
import com.ixbenix.rock95.android.json.Routes;
import com.ixbenix.rock95.android.media.MediaChannelsFragmentActivity;

import pl.mg6.android.maps.extensions.GoogleMap;
import pl.mg6.android.maps.extensions.Marker;
import pl.mg6.android.maps.extensions.SupportMapFragment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Speaker.class)
public class LiveTrafficTest {

	private SeeLiveTrafficFragmentActivity live;

	/**
	 * Turns off the running route state after each test, since one test here activates a route
	 * profile.
	 */
	@After
	public void stopRoute() {
		TARoutes.changeProfileRunningState(false);
	}

	@Test
	public void carIsFollowedAndControlsOpenTheirScreens() {
		MainActivity home = TestApp.home();
		// The first fix comes before the screen opens, so the map starts at the car.
		fix(TestApp.LAT, TestApp.LON);
		open(home);
		GoogleMap map = map();
		fix(TestApp.LAT + 0.01, TestApp.LON);
		// While following, the camera target moves to each new fix.
		assertEquals(new LatLng(TestApp.LAT + 0.01, TestApp.LON), map.getCameraPosition().target);
		// The centre button stops following, so the next fix leaves the camera where it was. A
		// second click resumes following and jumps to the latest fix.
		live.findViewById(R.id.ImageButtonCenter).performClick();
		fix(TestApp.LAT + 0.02, TestApp.LON);
		assertEquals(TestApp.LAT + 0.01, map.getCameraPosition().target.latitude, 1e-9);
		live.findViewById(R.id.ImageButtonCenter).performClick();
		assertEquals(TestApp.LAT + 0.02, map.getCameraPosition().target.latitude, 1e-9);

		live.findViewById(R.id.btn_drive_mode).performClick();
		assertEquals(DriveModeFragmentActivity.class.getName(), started());
		// started pops each intent it reads, so after 61 seconds on the clock another start of
		// drive mode must have been recorded.
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		assertEquals(DriveModeFragmentActivity.class.getName(), started());
		live.findViewById(R.id.ImageButtonReportTraffic).performClick();
		assertEquals(ReportActivity.class.getName(), started());
		// The tab toggle hides the media layout.
		live.findViewById(R.id.tb_tab).performClick();
		assertEquals(View.GONE, live.findViewById(R.id.layout_mapmode_media).getVisibility());
		live.findViewById(R.id.layout_mapmode_bottom).performClick();
		assertEquals(MediaChannelsFragmentActivity.class.getName(), started());
		live.findViewById(R.id.btn_back_layout).performClick();
		assertTrue(live.isFinishing());
	}

	@Test
	public void highwaysCitiesIncidentsAndPoisAreDrawnAndTapped() throws Exception {
		MainActivity home = TestApp.home();
		// The report is filed from a fix 0.1 degree north, then the car moves back to the base
		// point before the screen opens.
		fix(TestApp.LAT + 0.1, TestApp.LON);
		report();
		route();
		fix(TestApp.LAT, TestApp.LON);
		open(home);
		GoogleMap map = map();
		// Zoomed out to 6, two city markers show. Tapping the first names Toronto and zooms to 9,
		// after which highways are drawn and the city markers are gone.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, 6));
		TestApp.idle();
		assertEquals(2, CurrentMapObjects.getCitySelectionMarkers().size());
		tap(CurrentMapObjects.getCitySelectionMarkers().get(0));
		assertEquals("Toronto", ShadowToast.getTextOfLatestToast());
		assertEquals(9, map.getCameraPosition().zoom, 0);
		waitForHighways();
		assertTrue(CurrentMapObjects.getCitySelectionMarkers().isEmpty());

		// getHwyTraffic runs on its own thread, and join waits for it to finish before the
		// polylines are checked.
		Thread timer = new Thread(new Runnable() {
			public void run() {
				TrafficState.getHwyTraffic(true);
			}
		});
		timer.start();
		timer.join();
		assertFalse(CurrentMapObjects.getMajorTrafficPolylines().isEmpty());
		waitForHighways();

		// The first incident is centred at zoom 15 so its tap point is on screen.
		Marker incident = CurrentMapObjects.getMajorHighwayIncidentMarkers().get(0);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(incident.getPosition(), 15));
		TestApp.idle();
		// With highway traffic toggled off, tapping the incident shows no toast. Toggled back on,
		// the same tap starts loading the alert.
		live.findViewById(R.id.ImageButtonHighwayTraffic).performClick();
		// Clears earlier toasts so the null check sees only what this tap shows.
		ShadowToast.reset();
		tap(incident);
		assertNull(ShadowToast.getTextOfLatestToast());
		live.findViewById(R.id.ImageButtonHighwayTraffic).performClick();
		tap(incident);
		assertEquals("Loading alert... ", ShadowToast.getTextOfLatestToast());
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// fetched and saved, so no download of it is still under way when it is deleted below
				return TestApp.server().received("accident.mp3").size() > 0 && new File(live.getFilesDir(), "accident.mp3").exists();
			}
		});

		// Two point-of-interest markers must appear. Tapping the first opens its link in a VIEW
		// intent and sends exactly one ad-click request.
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return CurrentMapObjects.getPoisMarkers().size() == 2;
			}
		});
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(CurrentMapObjects.getPoisMarkers().get(0).getPosition(), 15));
		TestApp.idle();
		tap(CurrentMapObjects.getPoisMarkers().get(0));
		Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.example.com/", link.getDataString());
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TestApp.server().received("track_ad_click").size() == 1;
			}
		});

		// the clip neither kept nor to be had (server out of reach): the tap says so
		TAConfigurations.getConfigurations().setString("Url", "http://127.0.0.1:9/");
		new File(live.getFilesDir(), "accident.mp3").delete();
		Marker redrawn = CurrentMapObjects.getMajorHighwayIncidentMarkers().get(0); // the highways may have been redrawn since
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(redrawn.getPosition(), 15));
		TestApp.idle();
		tap(redrawn);
		// The error toast may come later, so it is polled by its text.
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast("Error playing alert, please try again later.");
			}
		});
	}

	@Test
	public void activatedRouteGetsItsPinsTimeAndAlternate() throws Exception {
		TestApp.home();
		fix(TestApp.LAT, TestApp.LON);
		Routes route = route();
		// A profile for the route is added on the server and activated. The screen is then opened
		// with an action built from the package name plus ACTIVATING_EXISTING_ROUTE.
		final String id = ServerDelegate.addProfile("Work", route.getId(), true, false).getProfile_Id();
		TARoutes.activateProfile(new RouteProfile(id, "Work", true));
		live = (SeeLiveTrafficFragmentActivity) TestApp.show(new Intent(RuntimeEnvironment.getApplication(), SeeLiveTrafficFragmentActivity.class)
				.setAction(RuntimeEnvironment.getApplication().getPackageName() + "ACTIVATING_EXISTING_ROUTE"));
		// Waits for the end pin and one traffic polyline. The start and end pins must sit on the
		// first and last points of the route's first polyline.
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return CurrentMapObjects.getEndRouteMarker() != null && CurrentMapObjects.getTrafficPolylines().size() == 1;
			}
		});
		com.ixbenix.rock95.android.Point[] points = route.getPolylines()[0].getPoints();
		assertEquals(new LatLng(points[0].getLat(), points[0].getLog()), CurrentMapObjects.getStartRouteMarker().getPosition());
		assertEquals(new LatLng(points[points.length - 1].getLat(), points[points.length - 1].getLog()), CurrentMapObjects.getEndRouteMarker().getPosition());
		// Polls for up to 20 seconds, idling every 100 ms, until either label text contains "
		// Time:". The check then accepts "Time Remaining" with minutes, or "Arrival Time" on a
		// 12-hour clock such as "Arrival Time:\n5:07 PM".
		for (long end = System.currentTimeMillis() + 20000; !label().contains(" Time:") && System.currentTimeMillis() < end; Thread.sleep(100)) {
			TestApp.idle();
		}
		assertTrue(label(), Pattern.compile("Time Remaining:\n\\d+ min|Arrival Time:\n\\d+:\\d\\d [AP]M").matcher(label()).find());

		// Asking for an alternate must leave a different profile running. The alternate lookup
		// names the old profile id, and the new profile is added under the same name.
		live.findViewById(R.id.ImageButtonGetAltRoute).performClick();
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !TARoutes.getRunningProfileID().equals(id) && TARoutes.isProfileRunning();
			}
		});
		assertTrue(last("findAltRoutes").contains("\"profile_id\":\"" + id + "\""));
		assertTrue(last("add_profile").contains("\"name\":\"Work\""));
	}

	@Test
	public void trafficAlertsPlayAndShowOverLiveTrafficAndDriveMode() throws Exception {
		final List<DataSource> played = new ArrayList<DataSource>();
		// Records every clip handed to a player and reports it as 100 ms long with no preparation
		// delay, so under Speaker each clip ends quickly.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				played.add(source);
				return new ShadowMediaPlayer.MediaInfo(100, 0);
			}
		});
		MainActivity home = TestApp.home();
		fix(TestApp.LAT - 0.1, TestApp.LON);
		report();
		TAConfigurations.getConfigurations().setString("MapRefreshRate", "1");
		open(home);
		// The reported accident raises an alert screen. Its text and then three played clips are
		// checked, after which the alert finishes on its own.
		final AlertActivity alert = (AlertActivity) playUntilStarted(AlertActivity.class);
		assertEquals("Accident reported\n", ((TextView) alert.findViewById(R.id.AlertTextView)).getText().toString());
		playUntil(played, 3);
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return alert.isFinishing();
			}
		});

		// In drive mode, replaying the last alert plays three more clips, six in all.
		live.findViewById(R.id.btn_drive_mode).performClick();
		DriveModeFragmentActivity drive = (DriveModeFragmentActivity) TestApp.next();
		assertTrue(drive.findViewById(R.id.btn_play_last_alert).isEnabled());
		drive.findViewById(R.id.btn_play_last_alert).performClick();
		playUntilStarted(AlertActivity.class);
		playUntil(played, 6);
		((SeekBar) drive.findViewById(R.id.sb_volume_rocker)).setProgress(3);
		AudioManager audio = (AudioManager) drive.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_DTMF));
		drive.findViewById(R.id.btn_report_traffic).performClick();
		assertEquals(ReportActivity.class.getName(), started());
		drive.findViewById(R.id.btn_see_live_traffic).performClick();
		assertTrue(drive.isFinishing());
	}

	/**
	 * Advances the main looper clock 5 seconds and runs whatever falls due, then reports the
	 * position through TestApp.fix.
	 */
	private static void fix(double lat, double lon) {
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		TestApp.fix(lat, lon);
	}

	/**
	 * Keeps the opened screen in live, which map, label and tap read.
	 */
	private void open(MainActivity home) {
		home.findViewById(R.id.btn_see_live_traffic).performClick();
		live = (SeeLiveTrafficFragmentActivity) TestApp.next();
	}

	private GoogleMap map() {
		return ((SupportMapFragment) live.getSupportFragmentManager().findFragmentById(R.id.mapView)).getExtendedMap();
	}

	/** Both texts of the route label's switcher (Robolectric's ViewAnimator keeps its own displayed child). */
	private String label() {
		ViewGroup label = (ViewGroup) live.findViewById(R.id.TextViewRouteDescription);
		return ((TextView) label.getChildAt(0)).getText() + "|" + ((TextView) label.getChildAt(1)).getText();
	}

	private static void waitForHighways() {
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !CurrentMapObjects.getMajorHighwayIncidentMarkers().isEmpty() && !CurrentMapObjects.getMajorTrafficPolylines().isEmpty();
			}
		});
	}

	/**
	 * Posts a user report through ServerDelegate with 2 and an empty string. It then waits until
	 * the server has one more report_from_user request than before.
	 */
	private static void report() throws Exception {
		final int before = TestApp.server().received("report_from_user").size();
		ServerDelegate.postUserCallRequest(2, "");
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TestApp.server().received("report_from_user").size() > before;
			}
		});
	}

	/**
	 * Returns the first of the routes the server sends for a lookup from the current position to a
	 * point named Work.
	 */
	private static Routes route() throws Exception {
		return ServerDelegate.getRouteSelection("route", CurrentPosition.getCurrentPosition(), "", "Work", 43.6487, -79.43,
				false, false, null, true).getRoutes()[0];
	}

	/**
	 * Projects the marker's position to screen pixels and sends a down and an up at the same time
	 * and place, 5 pixels above that point. TestApp.idle then runs what the tap posted.
	 */
	private void tap(Marker marker) {
		Point at = map().getProjection().toScreenLocation(marker.getPosition());
		View view = live.getSupportFragmentManager().findFragmentById(R.id.mapView).getView();
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y - 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at.x, at.y - 5, 0));
		TestApp.idle();
	}

	/**
	 * Body of the newest request to the endpoint; an endpoint with no requests makes get(-1)
	 * throw.
	 */
	private static String last(String endpoint) {
		List<String> all = TestApp.server().received(endpoint);
		return all.get(all.size() - 1);
	}

	/**
	 * Pops the next recorded start, so each call reads a different intent; with none left, the
	 * call throws.
	 */
	private static String started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Each poll advances the main looper 100 ms so playback moves on, then pops one recorded
	 * start, dropping starts of other screens. The match is kept in a one-element array because
	 * the anonymous class can only write through a final reference, and is then shown.
	 */
	private static android.app.Activity playUntilStarted(final Class<?> screen) {
		final Intent[] intent = new Intent[1];
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
					intent[0] = next;
				}
				return intent[0] != null;
			}
		});
		return TestApp.show(intent[0]);
	}

	/**
	 * Polls, advancing the looper 100 ms each time, until at least the given number of clips has
	 * been set up. It then requires exactly that many, so no extra clip came by then.
	 */
	private static void playUntil(final List<DataSource> played, final int clips) {
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				return played.size() >= clips;
			}
		});
		assertEquals(clips, played.size());
	}
}
