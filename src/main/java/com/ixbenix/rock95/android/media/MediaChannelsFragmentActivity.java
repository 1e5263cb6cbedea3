/*
 * Shows the media channels as a grid, built from the channel configuration plus a fixed "Music
 * Library" entry. The down arrow and the back key both close the screen and log a UI event. The
 * now-playing button opens the player.
 */
package com.ixbenix.rock95.android.media;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.ixbenix.rock95.android.R;
import com.ixbenix.rock95.android.TAContext;
import com.ixbenix.rock95.android.Utilities;
import com.ixbenix.rock95.android.json.Channels;

import java.util.ArrayList;

public class MediaChannelsFragmentActivity extends Activity {
	private GridView gridView;
	private ArrayList<Channels> channels;
	private ImageView downImageView;
	private Button nowPlayingButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Records this screen as the current activity for app-wide code that uses TAContext.
		TAContext.setCurrentActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// These flags keep the screen on and let this screen show over the lock screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.layout_media_channels);
		
		gridView = (GridView) findViewById(R.id.gridView1);
		downImageView = (ImageView) findViewById(R.id.iv_down);
		nowPlayingButton = (Button) findViewById(R.id.btn_now_playing);
		
		downImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		nowPlayingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utilities.addUiEvent("V12B01");
				
				Intent intent = new Intent(TAContext.getAppContext(), MediaPlayerFragmentActivity.class);
   		    	
				startActivity(intent);
			}
		});

		channels = new ArrayList<Channels>();
		
		// With no configured channels, the grid holds only the Music Library entry.
		if (CurrentMediaChannelConfig.getChannels() != null) {
			Channels[] mediaChannelsConfig = CurrentMediaChannelConfig
					.getChannels();

			for (int i = 0; i < mediaChannelsConfig.length; i++) {
				channels.add(mediaChannelsConfig[i]);
			}
		}
		
		// Add Music Library Manually
		Channels musicLibraryChannel = new Channels();
		musicLibraryChannel.setName("Music Library");
		channels.add(musicLibraryChannel);
		
		ChannelsArrayAdapter adapter = new ChannelsArrayAdapter(this,
				channels);
		gridView.setAdapter(adapter);
	}
	
	@Override
    public void onBackPressed() {
            // After the default back handling, a UI event is logged and the screen closes with a
            // slide-down animation.
            super.onBackPressed();
            Utilities.addUiEvent("V12B02");
            finish();
            overridePendingTransition(R.anim.slide_static, R.anim.slide_down);
    }
	
}
