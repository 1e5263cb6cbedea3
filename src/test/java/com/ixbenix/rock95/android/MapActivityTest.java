/*
 * Drives MapActivity under Robolectric: each test reaches a map through the media player's map
 * button, a started route or a push notification, then checks what the map draws, the screens it
 * starts and the requests the test server receives. Maps are built from the last started intent
 * and kept in a static list; close destroys them, stops the traffic timer and idles, and the
 * @After method calls it after every test. Helpers read drawn colours and bitmap names from
 * Robolectric's legacy canvas shadow, turn coordinates into map pixels, send touches and
 * recognizer results, and drain the started intents.
 */
package com.ixbenix.rock95.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.ixbenix.rock95.android.media.CurrentMediaPlayer;
import com.ixbenix.rock95.android.media.MediaPlayerFragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

	/**
	 * Holds every map built through nextMap until close destroys it.
	 */
	private static final List<ActivityController<MapActivity>> maps = new ArrayList<ActivityController<MapActivity>>();

	/** Builds the map the app started last, as TestApp.next does, and keeps it to be closed after the test. */
	static MapActivity nextMap() {
		// The one-element array lets the lambda keep the intent it waited for; setup() takes the
		// map through creation up to resume before it is kept.
		Intent[] started = new Intent[1];
		TestApp.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class, started[0]).setup();
		maps.add(map);
		TestApp.idle();
		return map.get();
	}

	@After
	public void closeMaps() {
		close();
	}

	/** Closes the maps the test opened, so that their timers stop, and the traffic updates. */
	static void close() {
		// The media test also calls this mid-test so the map stops reacting; clearing the list
		// keeps a destroyed controller from being destroyed again by the @After call.
		for (ActivityController<MapActivity> map : maps)
			map.destroy();
		maps.clear();
		TrafficState.stopTimer();
		TestApp.idle();
	}

	/** The map as the media player's map button opens it. */
	static MapActivity open() {
		// The player screen's map button only starts the map; nextMap then builds it from that
		// intent.
		TestApp.show(new Intent(RuntimeEnvironment.getApplication(), MediaPlayerFragmentActivity.class)).findViewById(R.id.btn_map_mode).performClick();
		return nextMap();
	}

	static MapActivity map() {
		TestApp.home();
		TestApp.fix(TestApp.LAT, TestApp.LON);
		return open();
	}

	/** A route started from the route finder, with the traffic updates the live-traffic screen starts. */
	static MapActivity routeWithTraffic() throws Exception {
		MapActivity map = RouteFinderTest.startRoute();
		// no prompts about other drivers' reports, which would open their screen over later tests
		TAConfigurations.getConfigurations().setString("isP2PEnabled", "false");
		// Highway traffic is requested and the timer started by hand, and the wait ends once
		// TrafficState holds a current state.
		TrafficState.getHwyTraffic(true);
		TrafficState.startTimer();
		TestApp.waitFor(() -> TrafficState.getCurrentTrafficState() != null);
		return map;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).isShown();
	}

	/** What the app started last: its class, or its action and data. */
	static String started() {
		Intent last = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			last = i;
		return last == null ? null : last.getComponent() != null ? last.getComponent().getShortClassName() : last.getAction() + " " + last.getData();
	}

	static int count(String endpoint) {
		return TestApp.server().received(endpoint).size();
	}

	static String lastSent(String endpoint) {
		List<String> sent = TestApp.server().received(endpoint);
		// An empty string when nothing arrived lets waits call contains without a null check.
		return sent.isEmpty() ? "" : sent.get(sent.size() - 1);
	}

	/** The colours of the lines the map's overlays draw, and what else they draw. */
	static List<String> drawn(MapActivity map) {
		MapView view = (MapView) map.findViewById(R.id.mapView);
		// The canvas matches the view's size; each call is also a full draw pass, which the centre
		// test uses to let the map react.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) shadowOf(canvas);
		List<String> things = new ArrayList<String>();
		// Each path paint's colour becomes ARGB hex with leading zeros dropped, so "600000ff" is
		// alpha 0x60 blue. Lines of the description that start with "Bitmap for" are reduced by
		// the regex to the name after the last slash or colon, without ".png", such as "startpin".
		for (int i = 0; i < drawn.getPathPaintHistoryCount(); i++)
			things.add(Integer.toHexString(drawn.getDrawnPathPaint(i).getColor()));
		for (String line : drawn.getDescription().split("\n"))
			if (line.startsWith("Bitmap for"))
				things.add(line.replaceAll(".*[/:]([a-z_]+)(\\.png)? at .*", "$1"));
		return things;
	}

	/** Lines in traffic colours (opaque), the route's own line being translucent blue. */
	static long trafficLines(List<String> drawn) {
		// Opaque colours are exactly the eight-digit strings that begin with ff; translucent ones
		// such as 600000ff and bitmap names fail the pattern.
		return drawn.stream().filter(s -> s.matches("ff[0-9a-f]{6}")).count();
	}

	static Point pixel(MapActivity map, double lat, double lon) {
		// GeoPoint takes microdegrees, so each coordinate is multiplied by 1E6 and truncated to
		// int.
		return ((MapView) map.findViewById(R.id.mapView)).getProjection().toPixels(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)), null);
	}

	/** A finger on the map from one pixel to another (a tap when they are the same). */
	static void touch(View view, Point from, Point to) {
		// Down at t, an optional move at t+20 ms and up at t+40 ms at the target; idling lets the
		// map's handlers finish before assertions.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from.x, from.y, 0));
		if (!from.equals(to))
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, to.x, to.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to.x, to.y, 0));
		TestApp.idle();
	}

	/** The recognizer hears the driver say the words. */
	static void say(MapActivity map, String words) {
		// The voice button must ask for speech recognition; that same request is then answered
		// with RESULT_OK and a one-item result list holding the words.
		map.findViewById(R.id.btn_voice_search).performClick();
		IntentForResult asked = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		shadowOf(map).receiveResult(asked.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(words))));
	}

	/** An accident the driver reports where the car is. */
	static void report() throws TAException {
		// Taking the count first means the wait ends only on this report's request.
		int before = count("report_from_user");
		ServerDelegate.postUserCallRequest(2, "");
		TestApp.waitFor(() -> count("report_from_user") > before);
	}

	static void waitForDownload(String file, int before) {
		// Downloads are counted as requests the server received under the file's name.
		TestApp.waitFor(() -> count(file) > before);
	}

	@Test
	public void mapDrawsHighwayAndRouteTrafficTheStoredRouteAndTheCar() throws Exception {
		MapActivity map = routeWithTraffic();
		ToggleButton highways = (ToggleButton) map.findViewById(R.id.ToggleButtonHwyTraffic);
		// With highway traffic off only the route's traffic is left: exactly one opaque line,
		// beside the translucent blue route line, both pins and the red_n bitmap.
		highways.performClick();
		assertFalse(highways.isChecked());
		TestApp.waitFor(() -> trafficLines(drawn(map)) == 1);
		assertTrue(drawn(map).containsAll(Arrays.asList("600000ff", "startpin", "endpin", "red_n")));
		highways.performClick();
		// Turning highway traffic back on adds its lines, giving more than one.
		assertTrue(trafficLines(drawn(map)) > 1);
	}

	@Test
	public void routeLabelShowsTimeRemainingThenArrival() throws Exception {
		MapActivity map = routeWithTraffic();
		assertEquals("To 100 King St W", text(map, R.id.TextViewRouteDescription));
		// The ETA label first shows time remaining, mirrored in the route description, then
		// switches to arrival time in h:mm AM/PM form, when the description shows the destination
		// again.
		TestApp.waitFor(() -> text(map, R.id.tv_eta_status).startsWith("Time remaining:\n"));
		assertEquals(text(map, R.id.tv_eta_status), text(map, R.id.TextViewRouteDescription));
		TestApp.waitFor(() -> text(map, R.id.tv_eta_status).matches("Arrival time:\n\\d+:\\d\\d [AP]M"));
		assertEquals("To 100 King St W", text(map, R.id.TextViewRouteDescription));
	}

	@Test
	public void centerFollowsTheCarUntilTheMapIsDragged() {
		MapActivity map = map();
		MapView view = (MapView) map.findViewById(R.id.mapView);
		ToggleButton center = (ToggleButton) map.findViewById(R.id.ImageButtonCenter);
		assertFalse(center.isChecked());
		// Pressing center and drawing once centres the map on the car's fix, compared in truncated
		// microdegrees.
		center.performClick();
		drawn(map);
		assertTrue(center.isChecked());
		assertEquals(new GeoPoint((int) (TestApp.LAT * 1E6), (int) (TestApp.LON * 1E6)), view.getMapCenter());
		// A drag from (100,100) to (160,200) unchecks center and moves the centre away from the
		// car.
		touch(view, new Point(100, 100), new Point(160, 200));
		drawn(map);
		assertFalse(center.isChecked());
		assertFalse(new GeoPoint((int) (TestApp.LAT * 1E6), (int) (TestApp.LON * 1E6)).equals(view.getMapCenter()));
	}

	@Test
	public void modeButtonsAndTheTimeoutSwitchToDriveMode() {
		MapActivity map = map();
		map.findViewById(R.id.btn_map_mode).performClick();
		assertTrue(shown(map, R.id.driveModeON));
		assertFalse(shown(map, R.id.content));
		map.findViewById(R.id.btn_drive_mode).performClick();
		assertFalse(shown(map, R.id.driveModeON));
		assertTrue(shown(map, R.id.content));
		// Advancing the clock 61 seconds with no input brings back the drive screen, so the
		// timeout is no longer than that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(shown(map, R.id.driveModeON));
	}

	@Test
	public void reportAndNewsButtonsOpenTheirScreens() {
		MapActivity map = map();
		// Clears intents started while the map was opened.
		started();
		map.findViewById(R.id.ImageButtonReportTraffic).performClick();
		assertEquals(".ReportActivity", started());
		// Both report buttons open the same screen.
		map.findViewById(R.id.btn_report_traffic).performClick();
		assertEquals(".ReportActivity", started());
		assertEquals("News", text(map, R.id.ImageButtonCheckNews));
		map.findViewById(R.id.ImageButtonCheckNews).performClick();
		assertEquals(".NewsFeedActivity", started());
	}

	@Test
	public void voiceSearchPlaysTheAlertsFoundOrTheNoMatchClip() throws Exception {
		MapActivity map = map();
		// an accident near the driver's cottage, away from the driver
		SystemClock.sleep(1000);
		// The report is filed at the cottage fix before the car returns to its usual fix, and the
		// saved destination Cottage lies on the report's point. The no-match phrase downloads only
		// the no-match clip; the cottage phrase downloads accident.mp3 and sends the spoken text
		// to get_voice_traffic.
		TestApp.fix(43.85, -79.38);
		report();
		SystemClock.sleep(1000);
		TestApp.fix(TestApp.LAT, TestApp.LON);
		RouteFinderTest.save("Cottage", "1 Lake Rd, Richmond Hill", 43.85, -79.38);
		int noMatch = count("voice_search_no_match.mp3"), accident = count("accident.mp3");
		say(map, "traffic on nowhere road");
		waitForDownload("voice_search_no_match.mp3", noMatch);
		assertEquals(0, count("accident.mp3") - accident);
		say(map, "traffic near the cottage");
		waitForDownload("accident.mp3", accident);
		assertTrue(lastSent("get_voice_traffic").contains("\"text\":\"traffic near the cottage\""));
		assertTrue(MapActivity.voiceSearchLog.contains("(0) traffic near the cottage"));
	}

	@Test
	public void playLastAlertIsOnOnceAnAlertWasShownAndReplaysIt() throws Exception {
		MapActivity map = map();
		// The replay button starts disabled and is enabled only after an alert screen was shown
		// and the map reopened.
		assertFalse(map.findViewById(R.id.btn_play_last_alert).isEnabled());
		report();
		TrafficState.startTimer();
		TestApp.waitFor(() -> TAAlerts.getLastAlert() != null);
		// the alert screen as TAAlerts opens it on the drive-mode screens
		TrafficState.Alert alert = TAAlerts.getLastAlert().getAlertsHash().values().iterator().next();
		// The alert screen finishes without any input, which the wait below relies on before the
		// map is reopened.
		Activity shown = TestApp.show(new Intent(RuntimeEnvironment.getApplication(), AlertActivity.class).putExtra("alert", alert).putExtra("pngResourceId", 0));
		TestApp.waitFor(shown::isFinishing);
		map = open();
		assertTrue(map.findViewById(R.id.btn_play_last_alert).isEnabled());
		// Clearing first makes the list read after the click hold only the replayed identifier.
		TAAlerts.getAndClearPlayedAdIdentifiers();
		map.findViewById(R.id.btn_play_last_alert).performClick();
		assertEquals(Arrays.asList(alert.getIdentifier()), TAAlerts.getAndClearPlayedAdIdentifiers());
	}

	@Test
	public void alternateRouteIsFoundCountedDownAndSwitchedTo() throws Exception {
		MapActivity map = RouteFinderTest.startRoute();
		int profiles = count("add_profile");
		map.findViewById(R.id.ImageButtonGetAltRoute).performClick();
		RouteFinderTest.waitForToast("Alternate routes found.");
		assertTrue(lastSent("findAltRoutes").contains("\"profile_id\":\"" + TARoutes.getRunningProfileID() + "\""));
		// Thread.sleep waits ten real seconds before the countdown dialog is looked for; the
		// looper then advances 3 seconds, when the message reads "in 8", and 9 more, after which
		// add_profile carries the alternate route.
		Thread.sleep(10000);
		TestApp.waitFor(() -> GUIUtilities.getProgressDialog() != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("Activating alternate route in 8, touch screen to cancel...", shadowOf(GUIUtilities.getProgressDialog()).getMessage());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		TestApp.waitFor(() -> count("add_profile") > profiles);
		// The new profile's name joins "Alternate to" and the old description with a newline; the
		// label shows it cut to "Alternate to\n To 100 King ...".
		assertTrue(lastSent("add_profile").contains("\"name\":\"Alternate to\\n To 100 King St W\""));
		TestApp.waitFor(() -> text(map, R.id.TextViewRouteDescription).equals("Alternate to\n To 100 King ..."));
		// a failed call ends the search, and the earlier reply is not taken again
		String url = TAConfigurations.getConfigurations().getString("Url");
		TAConfigurations.getConfigurations().setString("Url", "http://127.0.0.1:9/"); // server unreachable
		map.findViewById(R.id.ImageButtonGetAltRoute).performClick();
		TestApp.waitFor(() -> "Checking canceled".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Cannot get alternate routes at the moment. Please try again later.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		TAConfigurations.getConfigurations().setString("Url", url);
		// After the route is stopped, pressing the button again leaves alert suppression off.
		TARoutes.stopProfileAction();
		map.findViewById(R.id.ImageButtonGetAltRoute).performClick();
		assertFalse(TAContext.isSuppressAlertsEnabled());
	}

	@Test
	public void myRoutesOpensTheRoutesAndTheirAnswerOffersNotifications() {
		TestApp.home();
		TestApp.fix(TestApp.LAT, TestApp.LON);
		// With destinations disabled the My Destinations button is hidden.
		TAConfigurations.getConfigurations().setString("EnableFeatureDestinations", "false");
		MapActivity map = open();
		assertFalse(shown(map, R.id.ImageButtonMyDestinations));
		map.findViewById(R.id.ImageButtonMyRoutes).performClick();
		IntentForResult routes = shadowOf(map).getNextStartedActivityForResult();
		// RoutesActivity is started with request code 1; answering with result code 14 turns
		// highway traffic off and shows a Tips dialog whose positive button opens
		// NotificationCentreAddOrEditActivity.
		assertEquals(RoutesActivity.class.getName() + " 1", routes.intent.getComponent().getClassName() + " " + routes.requestCode);
		shadowOf(map).receiveResult(routes.intent, 14, null);
		assertFalse(((ToggleButton) map.findViewById(R.id.ToggleButtonHwyTraffic)).isChecked());
		AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tips", shadowOf(tips).getTitle());
		started();
		tips.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertEquals(".NotificationCentreAddOrEditActivity", started());
	}

	@Test
	public void recordButtonRecordsOrOpensTheNotifications() {
		MapActivity map = map();
		assertEquals("Record", text(map, R.id.btn_record_in_map));
		map.findViewById(R.id.btn_record_in_map).performClick();
		// Recording creates a profile named "Route 1" and relabels the button Stop; a second press
		// turns it back to Record.
		TestApp.waitFor(() -> text(map, R.id.btn_record_in_map).equals("Stop"));
		assertTrue(lastSent("add_profile").contains("\"name\":\"Route 1\""));
		map.findViewById(R.id.btn_record_in_map).performClick();
		assertEquals("Record", text(map, R.id.btn_record_in_map));
		// With personal push notifications enabled, a newly opened map relabels the button and
		// opens NotificationCentreActivity with it.
		TAConfigurations.getConfigurations().setString("PersonalPushNotificationEnable", "true");
		MapActivity again = open();
		assertEquals("Notifications", text(again, R.id.btn_record_in_map));
		again.findViewById(R.id.btn_record_in_map).performClick();
		assertEquals(".NotificationCentreActivity", started());
	}

	@Test
	public void bannerAdTapIsReportedAndOpensTheAdvertiser() {
		MapActivity map = map();
		assertTrue(shown(map, R.id.iv_ad_banner));
		started();
		// One tap both opens the advertiser's link and posts click_banner_ad with ad id 1.
		map.findViewById(R.id.iv_ad_banner).performClick();
		assertEquals("android.intent.action.VIEW http://www.example.com/", started());
		TestApp.waitFor(() -> lastSent("click_banner_ad").contains("\"ad_id\":1"));
	}

	@Test
	public void poiMarkersOpenTheirPageAndAreReported() {
		MapActivity map = map();
		TestApp.waitFor(() -> map.poiOverlay != null);
		started();
		// The tap lands five pixels above the POI's projected point; the marker opens its link and
		// posts track_ad_click with id poi2.
		Point coffee = pixel(map, 43.6426, -79.3871);
		coffee.offset(0, -5);
		touch(map.findViewById(R.id.mapView), coffee, coffee);
		assertEquals("android.intent.action.VIEW http://www.example.com/", started());
		TestApp.waitFor(() -> lastSent("track_ad_click").contains("\"id\":\"poi2\""));
	}

	@Test
	public void mediaBarPlaysOpensTheChannelsAndVolumeMovesBothStreams() {
		MapActivity map = map();
		assertEquals("The Commuters\nMorning Drive", text(map, R.id.tv_mapmode_media_now_playing));
		map.findViewById(R.id.btn_mapmode_media_play).performClick();
		assertTrue(CurrentMediaPlayer.getInstance().isPlaying());
		// an alert clip pauses the music: a missing or failing clip is passed over, and stopping or the last clip's end gives the music back
		shadowOf((AudioManager) map.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
		// clip.mp3 is registered with the shadow player as 1000 ms long; unplayable.mp3 has no
		// media info, so the shadow player cannot play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The null entry comes first, clip.mp3 pauses the music, and stopAndClearPlayer resumes
		// it.
		TAAlerts.addClipsToClipsStack(new Vector<Object>(Arrays.asList(null, "clip.mp3")));
		assertFalse(CurrentMediaPlayer.getInstance().isPlaying());
		TAAlerts.stopAndClearPlayer();
		assertTrue(CurrentMediaPlayer.getInstance().isPlaying());
		TAAlerts.addClipsToClipsStack(new Vector<Object>(Arrays.asList("unplayable.mp3", "clip.mp3")));
		assertFalse(CurrentMediaPlayer.getInstance().isPlaying());
		// One more second reaches clip.mp3's end, which resumes the music and shows the pause icon
		// on the play button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(CurrentMediaPlayer.getInstance().isPlaying());
		assertEquals(android.R.drawable.ic_media_pause, shadowOf(((ImageButton) map.findViewById(R.id.btn_mapmode_media_play)).getDrawable()).getCreatedFromResId());
		// The tab button hides and then shows the media bar.
		map.findViewById(R.id.tb_tab).performClick();
		assertFalse(shown(map, R.id.layout_mapmode_media));
		map.findViewById(R.id.tb_tab).performClick();
		assertTrue(shown(map, R.id.layout_mapmode_media));
		started();
		map.findViewById(R.id.layout_mapmode_bottom).performClick();
		assertEquals(".media.MediaChannelsFragmentActivity", started());
		// Setting the rocker to 3 sets both the DTMF and music streams to 3; volume up raises both
		// to 4 and moves the rocker with them.
		AudioManager audio = (AudioManager) map.getSystemService(Context.AUDIO_SERVICE);
		((SeekBar) map.findViewById(R.id.sb_volume_rocker)).setProgress(3);
		assertEquals("3 3", audio.getStreamVolume(AudioManager.STREAM_DTMF) + " " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		map.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals("4 4 4", audio.getStreamVolume(AudioManager.STREAM_DTMF) + " " + audio.getStreamVolume(AudioManager.STREAM_MUSIC) + " "
				+ ((SeekBar) map.findViewById(R.id.sb_volume_rocker)).getProgress());
		close(); // a closed map no longer follows the player
		// next() still succeeds after close, but the destroyed map's now-playing text stays as it
		// was.
		assertTrue(CurrentMediaPlayer.next());
		assertEquals("The Commuters\nMorning Drive", text(map, R.id.tv_mapmode_media_now_playing));
	}

	@Test
	public void optionsMenuOpensEachScreenAndSettingsRecentreOnReturn() {
		MapActivity map = map();
		started();
		// clickMenuItem gives true when the item was handled.
		assertTrue(shadowOf(map).clickMenuItem(R.id.mi_feedback));
		assertEquals(".FeedbackActivity", started());
		shadowOf(map).clickMenuItem(R.id.mi_tutorial);
		assertEquals(".TutorialActivity", started());
		// Exit starts no screen.
		shadowOf(map).clickMenuItem(R.id.mi_exit);
		assertNull(started());
		shadowOf(map).clickMenuItem(R.id.mi_terms_of_use);
		assertEquals("android.intent.action.VIEW " + TAConfigurations.getConfigurations().getString("terms_url"), started());
		// Settings is started with request code 1616; RESULT_OK recentres the map at zoom 10 on
		// 43653200,-79383200 microdegrees and shows the content again.
		map.findViewById(R.id.btn_map_mode).performClick();
		shadowOf(map).clickMenuItem(R.id.mi_settings);
		IntentForResult settings = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName() + " 1616", settings.intent.getComponent().getClassName() + " " + settings.requestCode);
		shadowOf(map).receiveResult(settings.intent, Activity.RESULT_OK, null);
		MapView view = (MapView) map.findViewById(R.id.mapView);
		assertEquals("10 43653200,-79383200", view.getZoomLevel() + " " + view.getMapCenter());
		assertTrue(shown(map, R.id.content));
	}

	@Test
	public void pushAlertViewRouteRunsTheRoute() throws Exception {
		TestApp.home();
		// The payload's timeout lies a minute ahead; opening notification 1 starts another screen
		// before the map, so TestApp.next comes before nextMap.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload",
				"{\"timeout\":\"" + (System.currentTimeMillis() + 60000) + "\",\"message\":\"Crash on the 401\",\"profileId\":\"profile77\",\"routeName\":\"Home route\",\"travelTime\":\"20\"}"));
		TestApp.idle();
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(notifications).getNotification(1).contentIntent.send();
		TestApp.next();
		MapActivity map = nextMap();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Title and message are joined with a pipe; travelTime 20 becomes "Travel time: 20 min".
		assertEquals("Traffic Alert!|Crash on the 401\n\nTravel time: 20 min", shadowOf(alert).getTitle() + "|" + shadowOf(alert).getMessage());
		// Accepting runs profile77 under its route name, turns highway traffic off, stores under
		// the key profile77 a number within 60000 of the current time, and recentres at zoom 10.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertEquals("Home route", text(map, R.id.TextViewRouteDescription));
		assertEquals("profile77", TARoutes.getRunningProfileID());
		assertFalse(((ToggleButton) map.findViewById(R.id.ToggleButtonHwyTraffic)).isChecked());
		assertTrue(System.currentTimeMillis() - Long.parseLong(TAConfigurations.getConfigurations().getString("profile77")) < 60000);
		MapView view = (MapView) map.findViewById(R.id.mapView);
		assertEquals("10 43653200,-79383200", view.getZoomLevel() + " " + view.getMapCenter());
	}

	@Test
	public void surveyLaterNotInterestedWithAReasonAndJoinAreSent() {
		map();
		// Each survey answer is posted to PostUserActionRequest.htm, and each reopened map shows
		// the survey dialog again.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnLater).performClick();
		TestApp.waitFor(() -> lastSent("PostUserActionRequest.htm").contains("\"buttonname\":\"LATER\""));
		open();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnNotInterested).performClick();
		TestApp.waitFor(() -> "Reason".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// Item 1 of the reason list is sent as notinterestedreason "2".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestApp.waitFor(() -> lastSent("PostUserActionRequest.htm").contains("\"buttonname\":\"NOTINTERESTED\",\"notinterestedreason\":\"2\""));
		open();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnJoin).performClick();
		TestApp.waitFor(() -> lastSent("PostUserActionRequest.htm").contains("\"buttonname\":\"JOIN\""));
		assertEquals("Survey registration will be presented at the end of your trip before you exit the application",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Joining also shows a message about registration at trip end and sets the user status to
		// REGISTERED.
		assertEquals("REGISTERED", TAContext.getUser_status());
	}
}
