/*
 * Lists the sections and stations of one channel, picked by the channelsIndex extra (0 if absent),
 * in an ExpandableListView whose groups are all expanded and cannot collapse. Tapping a station
 * logs its section and title, then opens MediaItemsFragmentActivity with the channel, section and
 * station indices. The now-playing button opens MediaPlayerFragmentActivity.
 */
package com.ixbenix.rock95.android.media;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbenix.rock95.android.R;
import com.ixbenix.rock95.android.TAContext;
import com.ixbenix.rock95.android.Utilities;
import com.ixbenix.rock95.android.json.Sections;

import java.util.ArrayList;

public class MediaSectionsFragmentActivity extends Activity {

	private TextView titleTextView;
	private ExpandableListView sectionsListView;
	private ImageView backImageView;
	private Button nowPlayingButton;
	private ArrayList<Sections> sections;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAContext.setCurrentActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.layout_media_sections);

		titleTextView = (TextView) findViewById(R.id.textView1);
		sectionsListView = (ExpandableListView) findViewById(R.id.elv_sections);
		backImageView = (ImageView) findViewById(R.id.iv_back);
		nowPlayingButton = (Button) findViewById(R.id.btn_now_playing);

		backImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		nowPlayingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utilities.addUiEvent("V13B02");
				Intent intent = new Intent(
						TAContext.getAppContext(),
						MediaPlayerFragmentActivity.class);
				MediaSectionsFragmentActivity.this.startActivity(intent);
			}
		});

		// The array is copied in order, so a groupPosition equals its index in getSections(). The
		// child click handler relies on this when it looks sections and stations up again by
		// position.
		sections = new ArrayList<Sections>();
		Sections[] channelSections = CurrentMediaChannelConfig.getSections(getIntent().getIntExtra("channelsIndex", 0));
		for (int i = 0; i < channelSections.length; i++) {
			sections.add(channelSections[i]);
		}

		SectionsExpandableListAdapter adapter = new SectionsExpandableListAdapter(
				this, sections);
		sectionsListView.setAdapter(adapter);

		// Groups always stay expanded
		sectionsListView
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						// Returning true consumes the click, so the list never collapses or
						// expands a group.
						return true;
					}
				});

		// Expansion is done after setAdapter, since groups must exist before they can be expanded.
		int count = adapter.getGroupCount();
		for (int position = 0; position < count; position++)
			sectionsListView.expandGroup(position);

		sectionsListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View view, int groupPosition, int childPosition,
							long id) {
						Log.d("mediatag", "channels position = " + getIntent().getIntExtra("channelsIndex", 0));
						Log.d("mediatag", "sections position = " + groupPosition);
						Log.d("mediatag", "stations position = " + childPosition);
						// Logs the section name and the station title as UI events, looked up by
						// the same indices that are passed on.
						Utilities.addUiEvent(CurrentMediaChannelConfig.getSections(getIntent().getIntExtra("channelsIndex", 0))[groupPosition].getName());
						Utilities.addUiEvent(CurrentMediaChannelConfig.getStations(getIntent().getIntExtra("channelsIndex", 0), groupPosition)[childPosition].getTitle());

						Intent intent = new Intent(
								TAContext.getAppContext(),
								MediaItemsFragmentActivity.class);
						// These keys match the ones MediaPlayerFragmentActivity reads from its own
						// intent.
						intent.putExtra("channelsIndex", getIntent().getIntExtra("channelsIndex", 0));
						intent.putExtra("sectionsIndex", groupPosition);
						intent.putExtra("stationsIndex", childPosition);
						MediaSectionsFragmentActivity.this.startActivity(intent);

						return true;
					}
				});

		// The header shows the chosen channel's name; channelsIndex must be a valid index into
		// getChannels().
		titleTextView.setText(CurrentMediaChannelConfig.getChannels()[getIntent().getIntExtra("channelsIndex", 0)].getName());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The back event is logged after super.onBackPressed().
		Utilities.addUiEvent("V13B01");
		finish();
	}
}
