/*
 * Lists the media items of one station, chosen by the channel, section and station indices passed
 * in the starting intent. The station's header image is loaded in the background, and the title
 * and description are filled from the selected station. Tapping the item that is already playing
 * just opens the player. Tapping any other item starts playback of the whole list from that
 * position, logs its title and opens the player with the same three indices. On resume the list is
 * redrawn so row state matches the current playback and downloads.
 */
package com.ixbenix.rock95.android.media;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixbenix.rock95.android.R;
import com.ixbenix.rock95.android.TAContext;
import com.ixbenix.rock95.android.Utilities;
import com.ixbenix.rock95.android.json.Items;
import com.ixbenix.rock95.android.json.Stations;

import java.util.ArrayList;

public class MediaItemsFragmentActivity extends Activity {
	private ArrayList<Items> items;
	private ListView mediaItemsListView;
	private ItemsArrayAdapter adapter;
	private TextView titleTextView;
	private TextView stationDescriptionTextView;
	private ImageView mediaStationImageView;
	private ProgressBar progressBar;
	private Stations selectedStation;
	private ImageView backImageView;
	private Button nowPlayingButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAContext.setCurrentActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // These numbered log lines trace progress through onCreate and onResume under one tag.
        Log.d("mediatag", "1...");
		setContentView(R.layout.layout_media_items);
		
		Log.d("mediatag", "2...");
		
		titleTextView = (TextView) findViewById(R.id.textView1);
		stationDescriptionTextView = (TextView) findViewById(R.id.tv_station_description);
		mediaItemsListView = (ListView) findViewById(R.id.lv_items);
		nowPlayingButton = (Button) findViewById(R.id.btn_now_playing);
		
		Log.d("mediatag", "3...");
		
		nowPlayingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utilities.addUiEvent("V14B03");
				
				Intent intent = new Intent(TAContext.getAppContext(), MediaPlayerFragmentActivity.class);
   		    	
				startActivity(intent);
			}
		});
		
		Log.d("mediatag", "4...");

		items = new ArrayList<Items>();
		
		// The station and its items are looked up only when a station index was passed; the
		// channel and section indices default to 0.
		if (getIntent().hasExtra("stationsIndex")) {
			selectedStation = CurrentMediaChannelConfig
					.getStations(
							getIntent().getIntExtra("channelsIndex", 0),
							getIntent().getIntExtra("sectionsIndex", 0))[getIntent()
							.getIntExtra("stationsIndex", 0)];

			Items[] stationItems = CurrentMediaChannelConfig.getItems(
					getIntent().getIntExtra("channelsIndex", 0), 
					getIntent().getIntExtra("sectionsIndex", 0),
					getIntent().getIntExtra("stationsIndex", 0));

			// Items are copied in config order, so a list position is also an index into the
			// config's item array.
			for (int i = 0; i < stationItems.length; i++) {
				items.add(stationItems[i]);
			}
		}
		
		Log.d("mediatag", "5...");

		adapter = new ItemsArrayAdapter(this,
				items);
		mediaItemsListView.setAdapter(adapter);
		mediaStationImageView = (ImageView) findViewById(R.id.iv_station_image);
		progressBar = (ProgressBar) findViewById(R.id.progressBarItem);
		
		Log.d("mediatag", "6...");

		// The header image view and progress bar are passed to a background task along with the
		// station's image value.
		new Utilities.DownloadMediaImageTask(mediaStationImageView, progressBar,
				selectedStation.getImage()).execute();
		
		Log.d("mediatag", "7...");
		
		backImageView = (ImageView) findViewById(R.id.iv_back);

		backImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		Log.d("mediatag", "8...");
		
		mediaItemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Titles are compared ignoring case, the same test the adapter uses for its
				// playing indicator.
				if (items.get(position).getTitle().equalsIgnoreCase(CurrentMediaPlayer.getMediaTitle())) {
					Intent intent = new Intent(TAContext.getAppContext(), MediaPlayerFragmentActivity.class);
					startActivity(intent);
				} else {
					// The whole list is handed to the player with the start position, so later
					// items can follow from it.
					CurrentMediaPlayer.playMedia(items, position);
					CurrentMediaPlayer.setMediaStationArt(selectedStation.getImage());
					
					// The title is read again from the config at the same indices, which gives the
					// same item because of the in-order copy above.
					Utilities.addUiEvent(CurrentMediaChannelConfig
							.getItems(
									MediaItemsFragmentActivity.this.getIntent()
											.getIntExtra("channelsIndex", 0),
									MediaItemsFragmentActivity.this.getIntent()
											.getIntExtra("sectionsIndex", 0),
									MediaItemsFragmentActivity.this.getIntent()
											.getIntExtra("stationsIndex", 0))[position]
							.getTitle());
					
					Log.d("mediatag", "items position = " + position);

					Intent intent = new Intent(TAContext.getAppContext(), MediaPlayerFragmentActivity.class);
					// The same indices are passed on so the player can find the station it came
					// from.
					intent.putExtra("channelsIndex", getIntent().getIntExtra(
									"channelsIndex", 0));
					intent.putExtra("sectionsIndex", getIntent().getIntExtra(
									"sectionsIndex", 0));
					intent.putExtra("stationsIndex", getIntent().getIntExtra(
									"stationsIndex", 0));
					
					startActivity(intent);
				}
			}
		});
		
		Log.d("mediatag", "9...");

		titleTextView.setText(selectedStation.getTitle());
		stationDescriptionTextView.setText(selectedStation.getDescription());
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    Log.d("mediatag", "10...");
	    // Rows are redrawn so the playing indicator and the download controls show changes made
	    // while this screen was hidden.
	    adapter.notifyDataSetChanged();
	    
	    Log.d("mediatag", "11...");
	}
	
	@Override
    public void onBackPressed() {
            super.onBackPressed();
            // The back event is logged after the default back handling.
            Utilities.addUiEvent("V14B02");
            finish();
    }
}
