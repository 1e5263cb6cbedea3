/*
 * Drives the traffic report and voice recorder screens, with Microphone standing in for
 * MediaRecorder so a recording writes a file and reports the amplitude the test sets. Report
 * screens are reached home, live traffic, report button, at a position set just before; requests
 * are checked by parsing the body the test server received at the index counted beforehand,
 * unwrapping user_call_request when present. Voice tests advance time with the main looper's
 * idleFor and check the countdown text, the meter drawable, music muting on the shadow
 * AudioManager, the upload and the file's removal.
 */
package com.ixbenix.rock95.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixbenix.rock95.android.fragments.SeeLiveTrafficFragmentActivity;

/**
 * Registers Microphone for every test here, so MediaRecorder calls reach it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Microphone.class)
public class ReportTest {

	/** Home -> live traffic, at a fix of (lat, TestApp.LON). */
	private static Activity liveTraffic(double lat) {
		MainActivity home = TestApp.home();
		// The fix is set before the button so live traffic starts at that position.
		TestApp.fix(lat, TestApp.LON);
		home.findViewById(R.id.btn_see_live_traffic).performClick();
		return TestApp.open(SeeLiveTrafficFragmentActivity.class);
	}

	private static ReportActivity report(Activity live) {
		live.findViewById(R.id.ImageButtonReportTraffic).performClick();
		return (ReportActivity) TestApp.open(ReportActivity.class);
	}

	private static int count(String endpoint) {
		return TestApp.server().received(endpoint).size();
	}

	/** The request the server got after the given count of earlier ones. */
	private static JsonObject sent(String endpoint, int before) {
		// Takes index before, the first request after the count, not the latest: with before 3 it
		// reads the fourth body.
		TestApp.waitFor(() -> count(endpoint) > before);
		JsonObject o = JsonParser.parseString(TestApp.server().received(endpoint).get(before)).getAsJsonObject();
		return o.has("user_call_request") ? o.getAsJsonObject("user_call_request") : o;
	}

	private static AudioManager audio() {
		return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
	}

	private static int meter(Activity voice) {
		// Compares by the resource a drawable was made from, so the result matches R.drawable IDs.
		return shadowOf(((ImageView) voice.findViewById(R.id.iv_voice_frequency)).getDrawable()).getCreatedFromResId();
	}

	private static String timer(Activity voice) {
		return ((TextView) voice.findViewById(R.id.tv_timer)).getText().toString();
	}

	/** Lets the voice report record for the given seconds once it has started recording. */
	private static VoiceRecorderActivity record(Activity voice, int level, int seconds) {
		// Set before waiting so getMaxAmplitude returns it from the first sample; a timer text
		// starting "00:" marks recording as started.
		Microphone.level = level;
		TestApp.waitFor(() -> timer(voice).startsWith("00:"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		return (VoiceRecorderActivity) voice;
	}

	@Test
	public void accidentFromLiveTrafficIsSentWithPositionThenThanksAndCloses() {
		int before = count("report_from_user");
		ReportActivity report = report(liveTraffic(TestApp.LAT));
		report.findViewById(R.id.btn_accident).performClick();
		JsonObject sent = sent("report_from_user", before);
		// The accident button sends rep_id 2, with the fix as lat and log.
		assertEquals(2, sent.get("rep_id").getAsInt());
		assertEquals(TestApp.LAT, sent.get("lat").getAsDouble(), 1e-6);
		assertEquals(TestApp.LON, sent.get("log").getAsDouble(), 1e-6);
		assertTrue(sent.get("route_id").getAsString().startsWith(TAContext.getHashedDeviceID() + "|"));
		TextView thanks = (TextView) report.findViewById(R.id.tv_report_appreciation_text);
		assertEquals(View.VISIBLE, thanks.getVisibility());
		assertEquals("Thank you! Your report helps other drivers.", thanks.getText().toString());
		assertEquals(View.GONE, report.findViewById(R.id.report_buttons).getVisibility());
		// After the thanks and hidden buttons, the screen closes by itself.
		TestApp.waitFor(report::isFinishing);
	}

	@Test
	public void wrongAlertSendsTheAlertJustPlayedAndAnUntouchedReportScreenCloses() {
		double lat = TestApp.LAT + 0.2;
		int reports = count("report_from_user");
		Object before = TrafficState.getCurrentTrafficState();
		Activity live = liveTraffic(lat);
		// Waits until the live traffic screen has replaced the traffic state, so its first poll is
		// done.
		TestApp.waitFor(() -> TrafficState.getCurrentTrafficState() != before);
		report(live).findViewById(R.id.btn_slow_traffic).performClick();
		assertEquals(4, sent("report_from_user", reports).get("rep_id").getAsInt());
		// the next poll brings the report back as an alert (the first one raced the screen's start)
		TrafficState.startTimer();
		TestApp.waitFor(() -> !TestApp.server().received("slow_traffic.mp3").isEmpty());
		// The alert just played is the first ID in the current state's alert list.
		String played = TrafficState.getCurrentTrafficState().getAlerts().getAlertsIDList()[0];
		report(live).findViewById(R.id.btn_wrong_alert).performClick();
		JsonObject sent = sent("report_from_user", reports + 1);
		// The wrong-alert button sends rep_id 5 and lists the played alert by its identifier.
		assertEquals(5, sent.get("rep_id").getAsInt());
		assertEquals(lat, sent.get("lat").getAsDouble(), 1e-6);
		assertEquals(played, sent.getAsJsonArray("played_alerts").get(0).getAsJsonObject().get("alert_identifier").getAsString());

		ReportActivity untouched = report(live);
		assertFalse(untouched.isFinishing());
		// A report screen left untouched closes on its own, and the count shows it sent nothing.
		TestApp.waitFor(untouched::isFinishing);
		assertEquals(reports + 2, count("report_from_user"));
	}

	@Test
	public void voiceReportSpeaksRecordsWithMeterAndUploadsWhenLongAndLoud() {
		int before = count("uploadReportTrafficAudio");
		double lat = TestApp.LAT + 0.4;
		ReportActivity report = report(liveTraffic(lat));
		// Music playing makes the recorder mute the music stream while it speaks and records.
		shadowOf(audio()).setIsMusicActive(true);
		report.findViewById(R.id.btn_call_to_report).performClick();
		VoiceRecorderActivity voice = record(TestApp.open(VoiceRecorderActivity.class), 9000, 6);
		assertTrue(audio().isStreamMute(AudioManager.STREAM_MUSIC));
		assertFalse(TestApp.server().received("long_voice_record_description.mp3").isEmpty());
		assertFalse(TestApp.server().received("voice_record_beep.mp3").isEmpty());
		// The timer counts down: six seconds in it reads 00:24, or 00:23 if a tick lands first.
		assertTrue(timer(voice).matches("00:2[34]"));
		// A level of 9000 shows the voice_frequency2 meter image.
		assertEquals(R.drawable.voice_frequency2, meter(voice));

		voice.findViewById(R.id.btn_send).performClick();
		JsonObject sent = sent("uploadReportTrafficAudio", before);
		assertEquals("VoiceReport", sent.get("type").getAsString());
		assertEquals(1, sent.get("reportid").getAsInt());
		assertEquals(lat, sent.get("latitude").getAsDouble(), 1e-6);
		// The uploaded filename is the path the recorder wrote, which is deleted once sent.
		assertEquals(Microphone.path, sent.get("filename").getAsString());
		TestApp.waitFor(() -> "Voice message sent. Thank you.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(voice.isFinishing());
		assertFalse(audio().isStreamMute(AudioManager.STREAM_MUSIC));
		TestApp.waitFor(() -> !new File(Microphone.path).exists());
	}

	@Test
	public void quietOrShortRecordingsAreDroppedTimeoutSendsCancelRestoresMusicAndLongDescriptionStopsAtMax() {
		TestApp.home();
		int before = count("uploadReportTrafficAudio");
		Intent intent = new Intent(TAContext.getAppContext(), VoiceRecorderActivity.class);
		// Silence at level 0: sending still thanks the driver but drops the file, and the count at
		// the end shows no upload.
		Activity quiet = record(TestApp.show(intent), 0, 6);
		quiet.findViewById(R.id.btn_send).performClick();
		assertEquals("Voice message sent. Thank you.", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Microphone.path).exists());
		// Two seconds is too short: the screen closes and the file is removed without an upload.
		Activity brief = record(TestApp.show(intent), 9000, 2);
		brief.findViewById(R.id.btn_send).performClick();
		assertTrue(brief.isFinishing());
		assertFalse(new File(Microphone.path).exists());
		// Thirty-one seconds runs past the countdown, which stops recording and uploads on its
		// own: the one upload of this test.
		Activity timedOut = record(TestApp.show(intent), 9000, 31);
		assertTrue(timedOut.isFinishing());
		sent("uploadReportTrafficAudio", before);
		// The long description's play count is 3, and after the three recordings above the fourth
		// gets the short one.
		assertEquals(3, TAConfigurations.getConfigurations().getInt("PlayLongVoiceRecordDescriptionCount"));

		shadowOf(audio()).setIsMusicActive(true);
		Activity cancelled = record(TestApp.show(intent), 9000, 1);
		assertTrue(audio().isStreamMute(AudioManager.STREAM_MUSIC));
		assertFalse(TestApp.server().received("short_voice_record_description.mp3").isEmpty());
		// Cancelling unmutes the music and closes without uploading.
		cancelled.findViewById(R.id.btn_cancel).performClick();
		assertFalse(audio().isStreamMute(AudioManager.STREAM_MUSIC));
		assertTrue(cancelled.isFinishing());
		assertEquals(before + 1, count("uploadReportTrafficAudio"));

		// an upload the server refuses is reported, not thanked for
		String url = TAConfigurations.getConfigurations().getString("Url");
		Activity refused = record(TestApp.show(intent), 9000, 6);
		// Points uploads at a bad address so the server refuses; the Url must be restored before
		// later screens read it.
		TAConfigurations.getConfigurations().setString("Url", url + "down-");
		refused.findViewById(R.id.btn_send).performClick();
		TestApp.waitFor(() -> "Voice message could not be sent.".equals(ShadowToast.getTextOfLatestToast()));
		TAConfigurations.getConfigurations().setString("Url", url);

		// leaving by home mid-recording stops the countdown with the recorder and lets the music
		// play until the screen is back
		ActivityController<VoiceRecorderActivity> left = Robolectric.buildActivity(VoiceRecorderActivity.class, intent).setup();
		record(left.get(), 9000, 1);
		// Pausing stops the countdown and recorder and unmutes music; the second of idling shows
		// it stays unmuted.
		left.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(audio().isStreamMute(AudioManager.STREAM_MUSIC));
		left.resume();
		assertTrue(audio().isStreamMute(AudioManager.STREAM_MUSIC));
		left.get().findViewById(R.id.btn_cancel).performClick();
	}

	@Test
	public void closedReportScreensLeaveNoTimerRunning() {
		TestApp.home();
		// The threads alive before, so only threads these screens start are checked.
		Set<Thread> earlier = Thread.getAllStackTraces().keySet();
		ActivityController<ReportActivity> thanked = Robolectric.buildActivity(ReportActivity.class).setup();
		// A sent report shows thanks and schedules a close, which destroying the screen must
		// cancel.
		thanked.get().findViewById(R.id.btn_construction).performClick();
		thanked.pause().stop().destroy();
		Robolectric.buildActivity(ReportActivity.class).setup().pause().stop().destroy();
		// java.util.Timer names its thread "Timer-" and a number, so a new one still alive means a
		// timer was left running.
		TestApp.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().startsWith("Timer-") && !earlier.contains(t)));
	}
}
