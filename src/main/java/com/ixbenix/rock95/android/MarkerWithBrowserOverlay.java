package com.ixbenix.rock95.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * POI marker; a tap reports the click to the server and opens the POI's page in the browser.
 */
public class MarkerWithBrowserOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();
	private Context context;
	private String id;
	private String icon;
	private String url;

	public MarkerWithBrowserOverlay(Drawable defaultMarker, Context context, String id, String icon, String url) {
		// boundCenterBottom anchors the marker's bottom centre on the point, so the pin's tip sits
		// on the POI.
		super(boundCenterBottom(defaultMarker));
		this.context = context;
		this.id = id;
		this.icon = icon;
		this.url = url;
	}

	public void addOverlay(OverlayItem overlay) {
		m_overlays.add(overlay);
		// populate() must follow every add: ItemizedOverlay re-reads size() and createItem() only
		// then. Without it the new item is neither drawn nor tappable.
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
		// The click report goes over the network, so it runs on its own thread. A failure there is
		// dropped and does not stop the page from opening.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ServerDelegate.postTrackAdClick(id, icon, url);
				} catch (TAException e) {}
			}
		}).start();
		// A POI without a url is only reported; one without a scheme gets "http://".
		if (url != null && !url.equalsIgnoreCase("")) {
			String pageUrl = url;
			if (!(pageUrl.startsWith("http://") || pageUrl.startsWith("https://"))) {
				pageUrl = "http://" + pageUrl;
			}
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl));
			context.startActivity(browserIntent);
		}
		// The tap is always consumed, whether or not a page was opened.
		return true;
	}
}
