// Stand-in for android-mapviewballoons (com.readystatesoftware.mapviewballoons): an ItemizedOverlay whose tapped item opens a balloon (title and snippet, made in code) above its marker on the MapView; one balloon is open on the map at a time, and tapping it calls onBalloonTap.
package com.readystatesoftware.mapviewballoons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	// The map's single-tap callback comes after the tap that opened a balloon; hideAllBalloons ignores it for this long.
	private static final long BALLOON_INFLATION_TIME = 300;
	private static boolean isInflating;
	private static final Runnable finishBalloonInflation = new Runnable() {
		public void run() {
			isInflating = false;
		}
	};

	private final MapView mapView;
	private final int bottomOffset;
	private LinearLayout balloonView;
	private TextView title;
	private TextView snippet;
	private boolean showClose = true;
	private boolean showDisclosure;
	private boolean snapToCenter = true;
	private int currentFocusedIndex = -1;
	private Item currentFocusedItem;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
		// The balloon's bottom rests on the top of the marker.
		bottomOffset = defaultMarker.getBounds().top;
	}

	public void setShowClose(boolean showClose) {
		this.showClose = showClose;
	}

	public void setShowDisclosure(boolean showDisclosure) {
		this.showDisclosure = showDisclosure;
	}

	public void setSnapToCenter(boolean snapToCenter) {
		this.snapToCenter = snapToCenter;
	}

	protected void onBalloonOpen(int index) {
	}

	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	@Override
	public final boolean onTap(int index) {
		mapView.removeCallbacks(finishBalloonInflation);
		isInflating = true;
		mapView.postDelayed(finishBalloonInflation, BALLOON_INFLATION_TIME);
		currentFocusedIndex = index;
		currentFocusedItem = getItem(index);
		onBalloonOpen(index);
		showBalloon();
		// The library pans the map to the item with an animation, while this stub jumps there at
		// once.
		if (snapToCenter)
			mapView.getController().setCenter(currentFocusedItem.getPoint());
		return true;
	}

	public void hideAllBalloons() {
		if (isInflating)
			return;
		hideOtherBalloons();
		hideBalloon();
		currentFocusedIndex = -1;
	}

	public void bringBalloonToFront() {
		if (balloonView != null)
			balloonView.bringToFront();
	}

	private void hideBalloon() {
		if (balloonView != null)
			balloonView.setVisibility(View.GONE);
		currentFocusedItem = null;
	}

	private void hideOtherBalloons() {
		for (Overlay overlay : mapView.getOverlays())
			if (overlay instanceof BalloonItemizedOverlay && overlay != this)
				((BalloonItemizedOverlay<?>) overlay).hideBalloon();
	}

	private void showBalloon() {
		hideOtherBalloons();
		MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				currentFocusedItem.getPoint(), 0, bottomOffset, MapView.LayoutParams.BOTTOM_CENTER);
		if (balloonView == null) {
			balloonView = createBalloonView();
			mapView.addView(balloonView, params);
		} else {
			balloonView.setLayoutParams(params);
		}
		title.setText(currentFocusedItem.getTitle());
		snippet.setText(currentFocusedItem.getSnippet());
		balloonView.setVisibility(View.VISIBLE);
	}

	private LinearLayout createBalloonView() {
		Context context = mapView.getContext();
		LinearLayout balloon = new LinearLayout(context);
		balloon.setBackgroundColor(Color.WHITE);
		balloon.setPadding(12, 8, 12, 8);
		balloon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBalloonTap(currentFocusedIndex, currentFocusedItem);
			}
		});
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		title = new TextView(context);
		title.setTextColor(Color.BLACK);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		snippet = new TextView(context);
		snippet.setTextColor(Color.DKGRAY);
		texts.addView(title);
		texts.addView(snippet);
		balloon.addView(texts);
		if (showDisclosure) {
			TextView disclosure = new TextView(context);
			disclosure.setText(" >");
			balloon.addView(disclosure);
		}
		if (showClose) {
			TextView close = new TextView(context);
			close.setText(" X");
			close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					hideBalloon();
				}
			});
			balloon.addView(close);
		}
		return balloon;
	}
}
