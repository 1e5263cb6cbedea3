package com.ixbenix.rock95.android;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Plain pins (start, end, waypoint) drawn with the marker's bottom centre on each point; taps do
 * nothing.
 */
public class MarkerOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();

	public MarkerOverlay(Drawable defaultMarker, Context context) {
		super(boundCenterBottom(defaultMarker));
	}

	/**
	 * The map view and the pin's label ("start pin", "end pin", "waypoint") are not needed to draw
	 * the pin.
	 */
	public MarkerOverlay(Drawable defaultMarker, Context context, MapView mapView, String label) {
		this(defaultMarker, context);
	}

	public void addOverlay(OverlayItem overlay) {
		m_overlays.add(overlay);
		// populate makes the overlay read size and createItem again; without it a newly added pin
		// is not drawn.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		// Indexes run from 0 to size() - 1 over the same list that size counts.
		return m_overlays.get(i);
	}

	@Override
	public int size() {
		return m_overlays.size();
	}
}
