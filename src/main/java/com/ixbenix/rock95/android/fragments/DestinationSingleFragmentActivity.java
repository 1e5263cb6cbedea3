/*
 * Shows one destination passed in through intent extras: a name and address header, a map marker,
 * a button into route selection and a route-settings button. The extras fill the destination
 * fields, which the click handlers and onActivityResult later reuse. Without a "destinationName"
 * extra, the star opens a dialog that adds a new favourite to the shared favourites list at once.
 * It then saves the favourite to the server on a worker thread, registers enter and exit geofences
 * when both geofence flags are on, and takes the entry back out if the save throws TAException.
 * Route settings returning RESULT_OK restart route fetching with the stored toll and highway
 * preferences.
 */
package com.ixbenix.rock95.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixbenix.rock95.android.ClickStreamV2;
import com.ixbenix.rock95.android.CurrentPosition;
import com.ixbenix.rock95.android.GUIUtilities;
import com.ixbenix.rock95.android.R;
import com.ixbenix.rock95.android.RouteSettingsActivity;
import com.ixbenix.rock95.android.ServerDelegate;
import com.ixbenix.rock95.android.TAConfigurations;
import com.ixbenix.rock95.android.TAContext;
import com.ixbenix.rock95.android.TAException;
import com.ixbenix.rock95.android.TARouteManager;
import com.ixbenix.rock95.android.TAToolTip;
import com.ixbenix.rock95.android.Utilities;
import com.ixbenix.rock95.android.geofence.GeofenceRequester;
import com.ixbenix.rock95.android.geofence.SimpleGeofence;
import com.ixbenix.rock95.android.json.AddDestinationProfileResponse;
import com.ixbenix.rock95.android.json.DestinationProfile;
import com.haarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-destination screen; all state comes from the launching intent in onCreate and is only
 * read afterwards by listeners and onActivityResult.
 */
public class DestinationSingleFragmentActivity extends FragmentActivity {

	/**
	 * Parent layout that TAToolTip attaches its bubbles to; set in onCreate before any tooltip is
	 * built.
	 */
	private ToolTipRelativeLayout toolTipRelativeLayout;
	private Context context;

	/**
	 * Stays null until setUpMapIfNeeded gets a map from the fragment, and that null check keeps
	 * the setup from running twice.
	 */
	private GoogleMap mapView;
	private SupportMapFragment mapFragment;
	private String destinationName;
	private String destinationAddress;
	/**
	 * Read from extras with a default of 0, so a missing extra gives 0.0 rather than an error.
	 */
	private double destinationLat;
	private double destinationLog;
	/**
	 * Forwarded unchanged to route selection; getStringExtra gives null when the extra is absent.
	 */
	private String destinationId;

	/**
	 * Kept so the worker thread that saves a favourite can hand an Activity to GeofenceRequester.
	 */
	private Activity currentActivity;
	
	/**
	 * Built once when the class loads, from configuration; used only as the first camera target
	 * before the map animates to the destination.
	 */
	private static final LatLng CENTER_LOCATION_OF_CITY = new LatLng(
			TAConfigurations.getConfigurations().getDouble(
					"DefaultLocationLatitude"),
			TAConfigurations.getConfigurations().getDouble(
					"DefaultLocationLongitude"));

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume opens a click-stream session, which onStop closes.
		ClickStreamV2.onStartSession(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		ClickStreamV2.onEndSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When a restart is started, returning here skips all layout and listener setup for this
		// instance.
		if (GUIUtilities.restartAppIfNeeded(TAContext.getAppContext(), this))
			return;

		// lock-screen mode
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		// The layout must be set before the findViewById calls below, which would otherwise find
		// nothing.
		setContentView(R.layout.layout_destination_single);
		
		// Both fields hold this activity so the anonymous listeners and the worker thread can
		// reach it.
		currentActivity = this;

		this.context = this;

		this.toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);

		TextView destinationNameTextView = (TextView) findViewById(R.id.txt_destination_name);
		TextView destinationAddressTextView = (TextView) findViewById(R.id.txt_destination_address);

