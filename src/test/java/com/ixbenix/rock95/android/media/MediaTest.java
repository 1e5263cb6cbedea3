/*
 * Robolectric tests of the media screens. start() opens the app and waits for the channel
 * configuration from the test server. The tests then go from the channel grid to sections, items
 * and the player, and also cover the music library's tabs, DownloadManager downloads, and playback
 * on ShadowMediaPlayer. Time passes only when idleFor or the looper's idle moves the main looper's
 * clock. Playback state is read from the CurrentMediaPlayer singleton. playItem must register each
 * row's stream with ShadowMediaPlayer before the tap, so the shadow knows each stream's duration
 * and preparation delay.
 */
package com.ixbenix.rock95.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Instrumentation;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixbenix.rock95.android.MapActivity;
import com.ixbenix.rock95.android.R;
import com.ixbenix.rock95.android.ServerDelegate;
import com.ixbenix.rock95.android.TAConfigurations;
import com.ixbenix.rock95.android.TAContext;
import com.ixbenix.rock95.android.TAException;
import com.ixbenix.rock95.android.TestApp;
import com.ixbenix.rock95.android.json.Items;
import com.ixbenix.rock95.android.json.Sections;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	@Test
	public void channelGridFromServerWithMusicLibraryNowPlayingAndBack() {
		Activity channels = channels();
		// The grid holds two channels from the server plus Music Library, and the configuration
		// was asked for through data_api as MediaConfig.
		assertEquals(List.of("News", "Talk", "Music Library"), texts((ViewGroup) channels.findViewById(R.id.gridView1), R.id.button));
		assertTrue(TestApp.server().received("data_api").stream().anyMatch(body -> body.contains("\"MediaConfig\"")));
		channels.findViewById(R.id.btn_now_playing).performClick();
		// Now Playing starts the player screen, and the down arrow closes the grid.
		assertEquals(MediaPlayerFragmentActivity.class.getName(), started().getComponent().getClassName());
		channels.findViewById(R.id.iv_down).performClick();
		assertTrue(channels.isFinishing());
	}

	@Test
	public void withoutTheServerTheChannelsComeFromTheLastServerCopy() {
		start();
		// No server listens on port 9 of the local host, yet the relaunched grid still shows the
		// same three channels.
		TAConfigurations.getConfigurations().setString("MediaUrl", "http://127.0.0.1:9/");
		TestApp.launch();
		Activity channels = TestApp.show(new Intent(TAContext.getAppContext(), MediaChannelsFragmentActivity.class));
		assertEquals(List.of("News", "Talk", "Music Library"), texts((ViewGroup) channels.findViewById(R.id.gridView1), R.id.button));
		// with no copy kept either, the server's silence fails as the request's exception
		TAConfigurations.getConfigurations().setString("MediaConfigChannels", "");
		// readMediaChannelConfig throws TAException.
		assertThrows(TAException.class, () -> ServerDelegate.readMediaChannelConfig());
	}

	@Test
	public void stationsWithImagesThenItemsAndTappedItemPlays() {
		channelButton(channels(), 0).performClick();
		Activity sections = TestApp.next();
		assertEquals("News", text(sections, R.id.textView1));
		ListView list = sections.findViewById(R.id.elv_sections);
		assertEquals(List.of("Local", "City News"), texts(list, R.id.menu_label));
		// a blank-name group's row reused for a named group, and back
		Sections blank = new Sections();
		// The group's name is a single space, which counts as blank.
		blank.setName(" ");
		SectionsExpandableListAdapter adapter = new SectionsExpandableListAdapter(sections,
				new ArrayList<Sections>(List.of(blank, (Sections) ((ExpandableListView) list).getExpandableListAdapter().getGroup(0))));
		// The blank group's view is passed as the recycled view for group 1 and comes back with
		// menu_label set to "Local".
		View named = adapter.getGroupView(1, true, adapter.getGroupView(0, true, null, list), list);
		assertEquals("Local", text(named, R.id.menu_label));
		// Passing the named group's view back for the blank group gives a view with no menu_label.
		assertNull(adapter.getGroupView(0, true, named, list).findViewById(R.id.menu_label));
		ImageView image = list.getChildAt(1).findViewById(R.id.imageView);
		// the server's 16 px picture replaces the layout's 48 px one
		TestApp.waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 16);
		assertFalse(TestApp.server().received("city_news.png").isEmpty());
		// Tapping the second row opens that station's items, with its description and one row per
		// item.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		Activity items = TestApp.next();
		assertEquals("City News", text(items, R.id.textView1));
		assertEquals("Local news, every hour", text(items, R.id.tv_station_description));
		ListView rows = items.findViewById(R.id.lv_items);
		assertEquals(List.of("Morning news", "Evening news"), texts(rows, R.id.tv_title));
		assertTrue(text(rows.getChildAt(0), R.id.tv_created_at).startsWith("Jan 06, 2014 at 12:00AM"));
		// The item's length is shown as 00:10:00, i.e. 600 s.
		assertEquals("00:10:00", text(rows.getChildAt(0), R.id.tv_duration));
		Activity player = playItem(rows, 0);
		assertEquals("Morning news", text(player, R.id.tv_max_media_now_playing));
		assertTrue(CurrentMediaPlayer.getInstance().isPlaying());
		// playItem waits 1 s of buffering and then 5 s of play, so the position reads 0:05.
		assertEquals("0:05", text(player, R.id.tv_media_current_duration));
		assertEquals("00:10:00", text(player, R.id.tv_media_duration));
		player.findViewById(R.id.iv_back).performClick();
		destroy(player);
		idleFor(2);
		// After Back and destroy, 2 more seconds leave the label at 0:05: the destroyed screen no
		// longer updates it.
		assertEquals("0:05", text(player, R.id.tv_media_current_duration));
	}

	@Test
	public void tappingThePlayingItemOpensThePlayerWithoutRestartingIt() {
		start();
		ListView rows = items(0).findViewById(R.id.lv_items);
		playItem(rows, 0);
		// Position is taken before the second tap so the test can show the tap does not restart
		// playback.
		int position = CurrentMediaPlayer.getInstance().getCurrentPosition();
		((ArrayAdapter<?>) rows.getAdapter()).notifyDataSetChanged();
		TestApp.idle();
		// Redrawing the rows marks the playing item.
		assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.iv_is_playing).getVisibility());
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		// The tap opens the player without a stationsIndex extra, while playback keeps its
		// position and keeps playing.
		assertFalse(started().hasExtra("stationsIndex"));
		assertTrue(CurrentMediaPlayer.getInstance().getCurrentPosition() >= position);
		assertTrue(CurrentMediaPlayer.getInstance().isPlaying());
	}

	@Test
	public void playerPlayPausePreviousNextSeekAndMap() {
		start();
		Activity player = playItem((ListView) items(0).findViewById(R.id.lv_items), 0);
		// The same button pauses and then resumes.
		player.findViewById(R.id.btn_max_media_play).performClick();
		assertFalse(CurrentMediaPlayer.getInstance().isPlaying());
		player.findViewById(R.id.btn_max_media_play).performClick();
		assertTrue(CurrentMediaPlayer.getInstance().isPlaying());
		SeekBar seek = player.findViewById(R.id.sb_max_media_seek);
		seek.setProgress(50);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Half of the 10:00 item is 300 s, so seeking to 50 shows 5:00, and the seek bar stays at
		// 50 after the update.
		assertEquals("5:00", text(player, R.id.tv_media_current_duration));
		assertEquals(50, seek.getProgress());
		player.findViewById(R.id.btn_max_media_next).performClick();
		idleFor(2);
		assertEquals("Evening news", text(player, R.id.tv_max_media_now_playing));
		assertEquals("00:15:00", text(player, R.id.tv_media_duration));
		// From Evening news, Next and then Previous lead back to Morning news.
		player.findViewById(R.id.btn_max_media_next).performClick();
		player.findViewById(R.id.btn_max_media_previous).performClick();
		idleFor(2);
		assertEquals("Morning news", text(player, R.id.tv_max_media_now_playing));
		// Previous on the first item keeps Morning news, and it keeps playing.
		player.findViewById(R.id.btn_max_media_previous).performClick();
		idleFor(2);
		assertEquals("Morning news", CurrentMediaPlayer.getMediaTitle());
		assertTrue(CurrentMediaPlayer.getInstance().isPlaying());
		player.findViewById(R.id.btn_map_mode).performClick();
		Intent map = started();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		// The map is started with CLEAR_TOP and SINGLE_TOP together and flagged as coming from
		// media.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, map.getFlags());
		assertTrue(map.getBooleanExtra("isFromMedia", false));
	}

	@Test
	public void downloadedItemLosesItsDownloadButton() throws Exception {
		start();
		ListView rows = items(1).findViewById(R.id.lv_items);
		View row = rows.getChildAt(0);
		row.findViewById(R.id.btn_download).performClick();
		// The click queues a download and shows the row's progress bar.
		assertEquals(View.VISIBLE, row.findViewById(R.id.pb_download).getVisibility());
		DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1);
		assertEquals("Monday show", shadowOf(request).getTitle().toString());
		// The request is not allowed over roaming and saves to ta_Mondayshow20140106.mp3 in a
		// Podcasts directory.
		assertFalse(shadowOf(request).getAllowedOverRoaming());
		File file = new File(shadowOf(request).getDestination().getPath());
		assertEquals("ta_Mondayshow20140106.mp3", file.getName());
		assertEquals("Podcasts", file.getParentFile().getName());
		// the device's download service fetches the file and tells the app
		file.getParentFile().mkdirs();
		try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
			Files.copy(in, file.toPath());
		}
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId()));
		TestApp.idle();
		assertEquals(View.GONE, row.findViewById(R.id.btn_download).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.pb_download).getVisibility());
		// Once the download completes, the download button and progress bar are hidden and no
		// receiver for DOWNLOAD_COMPLETE is left.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
		// A freshly opened items screen also shows no download button for that item.
		rows = items(1).findViewById(R.id.lv_items);
		assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.btn_download).getVisibility());
	}

	@Test
	public void musicLibraryTabsListTheDeviceLibraryAndTappingPlays() {
		channelButton(channels(), 2).performClick();
		Activity library = TestApp.next();
		TabHost tabs = ((TabActivity) library).getTabHost();
		List<String> labels = new ArrayList<String>();
		Set<String> tags = new HashSet<String>();
		// Each tab is selected in turn to read its label and tag.
		for (int i = 0; i < 4; i++) {
			tabs.setCurrentTab(i);
			labels.add(shadowOf(shadowOf(tabs).getCurrentTabSpec()).getIndicatorLabel());
			tags.add(tabs.getCurrentTabTag());
		}
		assertEquals(List.of("Artists", "Albums", "Songs", "Genres"), labels);
		assertEquals(List.of("Lena Park", "The Commuters"), texts(tab(library, 0), android.R.id.text1));
		assertEquals(List.of("Rush Hour", "After Dark"), texts(tab(library, 1), android.R.id.text1));
		assertEquals(List.of("Morning Drive", "Open Road", "Night Shift"), texts(tab(library, 2), android.R.id.text1));
		assertEquals(List.of("Rock", "Jazz"), texts(tab(library, 3), android.R.id.text1));
		String[] expected = { "Lena Park\nNight Shift", "The Commuters\nMorning Drive", "The Commuters\nOpen Road", "Lena Park\nNight Shift" };
		// Each pair is a tab and a row. For example, {0, 0} taps Artists row 0, Lena Park, whose
		// track is shown as "Lena Park\nNight Shift".
		int[][] taps = { { 0, 0 }, { 1, 0 }, { 2, 1 }, { 3, 1 } };
		for (int i = 0; i < taps.length; i++) {
			ListView list = tab(library, taps[i][0]);
			list.performItemClick(list.getChildAt(taps[i][1]), taps[i][1], list.getItemIdAtPosition(taps[i][1]));
			Activity player = TestApp.next();
			assertEquals(expected[i], text(player, R.id.tv_max_media_now_playing));
			assertTrue(CurrentMediaPlayer.getInstance().isPlaying());
		}
		// each tab keeps its own activity
		assertEquals(4, tags.size());
	}

	@Test
	public void musicMovesOnWhenATrackEndsAndStopsAtTheEndOfTheList() {
		channelButton(channels(), 2).performClick();
		Activity library = TestApp.next();
		ListView artists = tab(library, 0);
		// Artists row 1 is The Commuters.
		artists.performItemClick(artists.getChildAt(1), 1, artists.getItemIdAtPosition(1));
		Activity player = TestApp.next();
		// the list is closed while its tracks play
		destroy((Activity) artists.getContext());
		// After 181 s the player has moved on to Open Road by itself, even though the list screen
		// was destroyed.
		idleFor(181);
		assertEquals("The Commuters\nOpen Road", text(player, R.id.tv_max_media_now_playing));
		assertTrue(CurrentMediaPlayer.getInstance().isPlaying());
		// Next on the last track keeps Open Road.
		player.findViewById(R.id.btn_max_media_next).performClick();
		assertEquals("Open Road", CurrentMediaPlayer.getMediaTitle());
		// 206 s later the list has ended and playback has stopped on Open Road.
		idleFor(206);
		assertFalse(CurrentMediaPlayer.getInstance().isPlaying());
		assertEquals("Open Road", CurrentMediaPlayer.getMediaTitle());
		ListView albums = tab(library, 1);
		// Albums row 0 plays a Commuters track; after its list is destroyed, Next still moves on
		// to Open Road.
		albums.performItemClick(albums.getChildAt(0), 0, albums.getItemIdAtPosition(0));
		player = TestApp.next();
		destroy((Activity) albums.getContext());
		player.findViewById(R.id.btn_max_media_next).performClick();
		assertEquals("The Commuters\nOpen Road", text(player, R.id.tv_max_media_now_playing));
	}

	private static Activity channels() {
		start();
		return TestApp.show(new Intent(TAContext.getAppContext(), MediaChannelsFragmentActivity.class));
	}

	/** Starts the app and waits for the server's media channels. */
	private static void start() {
		// The grid depends on the channel configuration being loaded first.
		TestApp.home();
		TestApp.waitFor(() -> CurrentMediaChannelConfig.getChannels().length > 0);
	}

	/** The items screen of the channel's first station, as the sections screen opens it. */
	private static Activity items(int channel) {
		// Opens channel, section and station all at index 0 directly, skipping the screens in
		// between.
		return TestApp.show(new Intent(TAContext.getAppContext(), MediaItemsFragmentActivity.class).putExtra("channelsIndex", channel)
				.putExtra("sectionsIndex", 0).putExtra("stationsIndex", 0));
	}

	/** Taps the row and waits until its stream is buffered (1 s) and has played 5 s. */
	private static Activity playItem(ListView rows, int position) {
		// Each row's duration in seconds becomes milliseconds, with a 1000 ms preparation delay,
		// so the shadow can play any item that Next or Previous reaches.
		for (int i = 0; i < rows.getCount(); i++) {
			Items item = (Items) rows.getItemAtPosition(i);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.getUrl()), new ShadowMediaPlayer.MediaInfo(item.getDuration() * 1000, 1000));
		}
		rows.performItemClick(rows.getChildAt(position), position, position);
		Activity player = TestApp.next();
		// 6100 ms = 1 s of buffering + 5 s of play + 100 ms margin.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6100));
		return player;
	}

	private static Button channelButton(Activity channels, int position) {
		return ((ViewGroup) channels.findViewById(R.id.gridView1)).getChildAt(position).findViewById(R.id.button);
	}

	/** Robolectric's TabHost keeps the tabs' intents but hosts no activity: the tab's activity is started from its intent. */
	private static ListView tab(Activity library, int index) {
		TabHost tabs = ((TabActivity) library).getTabHost();
		tabs.setCurrentTab(index);
		// The tab's content intent is started as its own ListActivity, whose list is returned.
		return ((ListActivity) TestApp.show(shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent())).getListView();
	}

	/** Ends the activity as the device does, which also closes the cursors it manages (Robolectric's activity keeps them). */
	private static void destroy(Activity activity) {
		new Instrumentation().callActivityOnDestroy(activity);
		for (Cursor cursor : shadowOf(activity).getManagedCursors())
			cursor.close();
	}

	private static Intent started() {
		// Takes the next activity start recorded by the shadow application; each call consumes
		// one, so calls must match starts in order.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String text(Object parent, int id) {
		// Accepts either an activity or a view as the parent of the TextView.
		View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/**
	 * Texts of children that contain the id, in child order; children without it are skipped, and
	 * for list views only rows that have been laid out are children.
	 */
	private static List<String> texts(ViewGroup group, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++) {
			TextView text = group.getChildAt(i).findViewById(id);
			if (text != null)
				texts.add(text.getText().toString());
		}
		return texts;
	}
}
