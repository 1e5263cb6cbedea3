/*
 * Draws incident pins. A tap on any pin hands the single Mp3 array given at construction to
 * TAAlerts, so every pin in one overlay plays the same clips.
 */
package com.ixbenix.rock95.android;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.ixbenix.rock95.android.json.Mp3;

import java.util.ArrayList;

/**
 * Incident marker; a tap plays the incident's clips in place of anything still queued.
 */
public class MarkerWithAudioOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();
	private Mp3[] mp3s;

	public MarkerWithAudioOverlay(Drawable defaultMarker, Context context, Mp3[] mp3s) {
		// boundCenterBottom sets the marker's bounds so that its bottom centre sits on each item's
		// point.
		super(boundCenterBottom(defaultMarker));
		this.mp3s = mp3s;
	}

	public void addOverlay(OverlayItem overlay) {
		m_overlays.add(overlay);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return m_overlays.get(i);
	}

	@Override
	public int size() {
		return m_overlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		Toast.makeText(TAContext.getAppContext(), "Loading alert... ", Toast.LENGTH_SHORT).show();
		TAAlerts.clearFilesToPlay();
		// processMp3s may download the clips, so it runs off the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// processMp3s reports failure by returning false; showText posts the toast to the
				// main thread, so calling it from this worker thread is fine.
				if (!TAAlerts.processMp3s(mp3s)) {
					GUIUtilities.showText("Error playing alert, please try again later.", Toast.LENGTH_SHORT);
				}
			}
		}).start();
		// Returning true marks the tap as handled.
		return true;
	}
}