		// A name extra marks a destination that is already a favourite; without one, the address
		// takes the name row on up to two lines and the address row is hidden.
		if (getIntent().hasExtra("destinationName")) {
			destinationName = getIntent().getStringExtra("destinationName");
			destinationAddress = getIntent().getStringExtra("destinationAddress");
			destinationLat = getIntent().getDoubleExtra("destinationLat", 0);
			destinationLog = getIntent().getDoubleExtra("destinationLog", 0);
			destinationId = getIntent().getStringExtra("destinationId");

			destinationNameTextView.setText(destinationName);
			destinationAddressTextView.setText(destinationAddress);
		} else {
			destinationAddress = getIntent().getStringExtra("destinationAddress");
			destinationLat = getIntent().getDoubleExtra("destinationLat", 0);
			destinationLog = getIntent().getDoubleExtra("destinationLog", 0);
			destinationId = getIntent().getStringExtra("destinationId");
			
			destinationNameTextView.setSingleLine(false);
			destinationNameTextView.setMaxLines(2);
			destinationNameTextView.setText(destinationAddress);
			destinationAddressTextView.setVisibility(View.GONE);
		}

		Button getTrafficRoutesButton = (Button) findViewById(R.id.btn_get_traffic_routes);
		// The "Step 2" tooltip only appears while the save-route guide is on; otherwise tip stays
		// null and the click handler skips removal.
		TAToolTip getTrafficRoutesToolTip = null;
		if(TAToolTip.isSaveRouteGuideOn())
			getTrafficRoutesToolTip = new TAToolTip(context, this.toolTipRelativeLayout, getTrafficRoutesButton, "TUTORIAL", "<b>Step 2</b>: Continue to see which route to save.", 0.6f);
		// A final copy is needed because the anonymous listener can only capture final locals.
		final TAToolTip tip = getTrafficRoutesToolTip;
		getTrafficRoutesButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				if( tip != null )
					tip.removeToolTip();
				
				ClickStreamV2.logEvent("Destination Single - [Get traffic routes]");
				
				// The name is not forwarded; route selection gets only the address, coordinates
				// and id.
				Intent intent = new Intent(TAContext.getAppContext(), DestinationRouteSelectionFragmentActivity.class);
				
				intent.putExtra("destinationAddress", destinationAddress);
				
				intent.putExtra("destinationLat", destinationLat);
				intent.putExtra("destinationLog", destinationLog);
				intent.putExtra("destinationId", destinationId);

