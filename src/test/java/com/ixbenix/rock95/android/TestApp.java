package com.ixbenix.rock95.android;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.ixbenix.rock95.android.media.CurrentMediaChannelConfig;
import com.ixbenix.rock95.android.media.CurrentMediaPlayer;

import stubserver.StubServer;

/**
 * The host's part of a run, for the tests and the start: the server stand-in on this machine, the
 * device's location service with a GPS fix, and the app started from its launcher activity.
 */
public final class TestApp {

	/** Downtown Toronto, inside the first city's coverage box. */
	public static final double LAT = 43.6532, LON = -79.3832;

	private static StubServer server;

	private TestApp() {
	}

	public static StubServer server() {
		if (server == null) {
			try {
				server = StubServer.start(0);
			} catch (java.io.IOException e) {
				// Start failures become AssertionError, so callers declare no IOException.
				throw new AssertionError(e);
			}
		}
		return server;
	}

	/**
	 * Gives a fresh application what a device has: the server's address, location services on with
	 * a fix, and the permissions the app holds. Singletons made for an earlier test's application
	 * are dropped, as a new process would.
	 */
	public static void prepareDevice() {
		// The server's address, for the app to read.
		System.setProperty("rock95.server", server().getBaseUrl());
		// Each field must be static, since it is set on no instance; a renamed or missing field
		// fails the test.
		clear(TAConfigurations.class, "configurations");
		clear(TALocationManager.class, "INSTANCE");
		clear(CurrentMediaPlayer.class, "INSTANCE");
		clear(CurrentMediaChannelConfig.class, "channels");
		clear(TAContext.class, "appContext");
		clear(TAContext.class, "currentActivity");
		clear(Installation.class, "sID");
		Application app = RuntimeEnvironment.getApplication();
		DeviceMusicLibrary.install(app);
		ShadowApplication shadowApp = shadowOf(app);
		shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The fix comes last, after the providers are on.
		fix(LAT, LON);
	}

	/** A GPS fix from the device's location service. */
	public static Location fix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// 5 m accuracy and 10 m/s, stamped with the current wall and elapsed time.
		location.setAccuracy(5);
		location.setSpeed(10);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
		idle();
		return location;
	}

	/** Starts the app as the launcher does and returns WelcomeActivity. */
	public static WelcomeActivity launch() {
		prepareDevice();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
		idle();
		return welcome;
	}

	/** Picks the first city when the app asks for one (city choice on, no fix yet). */
	public static void chooseCityIfAsked() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only a dialog showing a list is taken as the city question; any other dialog is left
		// alone.
		if (dialog != null && dialog.isShowing() && dialog.getListView() != null) {
			shadowOf(dialog).clickOnItem(0);
			idle();
		}
	}

	/** Starts the app and follows it to the home screen, choosing the first city if asked. */
	public static MainActivity home() {
		launch();
		chooseCityIfAsked();
		GetStartedActivity getStarted = (GetStartedActivity) next();
		getStarted.findViewById(R.id.btn_get_started).performClick();
		Activity after = next();
		// A screen between Get Started and home is passed over by its skip link.
		if (!(after instanceof MainActivity)) {
			after.findViewById(R.id.txt_skip_this).performClick();
			after = next();
		}
		final MainActivity home = (MainActivity) after;
		// The home screen's content fragment is attached later, so wait until it is there.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return home.getSupportFragmentManager().findFragmentById(R.id.content_frame) != null;
			}
		});
		return home;
	}

	/** Builds and shows the activity that the app started last, waiting for it to be started. */
	public static Activity next() {
		// getNextStartedActivity consumes each intent, so an activity is never shown twice.
		final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = app.getNextStartedActivity();
				return started[0] != null;
			}
		});
		return show(started[0]);
	}

	/** Builds and shows the next started activity of the class, passing over others started meanwhile (alert cards). */
	public static Activity open(final Class<? extends Activity> cls) {
		final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		final Intent[] found = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Intents of other classes are consumed and dropped; the loop stops at the first
				// match.
				for (Intent i = app.getNextStartedActivity(); i != null && found[0] == null; i = app.getNextStartedActivity())
					if (i.getComponent().getClassName().equals(cls.getName()))
						found[0] = i;
				return found[0] != null;
			}
		});
		return show(found[0]);
	}

	@SuppressWarnings("unchecked")
	public static Activity show(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// setup takes the activity through create, start and resume to visible.
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs what is due on the main thread. */
	public static void idle() {
		// Runs only tasks due at the main looper's current time; the clock does not move.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's worker threads and the main thread run until the condition holds (10 s at most). */
	public static void waitFor(Callable<Boolean> condition) {
		// Each round runs due main-thread tasks, tests the condition, then sleeps 20 ms so worker
		// threads run. A failing condition ends in AssertionError after 10 s, and an exception
		// from it becomes one.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				idle();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("condition not met in 10 s");
				}
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void clear(Class<?> cls, String name) {
		try {
			Field field = cls.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
