/*
 * Robolectric tests that drive single screens through clicks, menu items and back presses, then
 * check what each screen shows, which screen or intent it starts, and the result code it returns.
 * Small static helpers do the common steps: reaching the map from home, tapping a view and letting
 * queued work run, rendering the tutorial's page controls as one string, and building explicit
 * intents. The tests also borrow back and click from SettingsTest. Robolectric does not hand one
 * screen's result to the screen that started it, so the tests pass results across with
 * receiveResult.
 */
package com.ixbenix.rock95.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ixbenix.rock95.android.fragments.DestinationRouteSelectionFragmentActivity;
import com.ixbenix.rock95.android.fragments.DestinationSingleActivity;
import com.ixbenix.rock95.android.media.MediaPlayerFragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Goes home first, then opens the media player screen and clicks its map-mode button. The cast
	 * holds only if that click started a MapActivity.
	 */
	static MapActivity map() {
		TestApp.home();
		TestApp.show(new Intent(RuntimeEnvironment.getApplication(), MediaPlayerFragmentActivity.class)).findViewById(R.id.btn_map_mode).performClick();
		return (MapActivity) TestApp.next();
	}

	/**
	 * Clicks the view with the given id, then calls TestApp.idle so work the click posted has run
	 * before the test asserts. An id not on the screen makes findViewById return null and the
	 * click throw.
	 */
	static void tap(Activity screen, int id) {
		screen.findViewById(id).performClick();
		TestApp.idle();
	}

	/**
	 * Builds a string such as "2 of 4:Previous Next": the page label and a colon, then the text of
	 * each of back, continue and done that is VISIBLE. Each text is followed by a space, in that
	 * order, and trim drops the last space.
	 */
	static String pageControls(Activity tutorial) {
		String shown = ((TextView) tutorial.findViewById(R.id.txt_page_no)).getText() + ":";
		for (int id : new int[] { R.id.btn_back, R.id.btn_continue, R.id.btn_done })
			shown += tutorial.findViewById(id).getVisibility() == View.VISIBLE ? ((TextView) tutorial.findViewById(id)).getText() + " " : "";
		return shown.trim();
	}

	static Intent intent(Class<?> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen);
	}

	@Test
	public void mapNewsButtonShowsTheNewsPageUntilBack() {
		tap(map(), R.id.ImageButtonCheckNews);
		NewsFeedActivity news = (NewsFeedActivity) TestApp.next();
		WebView page = (WebView) news.findViewById(R.id.webView1);
		// The news page URL is the server's base URL plus /news, read as the last URL the WebView
		// shadow recorded.
		assertEquals(TestApp.server().getBaseUrl() + "/news", shadowOf(page).getLastLoadedUrl());
		assertTrue(page.getSettings().getJavaScriptEnabled());
		// Back is sent as a key event, so the activity's own key handling decides to finish.
		SettingsTest.back(news);
		assertTrue(news.isFinishing());
	}

	@Test
	public void tutorialFromTheMapMenuPagesThroughToDone() {
		shadowOf(map()).clickMenuItem(R.id.mi_tutorial);
		TutorialActivity tutorial = (TutorialActivity) TestApp.next();
		// Page 1 shows only Next. Previous appears from page 2 on, and Done replaces Next on the
		// last page.
		assertEquals("1 of 4:Next", pageControls(tutorial));
		tap(tutorial, R.id.btn_continue);
		assertEquals("2 of 4:Previous Next", pageControls(tutorial));
		tap(tutorial, R.id.btn_continue);
		// These two taps take page 2 to page 4.
		tap(tutorial, R.id.btn_continue);
		assertEquals("4 of 4:Previous Done", pageControls(tutorial));
		tap(tutorial, R.id.btn_back);
		assertEquals("3 of 4:Previous Next", pageControls(tutorial));
		tap(tutorial, R.id.btn_continue);
		tap(tutorial, R.id.btn_done);
		assertTrue(tutorial.isFinishing());
		// Done finishes the tutorial with RESULT_OK, which the What's New test relies on.
		assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
	}

	@Test
	public void whatsNewSkipsOrClosesAfterTheTutorialButNotAfterItsBack() {
		TestApp.launch();
		Activity whatsNew = TestApp.show(intent(WhatsNewActivity.class));
		tap(whatsNew, R.id.btn_tutorial);
		Activity tutorial = TestApp.next();
		// Backing out of the tutorial must leave What's New open once that result is handed over.
		tutorial.onBackPressed();
		shadowOf(whatsNew).receiveResult(tutorial.getIntent(), shadowOf(tutorial).getResultCode(), null);
		assertFalse(whatsNew.isFinishing());
		tap(whatsNew, R.id.btn_tutorial);
		tutorial = TestApp.next();
		// Skip in the tutorial returns a result that makes What's New finish.
		tap(tutorial, R.id.btn_skip);
		shadowOf(whatsNew).receiveResult(tutorial.getIntent(), shadowOf(tutorial).getResultCode(), null);
		assertTrue(whatsNew.isFinishing());
		// A fresh What's New also closes on its own skip button, without the tutorial.
		whatsNew = TestApp.show(intent(WhatsNewActivity.class));
		tap(whatsNew, R.id.btn_skip);
		assertTrue(whatsNew.isFinishing());
	}

	@Test
	public void notificationCentreGuideClosesByDoneOrBack() {
		TestApp.launch();
		Activity guide = TestApp.show(intent(NotificationCentreGuideActivity.class));
		tap(guide, R.id.btn_done);
		assertTrue(guide.isFinishing());
		guide = TestApp.show(intent(NotificationCentreGuideActivity.class));
		guide.onBackPressed();
		assertTrue(guide.isFinishing());
	}

	@Test
	public void destinationMapOpensWithoutAnAddress() {
		TestApp.launch();
		Activity single = TestApp.show(intent(DestinationSingleActivity.class));
		// Opened without any destination extras, the address label stays empty.
		assertEquals("", ((TextView) single.findViewById(R.id.txt_destination_address)).getText().toString());
	}

	@Test
	public void feedbackFromTheDrawerHandsTheTextToAMailApp() {
		TestApp.home();
		// The drawer item at position 5 opens the feedback screen.
		MainActivity.mDrawerList.performItemClick(null, 5, 5);
		Activity feedback = TestApp.next();
		((EditText) feedback.findViewById(R.id.txt_feedback_desc)).setText("Exit ramp missing");
		tap(feedback, R.id.btn_send);
		// The mail intent is read from the EXTRA_INTENT extra of the intent that was started, so
		// what is started wraps it.
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO + " mailto:", mail.getAction() + " " + mail.getData());
		assertEquals("Rock95 Traffic feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body is the typed text, a blank line, then the app version.
		assertEquals("Exit ramp missing\n\n" + TAContext.getAppVersion(), mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void routeSettingsChangeMakesRouteSelectionLookTheRoutesUpAgain() {
		TestApp.home();
		// The destination is passed as name, address, latitude and longitude extras; longitude
		// goes under the key destinationLog.
		Intent selection = intent(DestinationRouteSelectionFragmentActivity.class).putExtra("destinationName", "Work")
				.putExtra("destinationAddress", "100 Queen St W, Toronto").putExtra("destinationLat", 43.6534).putExtra("destinationLog", -79.3841);
		Activity routes = TestApp.show(selection);
		tap(routes, R.id.iv_route_settings);
		Activity settings = TestApp.next();
		settings.onBackPressed();
		// Back without a change returns RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
		tap(routes, R.id.iv_route_settings);
		settings = TestApp.next();
		// Toggling one option makes back return RESULT_OK.
		SettingsTest.click(settings, "Avoid toll routes");
		settings.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		// Counts the route lookups so far, so the wait below is for the one the result sets off.
		final int lookups = TestApp.server().received("findRoutes").size();
		shadowOf(routes).receiveResult(settings.getIntent(), Activity.RESULT_OK, null);
		// The new lookup may reach the server later, so the test polls the request count.
		TestApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TestApp.server().received("findRoutes").size() > lookups;
			}
		});
		// Index lookups is the first request after the count above. Its JSON body must carry tolls
		// avoided and highways not avoided.
		String lookup = TestApp.server().received("findRoutes").get(lookups);
		assertTrue(lookup, lookup.contains("\"no_tolls\":true") && lookup.contains("\"no_hwys\":false"));
		// The selection screen finishes and starts itself again, keeping the same destination
		// address.
		assertTrue(routes.isFinishing());
		Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DestinationRouteSelectionFragmentActivity.class.getName() + " 100 Queen St W, Toronto",
				again.getComponent().getClassName() + " " + again.getStringExtra("destinationAddress"));
	}
}
