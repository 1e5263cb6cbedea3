/*
 * Hosts a tabbed music-library browser whose four tabs are each a separate activity: artists,
 * albums, songs and genres. Like the other media screens, it registers itself with TAContext and
 * sets no-title, keep-screen-on and show-over-lock-screen window flags.
 */
package com.ixbenix.rock95.android.media;

import android.app.TabActivity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;

import com.ixbenix.rock95.android.TAContext;

public class MusicLibraryActivity extends TabActivity {
	SimpleCursorAdapter musicList;
	MediaPlayer myMediaPlayer;
	int currentPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAContext.setCurrentActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		// The tab tags run from tab1 to tab4 in display order, and the first tab added becomes the
		// selected one.
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost
				.newTabSpec("tab1")
				.setIndicator("Artists")
				.setContent(new Intent(this, ArtistsListActivity.class)));

		tabHost.addTab(tabHost
				.newTabSpec("tab2")
				.setIndicator("Albums")
				.setContent(new Intent(this, AlbumsListActivity.class)));

		tabHost.addTab(tabHost
				.newTabSpec("tab3")
				.setIndicator("Songs")
				.setContent(new Intent(this, SongsListActivity.class)));

		tabHost.addTab(tabHost
				.newTabSpec("tab4")
				.setIndicator("Genres")
				.setContent(new Intent(this, GenresListActivity.class)));
	}
}
