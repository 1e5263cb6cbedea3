/*
 * Shows one destination on a map and offers actions on it. The address comes in as the
 * "destinationAddress" intent extra. onCreate geocodes it to a single pin and zooms in, or keeps
 * the configured city centre when there is no address or no match. The same string fills the
 * read-only address field of the save-as-favourite dialog, goes to RouteFinderActivity as both
 * extras, and is shown in the address text view. Saving a favourite appends a DestinationProfile
 * to the shared favourites list in CurrentDestinationsList and refreshes the DestinationsFragment
 * adapter.
 */
package com.ixbenix.rock95.android.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.ixbenix.rock95.android.ClickStreamV2;
import com.ixbenix.rock95.android.GUIUtilities;
import com.ixbenix.rock95.android.MarkerOverlay;
import com.ixbenix.rock95.android.R;
import com.ixbenix.rock95.android.RouteFinderActivity;
import com.ixbenix.rock95.android.TAConfigurations;
import com.ixbenix.rock95.android.TAContext;
import com.ixbenix.rock95.android.json.DestinationProfile;
import com.readystatesoftware.maps.TapControlledMapView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class DestinationSingleActivity extends MapActivity {
	public static int selectedRoute;
	/**
	 * MapActivity requires this method; false reports that no route is being displayed.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}
	private String destinationAddress;
	TapControlledMapView mapView;
	protected MarkerOverlay endOverlay = null;
	List<Overlay> mapOverlays;
	
	Drawable drawable;
	
	@Override
	protected void onStop() {
		super.onStop();
		ClickStreamV2.onEndSession(DestinationSingleActivity.this);
	}

	@Override
	public void onResume() {
		ClickStreamV2.onStartSession(DestinationSingleActivity.this);
		
		TAContext.setCurrentActivity(this);
		super.onResume();
	}
	
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// While this activity is in front, the volume keys adjust the DTMF stream.
		this.setVolumeControlStream(AudioManager.STREAM_DTMF);
		
		// A window feature must be requested before setContentView runs, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Together these three flags keep the screen on and let the activity show over the lock
		// screen and dismiss it.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		
		setContentView(R.layout.layout_destination_single3);
		
		mapView = (TapControlledMapView) findViewById(R.id.mapView);
		
		mapView.setBuiltInZoomControls(false);
		
		mapView.getController().setZoom(TAConfigurations.getConfigurations().getInt("Zoom-Android"));
		// The map API takes coordinates as integer microdegrees: a configured latitude of 43.65
		// becomes 43650000, and the cast drops any fraction past six decimals.
		mapView.getController().setCenter(new GeoPoint((int) (TAConfigurations.getConfigurations().getDouble("CityLat")*1E6), (int) (TAConfigurations.getConfigurations().getDouble("CityLon")*1E6)));
		
		mapOverlays = mapView.getOverlays();
		
		destinationAddress = getIntent().getStringExtra("destinationAddress");
		Geocoder gcd = new Geocoder(getBaseContext(), Locale.getDefault());
		
		try {
			// Asks for at most one match. No address or no match leaves the city-centred view and
			// adds no pin.
			List<Address> addresses = destinationAddress == null ? null : gcd.getFromLocationName(destinationAddress, 1);
			
			if (addresses != null && !addresses.isEmpty()) {
				double latitude = addresses.get(0).getLatitude();
				double longitude = addresses.get(0).getLongitude();
				
				drawable = getResources().getDrawable(R.drawable.endpin);
				endOverlay = new MarkerOverlay(drawable, DestinationSingleActivity.this, mapView, "end pin");
				GeoPoint gPoint = new GeoPoint((int)(latitude*1E6), (int)(longitude*1E6));
				OverlayItem endOverlayItem = new OverlayItem(gPoint, null, null);
				
				endOverlay.addOverlay(endOverlayItem);
				mapOverlays.add(endOverlay);
				
				GUIUtilities.showText("End address added.", Toast.LENGTH_SHORT);
				// The map is redrawn once the pan animation ends. The zoom to 17 on the next line
				// is applied as soon as the animation starts.
				mapView.getController().animateTo(gPoint, new Runnable() {
					public void run() {
						mapView.invalidate();
					}
				});
				mapView.getController().setZoom(17);
			}
		} catch (IOException e1) {
			// A geocoder failure only prints the trace. The map stays on the city centre with no
			// pin, and the buttons below are still wired.
			e1.printStackTrace();
		}
		
		// back button
		ImageView backImageView = (ImageView) findViewById(R.id.btn_back);
		backImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		// add to favourite
		final ImageView favouriteDestinationImageView = (ImageView) findViewById(R.id.iv_favourite_destination);
		favouriteDestinationImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				final Dialog dialog = new Dialog(arg0.getContext());
	    		
	    		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    		dialog.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
	    		
	    		dialog.setContentView(R.layout.dialog_setup_step1);
	    		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	    		
	    		final TextView favouriteNameTextView = (TextView) dialog.findViewById(R.id.txt_favourite_name);
	    		final AutoCompleteTextView favouriteAddressTextView = (AutoCompleteTextView) dialog.findViewById(R.id.txt_favourite_address);
	    		TextView skipThisTextView = (TextView) dialog.findViewById(R.id.txt_skip_this);
	    		final Button saveAsFavouriteButton = (Button) dialog.findViewById(R.id.btn_save_as_favourite);
	    		TextView favouriteLabelTextView = (TextView) dialog.findViewById(R.id.tv_favourite_label);
	    		
	    		skipThisTextView.setText("Cancel");
	    		skipThisTextView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
	    		
	    		favouriteLabelTextView.setText("Add Another Favourite Destination");
	    		
	    		// The address comes from the intent and the field is disabled, so the user types
	    		// only the name. If the extra is missing the field is empty, and saving does
	    		// nothing.
	    		favouriteAddressTextView.setText(destinationAddress);
	    		favouriteAddressTextView.setEnabled(false);
	    		
	    		saveAsFavouriteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// If either field is empty, the tap is ignored and the dialog stays open.
						if(favouriteNameTextView.getText().toString().isEmpty() || favouriteAddressTextView.getText().toString().isEmpty()) {
							// nothing to save
						}
						else {
							// save the favourite destination
							DestinationProfile destinationProfile = new DestinationProfile();
							destinationProfile.setName(favouriteNameTextView.getText().toString());
							destinationProfile.setAddress(favouriteAddressTextView.getText().toString());
							
							// If the list holds exactly one entry whose id is "-1", that entry is
							// dropped first, so the new favourite ends up alone in the list;
							// otherwise the new favourite is simply appended.
							if(CurrentDestinationsList.getUserFavouriteDestinations().size() == 1 && CurrentDestinationsList.getUserFavouriteDestinations().get(0).getDestination_id().equalsIgnoreCase("-1"))
								CurrentDestinationsList.getUserFavouriteDestinations().clear();
							
							CurrentDestinationsList.getUserFavouriteDestinations().add(destinationProfile);
							// The adapter is reached through a static field of
							// DestinationsFragment, so the favourites list redraws with the new
							// entry.
							DestinationsFragment.favouriteExpandableListAdapter.notifyDataSetChanged();
							
							dialog.dismiss();
							
							// The star turns on only after a successful save; cancelling leaves it
							// unchanged.
							favouriteDestinationImageView.setImageResource(R.drawable.btn_star_big_on);
						}
					}
	    		});
	    		
	    		favouriteNameTextView.setText("");
	    		favouriteNameTextView.requestFocus();
	    		
	    		dialog.show();
			}
		});
		
		// get traffic routes
		Button getTrafficRoutesButton = (Button) findViewById(R.id.btn_get_traffic_routes);
		getTrafficRoutesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The address is sent as the hotspot name too, because this screen has no separate
				// name for it.
				Intent intent = new Intent(getBaseContext(), RouteFinderActivity.class);
				intent.putExtra("hotspotName", destinationAddress);
				intent.putExtra("hotspotAddress", destinationAddress);
				
				startActivity(intent);
			}
		});
		
		// show destination address
		TextView destinationAddressTextView = (TextView) findViewById(R.id.txt_destination_address);
		destinationAddressTextView.setText(destinationAddress);
	}
}
