/*
 * Lists the current hotspots and opens route finding for the one tapped. onCreate copies
 * CurrentHotspots into a list for MyPOIArrayAdapter, whose rows show each name. A tap looks the
 * hotspot up again in CurrentHotspots by row position and passes its name and address to
 * RouteFinderActivity. The map button closes this screen.
 */
package com.ixbenix.rock95.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbenix.rock95.android.json.Hotspots;

import java.util.ArrayList;

public class POIActivity extends Activity {

	@Override
	public void onResume() {
		super.onResume();
		TAContext.setCurrentActivity(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.layout_poi);
		TAContext.setCurrentActivity(this);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		// The adapter gets this copy, so row positions match CurrentHotspots only while that
		// source keeps the same order.
		ArrayList<Hotspots> hotspotsArrayList = new ArrayList<Hotspots>();
		for (Hotspots hotspot : CurrentHotspots.getHotspots()) {
			hotspotsArrayList.add(hotspot);
		}
		ListAdapter adapter = new MyPOIArrayAdapter(POIActivity.this, hotspotsArrayList);

		ListView poisListView = (ListView) findViewById(R.id.lv_hotspots);
		poisListView.setAdapter(adapter);

		poisListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				Intent routeFinderIntent = new Intent(TAContext.getAppContext(), RouteFinderActivity.class);
				// Position indexes CurrentHotspots directly, not the adapter's list, so both must
				// line up.
				routeFinderIntent.putExtra("hotspotName", CurrentHotspots.getHotspot(position).getName());
				routeFinderIntent.putExtra("hotspotAddress", CurrentHotspots.getHotspot(position).getAddress());

				startActivity(routeFinderIntent);

			}
		});

		// finds view id for map button
		findViewById(R.id.btn_map).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new Intent(TAContext.getAppContext(), MapActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Finishing returns to the activity below this one on the back stack.
				finish();
			}

		});

	}

	/**
	 * Row adapter over the hotspot copy; each row is a list_item_poi layout whose tvChild shows
	 * the hotspot's name.
	 */
	class MyPOIArrayAdapter extends ArrayAdapter<Hotspots> {

		private final Context context;
		private final ArrayList<Hotspots> pois;

		public MyPOIArrayAdapter(Context context, ArrayList<Hotspots> values) {
			super(context, R.layout.list_item_poi, values);
			this.context = context;
			this.pois = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// convertView is not used, so every call inflates a fresh row; attachToRoot is false
			// because the list attaches it.
			View rowView = inflater.inflate(R.layout.list_item_poi, parent, false);
			TextView textView = (TextView) rowView.findViewById(R.id.tvChild);
			textView.setText((pois.get(position)).getName());

			return rowView;

		}
	}

}
