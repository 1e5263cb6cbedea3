// Stand-in for Google Play services maps (com.google.android.gms.maps.model): a marker on a GoogleMap; nothing is drawn, but its icon's place on the screen takes taps.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.List;

public final class Marker {

	private final String id;
	private final List<Marker> owner;
	private LatLng position;
	private String title;
	private BitmapDescriptor icon;
	private final float anchorU;
	private final float anchorV;
	private float rotation;
	private boolean visible;

	// Made by GoogleMap.addMarker; owner is the map's list of markers.
	public Marker(String id, MarkerOptions options, List<Marker> owner) {
		this.id = id;
		this.owner = owner;
		position = options.getPosition();
		title = options.getTitle();
		icon = options.getIcon();
		anchorU = options.getAnchorU();
		anchorV = options.getAnchorV();
		visible = options.isVisible();
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	/**
	 * Only stored; taps are matched against the unrotated icon.
	 */
	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void remove() {
		owner.remove(this);
	}

	// Whether the icon, placed by its anchor on the marker's screen point, covers (x, y). There is no default image, so a marker without an icon covers nothing.
	public boolean covers(Point at, float x, float y, Resources resources) {
		if (!visible || icon == null)
			return false;
		Bitmap image = icon.getBitmap(resources);
		float left = at.x - anchorU * image.getWidth();
		float top = at.y - anchorV * image.getHeight();
		return x >= left && x < left + image.getWidth() && y >= top && y < top + image.getHeight();
	}
}
