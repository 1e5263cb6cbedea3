/*
 * Robolectric tests of the peer-to-peer prompt screens. A second driver is simulated by posting
 * JSON to the test server: reports, voice answers and likes. This app's own traffic poll then
 * opens a prompt screen, and the tests drive its buttons and timeouts by clicking and by moving
 * the main looper's clock. home() must run first in each test, because it stores the latitude that
 * every other-driver request sends. Each test puts its location at its own offset from
 * TestApp.LAT. The static TrafficState.previousMinutes is shared across tests, so it is reset
 * before each one and set back 30 minutes to allow another prompt.
 */
package com.ixbenix.rock95.android.fragments;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixbenix.rock95.android.MainActivity;
import com.ixbenix.rock95.android.Microphone;
import com.ixbenix.rock95.android.R;
import com.ixbenix.rock95.android.ServerDelegate;
import com.ixbenix.rock95.android.TAConfigurations;
import com.ixbenix.rock95.android.TestApp;
import com.ixbenix.rock95.android.TrafficState;

/**
 * Microphone is installed as a shadow, so the tests set its static level before recording and read
 * its static path to find the recorded file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Microphone.class)
public class P2PTest {

	/**
	 * The main activity opened by home(); its live-traffic button is the way into the prompt
	 * screens.
	 */
	private MainActivity home;
	/**
	 * Latitude of this test's location; otherDriverReports and otherDriversPrompt send it so the
	 * other driver stands exactly where this app does.
	 */
	private double lat;

	/** As in a new process, no prompt has been shown yet (the static clock of the prompt interval). */
	@Before
	public void newProcess() {
		// Being static, a value moved back by an earlier test would otherwise carry over into the
		// next one.
		TrafficState.previousMinutes = 0;
	}

	/** What another driver's app sends the server; returns the reply. */
	private static JsonObject otherDriver(String endpoint, String json) throws Exception {
		// setDoOutput makes the connection a POST carrying the JSON body; reading the input stream
		// sends it and parses the whole reply as a single JSON object.
		HttpURLConnection c = (HttpURLConnection) new URL(TestApp.server().getBaseUrl() + "/" + endpoint).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(json.getBytes(UTF_8));
		return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), UTF_8)).getAsJsonObject();
	}

	private JsonObject otherDriverReports() throws Exception {
		// Report type 2 is the same one home(..., true) posts for this app, and the first test's
		// screen shows it as "Accident reported"; "log" is the longitude key these requests use.
		return otherDriver("report_from_user", "{user_call_request:{phone_id:'other',rep_id:2,lat:" + lat + ",log:" + TestApp.LON + "}}");
	}

	/** The prompt the other driver's traffic poll here gets. */
	private JsonObject otherDriversPrompt() throws Exception {
		// The poll runs at the same spot with ALLOW_P2P true; only the "prompt" member is
		// returned, from which the tests read screen_id, caller_id and call_mp3.
		return otherDriver("get_traffic", "{get_traffic_request:{route_id:'other|1',ALLOW_P2P:true,lat:" + lat + ",log:" + TestApp.LON
				+ "}}").getAsJsonObject("prompt");
	}

	/** The app at home with a fix at (lat, TestApp.LON); with ours, it has reported an accident there. */
	private void home(double lat, boolean ours) throws Exception {
		// Stored before anything else because the other-driver helpers read this field.
		this.lat = lat;
		home = TestApp.home();
		TestApp.fix(lat, TestApp.LON);
		if (ours) {
			// Counting first lets the wait below recognise this particular report arriving, rather
			// than one sent earlier in the test.
			int before = count("report_from_user");
			ServerDelegate.postUserCallRequest(2, "");
			TestApp.waitFor(() -> count("report_from_user") > before);
		}
	}

	/** Opens live traffic, whose traffic poll brings the P2P screen. */
	private JungoFragmentActivity p2pFromLiveTraffic() {
		home.findViewById(R.id.btn_see_live_traffic).performClick();
		TestApp.open(SeeLiveTrafficFragmentActivity.class);
		// Clicking the button starts SeeLiveTrafficFragmentActivity, whose traffic poll then
		// starts the prompt screen that is returned here.
		return (JungoFragmentActivity) TestApp.open(JungoFragmentActivity.class);
	}

	/**
	 * Number of requests the test server has received on the endpoint so far; tests take it before
	 * an action so they can pick out the requests that action causes.
	 */
	private static int count(String endpoint) {
		return TestApp.server().received(endpoint).size();
	}

	/**
	 * Waits for more than `before` requests and parses the one at index `before`, the first one
	 * after the count was taken. For example, with before = 3 it waits for a fourth request and
	 * reads get(3). Feedback bodies wrapped in user_report_feedback are unwrapped; other bodies
	 * are returned whole.
	 */
	private static JsonObject sent(String endpoint, int before) {
		TestApp.waitFor(() -> count(endpoint) > before);
		JsonObject o = JsonParser.parseString(TestApp.server().received(endpoint).get(before)).getAsJsonObject();
		return o.has("user_report_feedback") ? o.getAsJsonObject("user_report_feedback") : o;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Advances the main looper's clock, running every countdown and timeout that falls due within
	 * that span.
	 */
	private static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void promptForANearbyReportIsAcceptedRecordedAndSentBackToItsReporter() throws Exception {
		// The other driver reports at exactly this app's location, and the poll started from live
		// traffic turns that report into a prompt.
		home(TestApp.LAT, false);
		otherDriverReports();
		int before = count("uploadReportTrafficAudio");
		home.findViewById(R.id.btn_see_live_traffic).performClick();
		TestApp.open(SeeLiveTrafficFragmentActivity.class);
		TestApp.waitFor(() -> TrafficState.getCurrentPrompt() != null);
		TrafficState.getCurrentPrompt().setPrompt_duration("60"); // longer than the 30 s the minimum length is set against
		JungoFragmentActivity p2p = (JungoFragmentActivity) TestApp.open(JungoFragmentActivity.class);
		// Before the prompt is accepted it shows the report type and a decline countdown, and Send
		// stays hidden until recording begins.
		assertEquals("Accident reported", text(p2p, R.id.txt_caller));
		assertTrue(text(p2p, R.id.btn_p2p_decline).startsWith("No Thanks ("));
		assertEquals(View.GONE, p2p.findViewById(R.id.btn_p2p_send).getVisibility());

		// Accepting hides Accept and starts recording; with the shadow microphone's level set,
		// Send appears with its own countdown.
		p2p.findViewById(R.id.btn_p2p_accept).performClick();
		assertEquals(View.GONE, p2p.findViewById(R.id.btn_p2p_accept).getVisibility());
		Microphone.level = 9000;
		TestApp.waitFor(() -> text(p2p, R.id.btn_p2p_send).startsWith("Send ("));
		idleFor(6);
		// 60 s of prompt time minus the 6 s idled gives 54; the pattern also accepts 53 in case
		// one tick was counted before the idle.
		assertTrue(text(p2p, R.id.btn_p2p_send).matches("Send \\(5[34]\\)"));
		assertEquals(1, ((LinearLayout) p2p.findViewById(R.id.wave_animation_layout)).getChildCount());
		assertEquals(View.VISIBLE, p2p.findViewById(R.id.wave_animation_layout).getVisibility());
		// Sending uploads the recording as a VoiceReport and closes the screen.
		p2p.findViewById(R.id.btn_p2p_send).performClick();
		JsonObject sent = sent("uploadReportTrafficAudio", before);
		assertEquals("VoiceReport", sent.get("type").getAsString());
		assertTrue(p2p.isFinishing());

		// the recording went with the prompt's caller id: the other driver gets it as the answer to its report
		JsonObject answer = otherDriversPrompt();
		// The other driver's next poll gets a RESPONSE screen whose first mp3 has the name of the
		// file recorded here.
		assertEquals("RESPONSE", answer.get("screen_id").getAsString());
		assertEquals(new File(Microphone.path).getName(), answer.getAsJsonArray("call_mp3").get(0).getAsJsonObject().get("mp3").getAsString());
	}

	@Test
	public void promptIsDeclinedOrDeclinesItselfWhenItsTimeRunsOut() throws Exception {
		// Two reports, one for each prompt this test opens.
		home(TestApp.LAT + 0.6, false);
		otherDriverReports();
		otherDriverReports();
		int uploads = count("uploadReportTrafficAudio");
		JungoFragmentActivity declined = p2pFromLiveTraffic();
		declined.findViewById(R.id.btn_p2p_decline).performClick();
		assertTrue(declined.isFinishing());

		// half an hour on, the next poll may prompt again
		TrafficState.previousMinutes -= 30;
		// Moving previousMinutes back makes the last prompt look half an hour old; startTimer then
		// runs the next poll, which may prompt again.
		TrafficState.startTimer();
		JungoFragmentActivity ignored = (JungoFragmentActivity) TestApp.open(JungoFragmentActivity.class);
		// Left alone, the screen is still open at 29 s and has closed by 31 s: it declines itself
		// at about 30 s.
		idleFor(29);
		assertFalse(ignored.isFinishing());
		idleFor(2);
		assertTrue(ignored.isFinishing());
		// Neither declining nor timing out uploads anything.
		assertEquals(uploads, count("uploadReportTrafficAudio"));
	}

	@Test
	public void responseToOurReportIsLikedOrReportedAsAbuseAndOffersNoShareWithoutFacebook() throws Exception {
		home(TestApp.LAT + 0.2, true);
		// home(..., true) already posted this app's report, so the other driver's poll is prompted
		// with that report's caller_id.
		String ourReport = otherDriversPrompt().get("caller_id").getAsString();
		// Two answers to the same report, one for the screen that is liked and one for the screen
		// that is reported as abuse.
		for (int i = 0; i < 2; i++)
			otherDriver("uploadReportTrafficAudio", "{request:{deviceId:'other',filename:'/sdcard/answer" + i + ".m4a',type:'VoiceReport',reportid:1,caller_id:'"
					+ ourReport + "',latitude:" + lat + ",longitude:" + TestApp.LON + "}}");
		int feedback = count("user_report_feedback");
		JungoFragmentActivity liked = p2pFromLiveTraffic();
		assertEquals("Traffic report from a driver", text(liked, R.id.txt_caller));
		// A response to this app's own report offers no Share and no Accept.
		assertEquals(View.GONE, liked.findViewById(R.id.btn_p2p_share).getVisibility());
		assertEquals(View.GONE, liked.findViewById(R.id.btn_p2p_accept).getVisibility());
		liked.findViewById(R.id.btn_p2p_like).performClick();
		JsonObject like = sent("user_report_feedback", feedback);
		assertEquals("LIKE", like.get("report_type").getAsString());
		assertTrue(liked.isFinishing());
		// After a like, the other driver's next poll is told with a FEEDBACK screen.
		assertEquals("FEEDBACK", otherDriversPrompt().get("screen_id").getAsString());

		TrafficState.startTimer(); // the next poll
		JungoFragmentActivity abused = (JungoFragmentActivity) TestApp.open(JungoFragmentActivity.class);
		abused.findViewById(R.id.btn_p2p_report_abuse).performClick();
		// This is the second feedback request after the count, so it is read at index feedback +
		// 1.
		JsonObject abuse = sent("user_report_feedback", feedback + 1);
		assertEquals("ABUSE", abuse.get("report_type").getAsString());
		assertTrue(abused.isFinishing());
	}

	@Test
	public void feedbackOnOurReportIsDismissedOrDismissesItself() throws Exception {
		// home(..., true) has this app report; the other driver then likes that report twice,
		// giving one feedback prompt for each screen opened below.
		home(TestApp.LAT + 0.4, true);
		String ourReport = otherDriversPrompt().get("caller_id").getAsString();
		for (int i = 0; i < 2; i++)
			otherDriver("user_report_feedback", "{user_report_feedback:{device_id:'other',report_type:'LIKE',caller_id:'" + ourReport + "'}}");
		JungoFragmentActivity feedback = p2pFromLiveTraffic();
		assertEquals("A driver liked your traffic report", text(feedback, R.id.txt_caller));
		// A feedback prompt shows only a Dismiss countdown; Like is not offered.
		assertTrue(text(feedback, R.id.btn_p2p_dismiss).startsWith("Dismiss ("));
		assertEquals(View.GONE, feedback.findViewById(R.id.btn_p2p_like).getVisibility());
		// With no click, the feedback screen closes itself after about 30 s.
		idleFor(31);
		assertTrue(feedback.isFinishing());

		TrafficState.startTimer(); // the next poll
		JungoFragmentActivity dismissed = (JungoFragmentActivity) TestApp.open(JungoFragmentActivity.class);
		dismissed.findViewById(R.id.btn_p2p_dismiss).performClick();
		assertTrue(dismissed.isFinishing());

		// recreated (rotation, restore), a screen finds its prompt taken and closes
		assertTrue(Robolectric.buildActivity(JungoFragmentActivity.class).setup(new Bundle()).get().isFinishing());
		// With no prompt left, both screen classes, when built from a saved-state bundle, finish
		// as soon as they are set up.
		assertTrue(Robolectric.buildActivity(P2PFragmentActivity.class).setup(new Bundle()).get().isFinishing());
	}

	@Test
	public void recordingLeftByBackOrCancelIsDroppedUnsent() throws Exception {
		// Four reports give four prompts: three that are left while recording and one whose upload
		// fails.
		home(TestApp.LAT + 0.8, false);
		for (int i = 0; i < 4; i++)
			otherDriverReports();
		int uploads = count("uploadReportTrafficAudio");
		Microphone.level = 9000;
		home.findViewById(R.id.btn_see_live_traffic).performClick();
		TestApp.open(SeeLiveTrafficFragmentActivity.class);
		// The first two screens are JungoFragmentActivity, left by Back and then by Cancel; the
		// third is P2PFragmentActivity, left by Cancel.
		int[] leave = { R.id.btn_back_layout, R.id.btn_p2p_cancel, R.id.btn_p2p_cancel };
		for (int i = 0; i < 3; i++) {
			TestApp.waitFor(() -> TrafficState.getCurrentPrompt() != null);
			Class<? extends Activity> screen = i < 2 ? JungoFragmentActivity.class : P2PFragmentActivity.class;
			// The screen is built through a controller so the test can run pause, stop and destroy
			// on it explicitly.
			ActivityController<? extends Activity> p2p = Robolectric.buildActivity(screen).setup();
			p2p.get().findViewById(R.id.btn_p2p_accept).performClick();
			TestApp.waitFor(() -> text(p2p.get(), R.id.btn_p2p_send).startsWith("Send ("));
			p2p.get().findViewById(leave[i]).performClick();
			p2p.pause().stop().destroy();
			// Leaving while recording deletes the file at Microphone.path instead of uploading it.
			assertFalse(new File(Microphone.path).exists());
			TrafficState.previousMinutes -= 30;
			TrafficState.startTimer(); // the next poll
		}
		// a recording whose upload fails is told as not sent
		TestApp.waitFor(() -> TrafficState.getCurrentPrompt() != null);
		JungoFragmentActivity failed = (JungoFragmentActivity) TestApp.open(JungoFragmentActivity.class);
		failed.findViewById(R.id.btn_p2p_accept).performClick();
		TestApp.waitFor(() -> text(failed, R.id.btn_p2p_send).startsWith("Send ("));
		idleFor(6);
		// Nothing listens on port 9 of the local host, so the upload fails and a toast reports
		// that the message was not sent.
		TAConfigurations.getConfigurations().setString("Url", "http://127.0.0.1:9/"); // server unreachable
		failed.findViewById(R.id.btn_p2p_send).performClick();
		TestApp.waitFor(() -> "Voice message could not be sent.".equals(ShadowToast.getTextOfLatestToast()));
		idleFor(31);
		// Even after the prompt's time has run out, the server has received no new upload.
		assertEquals(uploads, count("uploadReportTrafficAudio"));
	}
}
