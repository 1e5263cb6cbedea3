/*
 * Renders each channel as a button and routes a tap. The channel named Music Library, compared
 * case-insensitively, opens the local library. Any other channel records a UI event and opens its
 * sections, or shows an error if CurrentMediaChannelConfig has none for it. The adapter's position
 * doubles as the index into CurrentMediaChannelConfig's channel array, so the list handed in must
 * be in the same order as that array.
 */
package com.ixbenix.rock95.android.media;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.ixbenix.rock95.android.GUIUtilities;
import com.ixbenix.rock95.android.R;
import com.ixbenix.rock95.android.Utilities;
import com.ixbenix.rock95.android.json.Channels;

import java.util.ArrayList;

public class ChannelsArrayAdapter extends ArrayAdapter<Channels> {
	private final Context context;
	private final ArrayList<Channels> channels;

	public ChannelsArrayAdapter(Context context, ArrayList<Channels> channels) {
		super(context, R.layout.channel_list_layout, channels);
		this.context = context;
		this.channels = channels;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView = convertView;
		// Inflates the button and caches it in a ViewHolder only for a new row; recycled rows get
		// it back through the tag.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.channel_list_layout, parent, false);
			holder = new ViewHolder();
			
			holder.channelButton = (Button) rowView.findViewById(R.id.button);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		
		holder.channelButton.setText(channels.get(position).getName());
		// The listener is set again on every bind because a recycled button would otherwise keep
		// the listener, and the position, of the row it showed before.
		holder.channelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(channels.get(position).getName().equalsIgnoreCase("Music Library")) {
					Intent intent = new Intent(context, MusicLibraryActivity.class);
					context.startActivity(intent);
				} else {
					Utilities.addUiEvent(channels.get(position).getName());
					Log.d("mediatag", "channels position = "+position);
					if(CurrentMediaChannelConfig.getSections(position) == null) {
						GUIUtilities.showError("Oops, service will be back up momentarily. In the mean time, you may still enjoy local 'Music Library'!");
					} else {
						Intent intent = new Intent(context, MediaSectionsFragmentActivity.class);
						intent.putExtra("channelsIndex", position);
						context.startActivity(intent);
					}
				}
			}
		});

		return rowView;
	}

	@Override
	public Channels getItem(int position) {
		return super.getItem(position);
	}

	static class ViewHolder {
		Button channelButton;
	}
}
