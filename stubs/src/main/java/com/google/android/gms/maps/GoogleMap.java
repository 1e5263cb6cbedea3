// Stand-in for Google Play services maps (com.google.android.gms.maps): keeps the camera and the markers the code adds and calls its listeners when the camera moves, a marker is tapped or the map long-pressed; its view is a plain View that pans on drags while gestures are on.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	private static final float MIN_ZOOM = 2;
	private static final float MAX_ZOOM = 21;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(MIN_ZOOM).build();
	private View view;
	private int markerCount;
	private OnCameraChangeListener onCameraChangeListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnMapLongClickListener onMapLongClickListener;

	GoogleMap() {
	}

	View createView(Context context) {
		// Only drags pan here; pinch and double-tap do not zoom, as they do on the library's map.
		final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (uiSettings.gesturesEnabled)
					moveTo(getProjection().fromScreen(view.getWidth() / 2.0 + distanceX, view.getHeight() / 2.0 + distanceY), camera.zoom);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				clickMarkerAt(e.getX(), e.getY());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (onMapLongClickListener != null)
					onMapLongClickListener.onMapLongClick(getProjection().fromScreen(e.getX(), e.getY()));
			}
		});
		view = new View(context) {
			// Once laid out, the map reports its camera, as the library's map does when it loads.
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				if (oldw == 0 && oldh == 0)
					cameraChanged();
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				detector.onTouchEvent(event);
				return true;
			}
		};
		view.setBackgroundColor(0xFFE5E3DF);
		return view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/**
	 * Fixed here; the library's maximum depends on map type and location.
	 */
	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
	}

	public void moveCamera(CameraUpdate update) {
		if (update.bounds == null)
			moveTo(update.position.target, update.position.zoom);
		else
			moveTo(update.bounds, update.padding);
	}

	// There is no animation: the camera moves at once.
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + markerCount++, options, markers);
		markers.add(marker);
		return marker;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		onMapLongClickListener = listener;
	}

	private void moveTo(LatLng target, float zoom) {
		camera = new CameraPosition.Builder().target(target).zoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom))).build();
		cameraChanged();
	}

	// Centres the bounds and picks the zoom at which they fill the view less the padding on each side.
	private void moveTo(LatLngBounds bounds, int padding) {
		if (view.getWidth() == 0 || view.getHeight() == 0)
			throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
		double tile = Projection.TILE_SIZE * view.getResources().getDisplayMetrics().density;
		double south = Projection.y(bounds.southwest.latitude);
		double north = Projection.y(bounds.northeast.latitude);
		double width = Projection.x(bounds.northeast.longitude) - Projection.x(bounds.southwest.longitude);
		double zoom = Math.min(Math.log((view.getWidth() - 2 * padding) / (tile * width)),
				Math.log((view.getHeight() - 2 * padding) / (tile * (south - north)))) / Math.log(2);
		moveTo(new LatLng(Projection.latitude((south + north) / 2), (bounds.southwest.longitude + bounds.northeast.longitude) / 2), (float) zoom);
	}

	// As on the library's map, the listener hears of a move once the UI thread is free again.
	private void cameraChanged() {
		final CameraPosition position = camera;
		handler.post(new Runnable() {
			public void run() {
				if (onCameraChangeListener != null)
					onCameraChangeListener.onCameraChange(position);
			}
		});
	}

	// The topmost marker under the tap gets it; unless its listener takes it, the camera centres on the marker.
	private void clickMarkerAt(float x, float y) {
		Projection projection = getProjection();
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			if (marker.covers(projection.toScreenLocation(marker.getPosition()), x, y, view.getResources())) {
				// The library would also open the marker's info window; here only the camera
				// moves.
				if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker))
					moveTo(marker.getPosition(), camera.zoom);
				return;
			}
		}
	}
}