				startActivity(intent);
			}
		});

		ImageView routeSettingsImageView = (ImageView) findViewById(R.id.iv_route_settings);
		routeSettingsImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Request code 0 is not checked later; onActivityResult reacts to any RESULT_OK.
				Intent intent = new Intent(getBaseContext(), RouteSettingsActivity.class);
				startActivityForResult(intent, 0);
			}
		});
		
		final ImageView favouriteDestinationImageView = (ImageView) findViewById(R.id.iv_favourite_destination);
		
		// Same test as above: a named destination shows a lit star that cannot be tapped, since it
		// is already saved.
		if (getIntent().hasExtra("destinationName")) {
			favouriteDestinationImageView.setImageResource(R.drawable.btn_star_big_on);
			favouriteDestinationImageView.setClickable(false);
		} else {
			favouriteDestinationImageView.setImageResource(R.drawable.btn_star_big_off);
			favouriteDestinationImageView.setClickable(true);
			
			TAToolTip favouriteDestinationToolTip = null;
			// The tutorial tooltip is shown once: the guide flag is turned off right away, so
			// later visits build the general tooltip instead.
			if(TAToolTip.isSaveDestinationGuideOn()) {
				favouriteDestinationToolTip = new TAToolTip(context, this.toolTipRelativeLayout, favouriteDestinationImageView, "TUTORIAL", "<b>Step 2</b>: Tap the * to save to favourites.", android.R.drawable.star_big_off, 16, 17, 100.0f);
				TAToolTip.setSaveDestinationGuideOn(false);
			} else {
				favouriteDestinationToolTip = new TAToolTip(context,
						this.toolTipRelativeLayout, favouriteDestinationImageView,
						"GENERAL", "Tap the * to save to favourites.",
						android.R.drawable.star_big_off, 8,
						9, 100.0f);
			}
			
			// Add click event to open favouriteDestinationDialog
			ClickStreamV2.logEvent("Destination Single - [Favourite]");
			final TAToolTip tip1 = favouriteDestinationToolTip;
			favouriteDestinationImageView.setOnClickListener(new OnClickListener() {
		        public void onClick(final View view) {

					if( tip1 != null )
						tip1.removeToolTip();
					
		            // A new dialog is built on every tap; requestFeature must come before
		            // setContentView or Android throws.
		            final Dialog dialog = new Dialog(view.getContext());
		            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		            dialog.setContentView(R.layout.dialog_setup_step1);
		            
		            // The transparent window background lets the dialog layout's own shape show,
		            // not the default frame.
		            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		            final TextView favouriteNameTextView = (TextView) dialog.findViewById(R.id.txt_favourite_name);
		            final AutoCompleteTextView favouriteAddressTextView = (AutoCompleteTextView) dialog.findViewById(R.id.txt_favourite_address);
		            TextView skipThisTextView = (TextView) dialog.findViewById(R.id.txt_skip_this);
		            Button saveAsFavouriteButton = (Button) dialog.findViewById(R.id.btn_save_as_favourite);
		            
		            TextView favouriteLabelTextView = (TextView) dialog.findViewById(R.id.tv_favourite_label);
		            
		            // The setup-step layout is reused here, so its skip link and label are renamed
		            // for this use.
		            skipThisTextView.setText("Cancel");
		            
		            skipThisTextView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
						}
					});
		            
		            favouriteLabelTextView.setText("Add Another Favourite Destination");
		            
		            // The address is fixed to this destination and disabled, so the user only
		            // types a name.
		            favouriteAddressTextView.setText(destinationAddress);
		            favouriteAddressTextView.setEnabled(false);
		            
		            // Add click event for saveAsFavouriteButton
		            saveAsFavouriteButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {

							// Name is checked first; the address check can only fire when
							// destinationAddress was empty, because the field is prefilled and
							// disabled.
							if (favouriteNameTextView.getText().toString().isEmpty()) {
								Toast.makeText(
										TAContext.getAppContext(),
										"Please enter a destination name before saving.",
										Toast.LENGTH_LONG).show();

							} else if (favouriteAddressTextView.getText().toString().isEmpty()) {
								Toast.makeText(
										TAContext.getAppContext(),
										"Please enter the destination address before saving.",
										Toast.LENGTH_LONG).show();

							} else {
								final DestinationProfile destinationProfile = new DestinationProfile();
								// Empty until the server gives the id, which the lists compare.
								destinationProfile.setDestination_id("");
								destinationProfile.setName(favouriteNameTextView.getText().toString());

								destinationProfile.setAddress(favouriteAddressTextView.getText().toString());

								// Geocoding happens here in the click handler, before the worker
								// thread starts, and the result supplies the coordinates saved
								// with the profile.
								LatLng latLng = Utilities.getLatLongFromAddress(favouriteAddressTextView.getText().toString());
								
								destinationProfile.setLat(latLng.latitude);
								destinationProfile.setLog(latLng.longitude);
								
								// A list holding exactly one entry whose id is "-1" is emptied
								// first, so that entry is not kept beside the new one.
								if(CurrentDestinationsList.getUserFavouriteDestinations().size() == 1 && CurrentDestinationsList.getUserFavouriteDestinations().get(0).getDestination_id().equalsIgnoreCase("-1")) {
									CurrentDestinationsList.getUserFavouriteDestinations().clear();
								}
								
								// The profile joins the shared list before the server replies; the
								// failure path later removes this same object.
								CurrentDestinationsList.getUserFavouriteDestinations().add(destinationProfile);

								Toast.makeText(TAContext.getAppContext(),
										"Saving destination...",
										Toast.LENGTH_LONG).show();
								
								// The server call and geofence registration run off the UI thread;
								// every view change from inside goes through runOnUiThread.
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											AddDestinationProfileResponse addDestinationProfileResponse = ServerDelegate.addDestination(destinationProfile);
											
											// The id is written into the object already held by
											// the list, so the list sees the server id without
											// being re-added.
											destinationProfile.setDestination_id(addDestinationProfileResponse.getDestinationId());

											// Add Geofence for above destination
											// Check if Geofence Enabled
											if(TAConfigurations.getConfigurations().getBoolean("EnableFeatureGeofence") && (TAConfigurations.getConfigurations().getBoolean("isGeofenceEnabled"))) {
												// Add 2 Geofences - Enter and Exit
												SimpleGeofence enterGeofence = new SimpleGeofence(
														destinationProfile.getName()+"|"+destinationProfile.getDestination_id()+"eN",//Name
														destinationProfile.getLat(), //Lat
														destinationProfile.getLog(), //Long
														TAConfigurations.getConfigurations().getInt("EnterGeofenceRadius"), //Radius
														Geofence.NEVER_EXPIRE, //Expiration Duration
														Geofence.GEOFENCE_TRANSITION_DWELL,//Transition Type
														TAConfigurations.getConfigurations().getInt("EnterGeofenceNotificationDelay")); //Loitering Delay
												
												// The exit fence shares the enter fence's centre,
												// and their ids differ only in the "eX" versus "eN"
												// suffix. The enter fence fires on dwell after its
												// loitering delay, and this one fires on leaving the
												// radius.
												SimpleGeofence exitGeofence = new SimpleGeofence(
														destinationProfile.getName()+"|"+destinationProfile.getDestination_id()+"eX",//Name
														destinationProfile.getLat(), //Lat
														destinationProfile.getLog(), //Long
														TAConfigurations.getConfigurations().getInt("ExitGeofenceRadius"), //Radius
														Geofence.NEVER_EXPIRE, //Expiration Duration
														Geofence.GEOFENCE_TRANSITION_EXIT,//Transition Type
														TAConfigurations.getConfigurations().getInt("ExitGeofenceNotificationDelay")); //Loitering Delay
												
												// Both fences go in one request, so they are added
												// together.
												List<Geofence> geofenceList =new ArrayList<Geofence>();
												geofenceList.add(enterGeofence.toGeofence());
												geofenceList.add(exitGeofence.toGeofence());
												
												try { 
									            	// Try to add geofences
									            	GeofenceRequester mGeofenceRequester = new GeofenceRequester(currentActivity);
									                // An UnsupportedOperationException means an earlier
									                // request is still pending; the fences are then only
									                // logged, not retried, and the save still counts as
									                // done.
									                mGeofenceRequester.addGeofences(geofenceList);
									                Log.d("Geofence Detection", "geofence added...");
									            } catch (UnsupportedOperationException e) {
									                // Previous request hasn't finished.
									                Log.d("Geofence Detection", getString(R.string.add_geofences_already_requested_error));
									            }
											}
											
											// Toasts are shown on the UI thread, since this code
											// runs on the worker thread.
											runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													Toast.makeText(
															TAContext.getAppContext(),
															"Destination saved.",
															Toast.LENGTH_SHORT).show();
												}
											});
										} catch (final TAException e) {
											// Only TAException is caught, so the rollback below
											// covers server failures thrown as that type.
											e.printStackTrace();
											// The unsaved destination leaves the list and the star
											// can be tapped again.
											runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													// Rollback runs on the UI thread so that the list,
													// its adapter and the star change together.
													CurrentDestinationsList.getUserFavouriteDestinations().remove(destinationProfile);
													DestinationsFragment.favouriteExpandableListAdapter.notifyDataSetChanged();
													favouriteDestinationImageView.setImageResource(R.drawable.btn_star_big_off);
													favouriteDestinationImageView.setClickable(true);
													GUIUtilities.showError("Error saving destination!", e);
												}
											});
										}
									}
								}).start();
								
								// This runs right after the thread starts, without waiting for it,
								// so the list shows the new entry while its id is still empty.
								DestinationsFragment.favouriteExpandableListAdapter.notifyDataSetChanged();

								dialog.dismiss();
								
								// The star turns on at once; only the TAException path turns it
								// off and makes it clickable again.
								favouriteDestinationImageView.setImageResource(R.drawable.btn_star_big_on);
								favouriteDestinationImageView.setClickable(false);
							}
						}
					});

		            // The name field is cleared and focused on each opening, because each tap
		            // builds a fresh dialog.
		            favouriteNameTextView.setText("");
		            favouriteNameTextView.requestFocus();
		            dialog.show();
		        }
		    });
		}
		
		LinearLayout backLayout = (LinearLayout) findViewById(R.id.btn_back_layout);
		backLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ClickStreamV2.logEvent("Destination Single - [Back]");
				
				// Finishing returns to whatever activity started this one.
				DestinationSingleFragmentActivity.this.finish();
			}
		});
		
		// Called last so the destination fields are already filled when the marker is placed.
		setUpMapIfNeeded();
	}
	
	/**
	 * getMap can return null while the map is not ready; then nothing is drawn, and since only
	 * onCreate calls this, no later retry happens.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mapView == null) {
			// Try to obtain the map from the mapFragment.
			mapFragment = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.mapView));
			mapView = mapFragment.getMap();
			if (mapView != null) {
				// The Map is verified. It is now safe to manipulate the map.
				mapView.getUiSettings().setAllGesturesEnabled(true);
				mapView.getUiSettings().setZoomControlsEnabled(false);
				// The camera starts on the city centre at zoom 10, then animates to the
				// destination at zoom 14.
				mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(
						CENTER_LOCATION_OF_CITY, 10));
				
				// Plot destination marker
				LatLng destinationLatLng = null;
				// An empty address uses the extras' coordinates; otherwise the address is
				// geocoded, and the extras' coordinates are ignored for the marker.
				if(destinationAddress.isEmpty()) {
					destinationLatLng =  new LatLng( destinationLat, destinationLog );
				} else {
					destinationLatLng = Utilities.getLatLongFromAddress(destinationAddress);
				}
				
				MarkerOptions destinationMarkerOptions = new MarkerOptions();

				destinationMarkerOptions.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.endpin));

				destinationMarkerOptions.position(destinationLatLng);
				mapView.addMarker(destinationMarkerOptions);
				
				mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(destinationLatLng, 14));
			}

		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);

	    // Any RESULT_OK counts, whatever the request code, so a change saved in route settings
	    // restarts the route fetch.
	    if( resultCode == RESULT_OK ) 
	    {
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TAContext.getAppContext());
	        
	        // Both preferences default to false, so missing keys mean tolls and highways are
	        // allowed.
	        boolean avoidTolls = 
	        		prefs.getBoolean("avoid_toll_routes",false);
	        boolean avoidHighways = 
	        		prefs.getBoolean("avoid_highways",false);

	        Log.d("maptag", "restart startGettingRouteSelectionsThread()... " + avoidTolls + ", " + avoidHighways);
	        
	        // The route id prefix is the hashed device id and the route time joined by "|".
	        String routeIdPrefix = TAContext.getHashedDeviceID() + "|" + TAContext.getRouteTime();
	        // The current position and this destination's address and coordinates go to the route
	        // manager, whose own thread does the request.
	        Location currentLocation = CurrentPosition.getCurrentPosition();

			// Start thread to send traffic route request to server
			TARouteManager.startGettingRouteSelectionsThread(routeIdPrefix,
					currentLocation, "", destinationAddress, destinationLat, destinationLog,
					avoidTolls, avoidHighways, null);
	    }
	}
}
