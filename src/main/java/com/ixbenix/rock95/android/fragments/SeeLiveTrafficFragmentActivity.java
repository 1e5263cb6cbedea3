/*
 * Shows a live traffic map for a city and the running route. onCreate registers traffic,
 * highway-traffic and location listeners, and each callback redraws its own layer of markers or
 * polylines through CurrentMapObjects, with map calls posted through runOnUiThread. Camera changes
 * decide whether DrawMajorHighwayTrafficOperationV2 redraws the major highway polylines, based on
 * the zoom crossing 8, a zoom step of 0.25 or more, or a long pan; that task spreads the polylines
 * over four threads and adds those in view. The redrawMajorHighwayTraffic flag records a redraw
 * that is owed while the highway toggle is off or after a draw was cut short. An 8-second timer
 * rotates the route label and starts alternate-route polling when travel time is -1, and an
 * inactivity countdown opens drive mode when EnableDriveMode is set.
 */
package com.ixbenix.rock95.android.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.maps.GeoPoint;
import com.ixbenix.rock95.android.ClickStreamV2;
import com.ixbenix.rock95.android.CurrentPosition;
import com.ixbenix.rock95.android.GUIUtilities;
import com.ixbenix.rock95.android.Point;
import com.ixbenix.rock95.android.R;
import com.ixbenix.rock95.android.ReportActivity;
import com.ixbenix.rock95.android.RouteProfile;
import com.ixbenix.rock95.android.ServerDelegate;
import com.ixbenix.rock95.android.StoredRouteType;
import com.ixbenix.rock95.android.TAAlerts;
import com.ixbenix.rock95.android.TAConfigurations;
import com.ixbenix.rock95.android.TAContext;
import com.ixbenix.rock95.android.TAException;
import com.ixbenix.rock95.android.TALocationManager;
import com.ixbenix.rock95.android.TARoutes;
import com.ixbenix.rock95.android.TAToolTip;
import com.ixbenix.rock95.android.TouchableWrapper;
import com.ixbenix.rock95.android.TrafficState;
import com.ixbenix.rock95.android.Utilities;
import com.ixbenix.rock95.android.json.AddRouteProfileResponse;
import com.ixbenix.rock95.android.json.FindAltRoutesResponse;
import com.ixbenix.rock95.android.json.Incidents;
import com.ixbenix.rock95.android.json.Mp3;
import com.ixbenix.rock95.android.json.Pois;
import com.ixbenix.rock95.android.json.Polylines;
import com.ixbenix.rock95.android.json.Routes;
import com.ixbenix.rock95.android.media.CurrentMediaPlayer;
import com.ixbenix.rock95.android.media.MediaChannelsFragmentActivity;
import com.haarman.supertooltips.ToolTipRelativeLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import pl.mg6.android.maps.extensions.ClusteringSettings;
import pl.mg6.android.maps.extensions.GoogleMap;
import pl.mg6.android.maps.extensions.Marker;
import pl.mg6.android.maps.extensions.MarkerOptions;
import pl.mg6.android.maps.extensions.PolylineOptions;
import pl.mg6.android.maps.extensions.SupportMapFragment;

/**
 * Implements the three TouchableWrapper callbacks. Interaction start hides highway polylines,
 * cancels the running highway draw and pauses the drive-mode countdown. Interaction end shows the
 * polylines again and restarts the countdown. A map update made by the user unchecks the centering
 * toggle.
 */
public class SeeLiveTrafficFragmentActivity extends FragmentActivity 
						implements TouchableWrapper.UpdateMapAfterUserInterection, TouchableWrapper.UserInterectionWithMapStart, TouchableWrapper.UserInterectionWithMapEnd {
	/**
	 * Extended map taken from the SupportMapFragment in setUpMapIfNeeded; markers and polylines
	 * are added to it inside runOnUiThread blocks because some draw paths run on worker threads.
	 */
	private GoogleMap mapView;
	private ToggleButton highwayTrafficToggleButton;
	private ToggleButton centerLocationToggleButton;
	private ToggleButton tabToggleButton;
	private LinearLayout mapModeMediaLayout;
	private TextView mapModeMediaNowPlayingTextView;
	private ImageButton mapModeMediaPlayButton;
	/**
	 * Built in setUpMapIfNeeded; it gets its icon and position there when a position is already
	 * known, or else on the first location fix.
	 */
	private MarkerOptions myLocationMarkerOptions;
	/**
	 * Null until the first posted add runs; after that the location listener only moves and
	 * rotates this one marker.
	 */
	private Marker myLocationMarker;
	private CountDownTimer startShowingVisiblePolylines;

	/**
	 * Host layout that the TAToolTip hints for report traffic and drive mode are attached to.
	 */
	private ToolTipRelativeLayout toolTipRelativeLayout;

	/**
	 * Maps a highway incident marker's id to the alert audio list that a tap on it plays; filled
	 * as each marker is added and cleared together with the markers.
	 */
	private HashMap<String, Mp3[]> hashMapCurrentMajorHighwayIncidentMarkers = new HashMap<String, Mp3[]>();
	/**
	 * Same mapping for in-transit incident markers, read by the tap handler for the
	 * intransit_incident title.
	 */
	private HashMap<String, Mp3[]> hashMapCurrentMajorIntransitIncidentMarkers = new HashMap<String, Mp3[]>();
	/**
	 * Maps a point-of-interest marker's id to its Pois record, whose id, icon and URL a tap
	 * reports and opens.
	 */
	private HashMap<String, Pois> hashMapCurrentPoisMarkers = new HashMap<String, Pois>();

	/**
	 * Static, so it outlives a single activity instance; startDrawingMajorHighwayTrafficThread
	 * cancels whatever task is stored here before storing a new one, and the touch-start callback
	 * cancels it while it runs.
	 */
	private static AsyncTask<String, Void, String> drawMajorHighwayTrafficOperation;
	/**
	 * True while a highway redraw is owed: set when the camera changes with the highway toggle
	 * off, or when a draw is cancelled or stopped by a touch, and cleared when a draw task
	 * finishes uncancelled. Turning the toggle on reads it to choose between a full redraw and
	 * just showing the existing polylines.
	 */
	protected boolean redrawMajorHighwayTraffic = false;

	public boolean drawOnce = true;

	/**
	 * Camera at the last redraw decision; the camera listener compares each new position with it
	 * by zoom and by target distance, and moves it forward only when one of its branches acts.
	 */
	protected CameraPosition previousCameraPosition;
	/**
	 * Latest camera reported to the listener; its zoom picks line widths and offsets in the draw
	 * threads and gates the highway listener. Null until the first camera change.
	 */
	protected CameraPosition currentCameraPosition;

	private TrafficState.MjrHwyTrafficListener majorTrafficListener;
	private TrafficState.TrafficListener trafficListener;
	private Context context;

	private TextSwitcher routeDescriptionTextView;
	private TALocationManager.TALocationListener locationListener;

	/**
	 * Drive-mode inactivity timeout in milliseconds, derived from the DriveModeTimeout config
	 * value in onCreate.
	 */
	private int driveModeTimeout;
	private CountDownTimer driveModeTimer;
	/**
	 * Map start point built from the CityLat and CityLon config values; the camera opens on it at
	 * zoom 10.
	 */
	private LatLng CENTER_LOCATION_OF_CITY;

	/**
	 * Created only when EnableFeatureAlternateRoute is set; started on the first status 1 reply of
	 * a re-route poll, and when it finishes it closes any open progress dialog with an error
	 * message.
	 */
	public CountDownTimer altRouteTimer;
	private Timer etaTimer;
	/**
	 * True while the re-route poll chain runs; each GetAltRoutesAsyncTask checks it before asking
	 * the server and before scheduling the next request. It is set false on status -1, on status
	 * 2, on an error reply and on a failed request.
	 */
	private boolean continueGettingAltRoutes;
	/**
	 * Makes altRouteTimer start once per poll run: startGetAltRoute sets it, and the first status
	 * 1 reply starts the timer and clears it.
	 */
	private boolean isFirstCall;
	private GoogleMap.OnCameraChangeListener onZoomChangeListener;

	//Stores the starting LatLngs of the displayed major highway polylines.
	public List<LatLng> displayedLatLngs; 

	/**
	 * One-shot request to fit the camera to the route: set in onCreate when a route is running and
	 * after a successful re-route, and consumed by drawStartEndMarkers once the current traffic
	 * state has route polylines.
	 */
	private boolean zoomAndSpanIntoActivatedRoute;

	private final String PROMPT="PROMPT";
	private final String RESPONSE="RESPONSE";
	private final String FEEDBACK="FEEDBACK";
	
	/**
	 * Set between touch start and touch end; while it is true the camera listener skips its redraw
	 * logic and the highway draw threads stop.
	 */
	private boolean isInteractingWithMap = false;

	/**
	 * Stops the drive-mode countdown so it cannot open drive mode while this screen is paused;
	 * onResume starts it again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		driveModeTimer.cancel();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ClickStreamV2.onStartSession(this);
		TAContext.mainScreenStarted();
		TAContext.setCurrentActivity(this);
		// Refreshes the media line, since playback may have changed while another screen was
		// shown.
		this.updateNowPlaying();
		Log.d("maptag", "TARoutes.isProfileRunning() = " + TARoutes.isProfileRunning());
		Log.d("maptag", "TARoutes.getRunningProfileName() = " + TARoutes.getRunningProfileName());

		Log.d("startroutetag", "TARoutes.isProfileRunning() = " + TARoutes.isProfileRunning());
		// The label shows the profile name at once; the 8-second ETA timer replaces it with travel
		// times on its next tick.
		if (TARoutes.isProfileRunning()) {
			routeDescriptionTextView.setText(TARoutes.getRunningProfileName());	
		}
		else {
			routeDescriptionTextView.setText("No Route Selected");
		}
		// Starting the countdown again gives the full timeout from now before drive mode opens.
		driveModeTimer.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//First, restart the app if needed.

		if (!GUIUtilities.restartAppIfNeeded(TAContext.getAppContext(), this)) {
			// All setup below runs only when restartAppIfNeeded returns false. These flags keep
			// the screen on, dismiss the keyguard and let this window show over the lock screen.
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			// Set Content View
			setContentView(R.layout.layout_see_live_traffic);
			// Kept for the anonymous listeners, which need a Context for toasts, views and
			// animations.
			context = this;

			CENTER_LOCATION_OF_CITY = new LatLng(TAConfigurations.getConfigurations().getDouble("CityLat"), TAConfigurations.getConfigurations().getDouble("CityLon"));

			toolTipRelativeLayout = (ToolTipRelativeLayout)findViewById(R.id.activity_main_tooltipRelativeLayout);
			// Instantiate listener
			majorTrafficListener = new TrafficState.MjrHwyTrafficListener() {
				@Override
				public void mjrHwyTrafficChanged() {
					// Called on highway traffic updates. Nothing is drawn before the first camera
					// change or below zoom 8, the same threshold the camera listener uses to show
					// or clear the highway layer.
					Log.d("highwaytag", "mjrHwyTrafficChanged...");
					Log.d("highwaytag", "currentZoomLevel = " + (currentCameraPosition != null ? currentCameraPosition.zoom : "unknown"));

					//Only draw the major high way icons if we are zoomed in enough.
					if (currentCameraPosition == null || currentCameraPosition.zoom < 8) {
						Log.d("highwaytag", "not drawing highway traffic....");
					} else {
						// At zoom 8 or more, incident markers are rebuilt and all highway
						// polylines are cleared and redrawn. Both steps go through runOnUiThread
						// because the draw reads the toggle button and the map projection, and
						// AsyncTask.execute has to be called on the UI thread.
						Log.d("hwy", "2: startDrawingMajorHighwayTrafficThread()....");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								drawMajorHighwayIncidentMarkers();
								startDrawingMajorHighwayTrafficThread(true);
							}
						});
					}

				}
			};

			trafficListener = new TrafficState.TrafficListener() {
				@Override
				public void trafficChanged() {
					// Rebuilds each route-dependent layer from the latest traffic state: route
					// polylines, in-transit incident markers, point-of-interest markers when
					// PoisEnabled is set, and the start and end pins.
					Log.d("traffictag", "trafficChanged...");
					drawTraffic();
					drawMajorIntransitIncidentMarkers();
					if (TAConfigurations.getConfigurations().getBoolean("PoisEnabled")) {
						drawPoisMarkers();
					}
					// False leaves the stored route path alone. The call still fits the camera
					// once when zoomAndSpanIntoActivatedRoute is pending, so the first traffic
					// update after a route is activated zooms to it.
					drawStartEndMarkers(false);
				}
			};

			// Moves a single arrow marker with each fix and, while the centering toggle is on,
			// keeps the camera on the fix at the current zoom.
			locationListener = new TALocationManager.TALocationListener() {
				// Last fix seen, used to derive a heading when a fix carries no bearing.
				Location previousLocation = null;

				@Override
				public void locationUpdated(final Location currentLocation) {
					// First fix: the marker options get the arrow icon, a centred anchor and the
					// flat setting, and the add is posted to the UI thread; the marker field stays
					// null until that post runs.
					if (myLocationMarker == null) {
						myLocationMarkerOptions.flat(true);
						myLocationMarkerOptions.anchor(0.5f, 0.5f);
						myLocationMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.red_n));
						myLocationMarkerOptions.position(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								myLocationMarker = mapView.addMarker(myLocationMarkerOptions);
							}
						});
					}
					else {
						// A bearing of exactly 0.0 is treated as no bearing, so a fix heading due
						// north falls through to the derived heading below.
						if (currentLocation.getBearing() != 0.0) {
							myLocationMarker.setRotation(currentLocation.getBearing());
						}
						else {
							if (previousLocation != null) {
								// The step from the previous fix is repeated once past the current
								// one, e.g. previous (10.0, 20.0) and current (10.1, 20.1) give
								// next (10.2, 20.2), and the bearing from current to that point is
								// the direction of travel. With no previous fix the rotation is
								// left as it was.
								Location nextLocation = new Location(currentLocation);
								nextLocation.setLatitude(currentLocation.getLatitude() + (currentLocation.getLatitude() - previousLocation.getLatitude()));
								nextLocation.setLongitude(currentLocation.getLongitude() + (currentLocation.getLongitude() - previousLocation.getLongitude()));
								
								myLocationMarker.setRotation(currentLocation.bearingTo(nextLocation));
							}
						}
						// Only updated once the marker exists, so the fix that creates the marker
						// is not used as a previous point.
						previousLocation = currentLocation;
						myLocationMarker.setPosition(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
					}
					// Follow mode: the camera jumps, without animation, to the fix and keeps its
					// zoom.
					if (centerLocationToggleButton.isChecked()) {
						CameraPosition cameraPosition = new CameraPosition.Builder()
						.target(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude())).zoom(mapView.getCameraPosition().zoom).build();
						mapView.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					}
				}

			};

			// Every registration in this block is undone in onDestroy.
			TALocationManager.getInstance().addLocationListener(locationListener);

			// Add listener to list
			TrafficState.addListener(majorTrafficListener);
			TrafficState.addListener(trafficListener);

			// Start Timer
			TrafficState.startTimer();

			// Both the route traffic timer and the highway traffic timer are started here;
			// onDestroy stops them.
			TrafficState.startHwyTimer();
			Log.d("listenertag", "startTimer() & startHwyTimer()");

			// Initialize list to keep track of displayed polylines.
			displayedLatLngs = Collections.synchronizedList(new ArrayList<LatLng>());

			// Set up the highway traffic toggle button, and listen changes.
			highwayTrafficToggleButton = (ToggleButton) findViewById(R.id.ImageButtonHighwayTraffic);
			// The highway layer starts visible; the route branch at the end of onCreate turns it
			// off when a route is running.
			highwayTrafficToggleButton.setChecked(true);

			// Set up the centering location toggle button, and listen changes.
			centerLocationToggleButton = (ToggleButton) findViewById(R.id.ImageButtonCenter);
			// Follow mode starts on; a user map update or an active route turns it off.
			centerLocationToggleButton.setChecked(true);
			
			// Every toggle change restarts the drive-mode countdown and is logged. Switching on
			// also moves the camera to the last known position at the current zoom, or shows a
			// waiting toast when no position is known.
			centerLocationToggleButton.setOnCheckedChangeListener(
					new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							driveModeTimer.start();
							if (isChecked) {
								Map<String, String> params = new HashMap<String, String>();
								params.put("Toggle_Status", "ON");
								ClickStreamV2.logEvent("See Live Traffic - [Center toggle...]", params);

								if (CurrentPosition.getCurrentPosition()!=null) {
									CameraPosition cameraPosition = new CameraPosition.Builder()
									.target(new LatLng(CurrentPosition.getCurrentPosition().getLatitude(), CurrentPosition.getCurrentPosition().getLongitude())).zoom(mapView.getCameraPosition().zoom).build();
									mapView.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
								}
								else {
									Toast.makeText(context,
											"Waiting for location...",
											Toast.LENGTH_SHORT).show();
								}
							} else {
								Map<String, String> params = new HashMap<String, String>();
								params.put("Toggle_Status", "OFF");
								ClickStreamV2.logEvent("See Live Traffic - [Center toggle...]", params);
							}
						}
					});
			
			highwayTrafficToggleButton.setOnCheckedChangeListener(
					new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							driveModeTimer.start();
							if (isChecked) {
								Map<String, String> params = new HashMap<String, String>();
								params.put("Toggle_Status", "ON");
								ClickStreamV2.logEvent("See Live Traffic - [Highway toggle...]", params);
								// A camera change or a cancelled draw while the toggle was off
								// left redrawMajorHighwayTraffic set, so the layer is rebuilt for
								// the current view instead of showing stale polylines.
								if (redrawMajorHighwayTraffic) {		
									redrawMajorHighwayTraffic = false;
									Log.d("hwy", "1: startDrawingMajorHighwayTrafficThread()....");
									drawMajorHighwayIncidentMarkers();
									startDrawingMajorHighwayTrafficThread(true);
								} else {
									// No redraw is owed, so the hidden polylines and markers are
									// simply made visible again.
									CurrentMapObjects.showMajorTrafficPolylines();
									CurrentMapObjects.showMajorHighwayIncidentMarkers();
								}
							} else {
								Map<String, String> params = new HashMap<String, String>();
								params.put("Toggle_Status", "OFF");
								ClickStreamV2.logEvent("See Live Traffic - [Highway toggle...]", params);
								// Switching off hides the polylines and markers without removing
								// them, so switching back on can reuse them.
								CurrentMapObjects.hideMajorTrafficPolylines();
								CurrentMapObjects.hideMajorHighwayIncidentMarkers();
							}
						}
					});
			// Map setup runs after both toggles are assigned because its camera listener and first
			// draws read highwayTrafficToggleButton.
			setUpMapIfNeeded();

			routeDescriptionTextView = (TextSwitcher)findViewById(R.id.TextViewRouteDescription);
			// The switcher builds its two child views from this factory; each is a bold white
			// centred text of two lines, cut with an ellipsis when longer.
			routeDescriptionTextView.setFactory(new ViewSwitcher.ViewFactory() {

				@Override
				public View makeView() {
					TextView myText = new TextView(context);
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT);
					myText.setLayoutParams(layoutParams);
					myText.setGravity(Gravity.CENTER);
					myText.setTextSize(20);
					myText.setTextColor(Color.WHITE);
					myText.setTypeface(null, Typeface.BOLD);
					myText.setSingleLine(false);  
				    myText.setEllipsize(TextUtils.TruncateAt.END); 
					myText.setLines(2);
					return myText;
				}
			});

			// java.util.Timer runs its task on its own background thread, so every view change is
			// posted with runOnUiThread. The first tick comes at once and then one every 8000 ms.
			etaTimer = new Timer();
			etaTimer.scheduleAtFixedRate(new TimerTask() {
				// Both flags are kept across ticks. With a running route and a known travel time,
				// ticks alternate between the profile name and a time, and the time ticks
				// alternate between time remaining and arrival time, e.g. remaining, name,
				// arrival, name, remaining.
				private boolean rotateProfileName = false;
				private boolean rotateTime = false;
				@Override
				public void run() {
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							if (TARoutes.isProfileRunning()) {
								// Without a traffic state only the name is shown, and neither flag
								// flips.
								if (TrafficState.getCurrentTrafficState() == null) {
									routeDescriptionTextView.setText(TARoutes.getRunningProfileName());
									return;
								}
								// Each tick fades the new text in.
								Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fadein);
								routeDescriptionTextView.startAnimation(fadeInAnimation);
								// Negative travel times are status codes, as the messages below
								// show: -1 is off route, -2 is arrived and -3 is not yet computed.
								int minutes = TrafficState.getCurrentTrafficState().getTravelTimeMins();

								// With re-routing enabled, -1 starts the alternate-route poll
								// instead of showing the off-route message.
								if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureAlternateRoute") 
										&& minutes == -1) {
									routeDescriptionTextView.setText("Recalculating Route...");
									// A tick while re-routing is still polling starts no second poll
									if (!continueGettingAltRoutes)
										startGetAltRoute();
								}
								else {
									// On a name tick the profile name is shown unless the current
									// text already equals it, ignoring case; in that case the tick
									// falls through to the time branch.
									if (rotateProfileName
											&& !((TextView)routeDescriptionTextView.getCurrentView()).getText().toString().equalsIgnoreCase(TARoutes.getRunningProfileName())) {
										routeDescriptionTextView.setText(TARoutes.getRunningProfileName());
									}
									else {
										if (minutes == -1) {
											routeDescriptionTextView.setText("Not on Selected Route Travel Time Unavailable");
											// Cancelling etaTimer stops all further ticks for this
											// activity, so after this only onResume changes the
											// label.
											etaTimer.cancel();
										}
										else if (minutes == -2) {
											routeDescriptionTextView.setText("You Have Arrived at Your Destination");
										}
										else if (minutes == -3) {
											routeDescriptionTextView.setText("Please Wait for Travel Time");
										}
										else {
											String timeRemaining, departureTime;
											// Worked example: 135 minutes gives 2 hr 15 min, 45
											// gives 45 min, and 0 gives Less Than 1 Min.
											int hrs = minutes / 60;
											int mins = minutes % 60;
											if (hrs < 1) {
												timeRemaining = "Time Remaining:\n" + (minutes >= 1 ? (minutes + " min") : "Less Than 1 Min");
											}
											else {
												timeRemaining = "Time Remaining:\n" + hrs + " hr " + mins + " min";
											}
											// Arrival is now plus the remaining minutes, formatted
											// as hour, minutes and AM/PM, e.g. 4:10 PM plus 135
											// minutes gives 6:25 PM.
											Calendar cal = Calendar.getInstance();
											cal.add(Calendar.MINUTE, minutes);
											Date date = cal.getTime();
											@SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm aa");
											departureTime = "Arrival Time:\n" + dateFormat.format(date);
											if (rotateTime) {
												routeDescriptionTextView.setText(departureTime);
											}
											else {
												routeDescriptionTextView.setText(timeRemaining);
											}
											rotateTime = !rotateTime;
										}
									}
									// The name flag flips on every tick that reaches here,
									// including the status-code ticks, but not on the
									// recalculating ticks.
									rotateProfileName = !rotateProfileName;
								}
							}
							else {
								routeDescriptionTextView.setText("No Route Selected");
							}
						}
					});
				}
			}, 0, 8000);

			// Media player
			if (TAConfigurations.getConfigurations().getBoolean("EnableMediaPlayer")) {
				// These views are looked up only under EnableMediaPlayer; updateNowPlaying checks
				// the same flag before touching them.
				mapModeMediaLayout = (LinearLayout) findViewById(R.id.layout_mapmode_bottom);
				mapModeMediaPlayButton = (ImageButton) findViewById(R.id.btn_mapmode_media_play);
				mapModeMediaNowPlayingTextView = (TextView) findViewById(R.id.tv_mapmode_media_now_playing);
				updateNowPlaying();
				
				tabToggleButton = (ToggleButton) findViewById(R.id.tb_tab);
				// Checked collapses the media panel and unchecked expands it; either change
				// restarts the drive-mode countdown.
				tabToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						driveModeTimer.start();
						if (isChecked) {
							ClickStreamV2.logEvent("See Live Traffic - [Media tab: COLLAPSE]");
							findViewById(R.id.layout_mapmode_media).setVisibility(View.GONE);
						} else {
							ClickStreamV2.logEvent("See Live Traffic - [Media tab: EXPAND]");
							findViewById(R.id.layout_mapmode_media).setVisibility(View.VISIBLE);
						}
					}
				});



				// Tapping the bar opens the media channel list with a slide-up transition.
				mapModeMediaLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						ClickStreamV2.logEvent("See Live Traffic - [Media]");

						Intent intent = new Intent(TAContext.getAppContext(), MediaChannelsFragmentActivity.class);
						startActivity(intent);

						overridePendingTransition(R.anim.slide_up, R.anim.slide_static);
					}
				});
				// The icon shows the action the next tap will perform: pause while playing, play
				// while paused.
				mapModeMediaPlayButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (CurrentMediaPlayer.getInstance().isPlaying()) {
							ClickStreamV2.logEvent("See Live Traffic - [Media pause]");
							CurrentMediaPlayer.pauseMedia();
							mapModeMediaPlayButton.setImageResource(android.R.drawable.ic_media_play);

						} else
						{
							ClickStreamV2.logEvent("See Live Traffic - [Media play]");

							CurrentMediaPlayer.startMedia();
							mapModeMediaPlayButton.setImageResource(android.R.drawable.ic_media_pause);
						}
					}
				});

				// Keeps the title, artist and button icon in step when the player reports a
				// change.
				CurrentMediaPlayer.NowPlayingListener nowPlayingListener = new CurrentMediaPlayer.NowPlayingListener() {
					@Override
					public void onNowPlayingChanged() {
						updateNowPlaying();
					}
				};
				CurrentMediaPlayer.addListener(nowPlayingListener);

				findViewById(R.id.tb_tab).setVisibility(View.VISIBLE);
				findViewById(R.id.layout_mapmode_bottom).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.tb_tab).setVisibility(View.GONE);
				findViewById(R.id.layout_mapmode_bottom).setVisibility(View.GONE);
			}
			
			// DriveModeTimeout is in seconds; with no such key the timeout is 60 seconds, and a
			// value of 30, for example, gives 30000 ms.
			driveModeTimeout = TAConfigurations.getConfigurations().getString("DriveModeTimeout") == null ? 60 * 1000 : TAConfigurations.getConfigurations().getInt("DriveModeTimeout") * 1000;
			
			// Ticks each second only to count down. When it finishes without being cancelled or
			// restarted, drive mode opens if EnableDriveMode is set.
			driveModeTimer = new CountDownTimer(driveModeTimeout, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					// do nothing
				}

				@Override
				public void onFinish() {
					if (TAConfigurations.getConfigurations().getBoolean("EnableDriveMode")) {
						forceDriveMode();
					}
				}
			};

			if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureAlternateRoute")) {
				// GetAlternateRouteTimeout is read in seconds and turned into milliseconds for the
				// countdown.
				altRouteTimer = new CountDownTimer(TAConfigurations.getConfigurations().getInt("GetAlternateRouteTimeout") * 1000, 1000) {
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						// If the re-route progress dialog is still open when the timeout ends, it
						// is closed and an auto-closing error is shown.
						if (GUIUtilities.getProgressDialog() != null) {
							GUIUtilities.getProgressDialog().cancel();
							GUIUtilities.showErrorWithAutoClose("Cannot get alternate routes at the moment. Please try again later.");
						}
					}
				};

				// Manual re-route; without a running route startGetAltRoute does nothing.
				findViewById(R.id.ImageButtonGetAltRoute).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ClickStreamV2.logEvent("See Live Traffic - [Get alternate route]");

								startGetAltRoute();
							}
						});
			}
			else {
				findViewById(R.id.ImageButtonGetAltRoute).setVisibility(View.GONE);
			}

			// Initialize Report Traffic tooltip
			final TAToolTip reportTrafficToolTip = 	new TAToolTip(context,
					toolTipRelativeLayout,
					findViewById(R.id.ImageButtonReportTraffic),
					"GENERAL",
					"Tap to <i>report traffic</i> conditions.", 
					100);

			// A tap removes the hint before opening the report screen.
			findViewById(R.id.ImageButtonReportTraffic).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(reportTrafficToolTip != null){
								reportTrafficToolTip.removeToolTip();
							}
							ClickStreamV2.logEvent("See Live Traffic - [Report traffic]");
							startReportTraffic();
						}
					});
			// Back finishes this activity; onDestroy then unregisters the listeners and timers.
			LinearLayout backLayout = (LinearLayout)findViewById(R.id.btn_back_layout);
			backLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ClickStreamV2.logEvent("See Live Traffic - [Back]");
					SeeLiveTrafficFragmentActivity.this.finish();
					
				}
			});

			// Opening drive mode here does not cancel the countdown itself; onPause does that when
			// this activity goes to the background.
			final ImageButton driveModeButton = (ImageButton)findViewById(R.id.btn_drive_mode);

			final TAToolTip driveModeToolTip = new TAToolTip(context, toolTipRelativeLayout, driveModeButton, "GENERAL", "Save power and data by entering drive mode to hear audio alerts!", 0.5f);

			driveModeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(driveModeToolTip != null){
						driveModeToolTip.removeToolTip();
					}
					ClickStreamV2.logEvent("See Live Traffic - [Drive mode]");
					Intent intent = new Intent(TAContext.getAppContext(), DriveModeFragmentActivity.class);
					startActivity(intent);
				}
			});
			
			// Highway incident markers are drawn from whatever state is already cached, so they
			// appear before the next highway update.
			drawMajorHighwayIncidentMarkers();
			
			//Then, check to see if there is a running route, and whether
			//it was just activated through the intent action.
			if (TARoutes.isProfileRunning()) {
				// With a route running, the fit-to-route flag is set and both toggles are turned
				// off. Each setChecked(false) fires its listener, which logs OFF, restarts the
				// drive-mode countdown and, for the highway toggle, hides its polylines and
				// markers.
				zoomAndSpanIntoActivatedRoute = true;

				//Turn off the center and highway view buttons.
				highwayTrafficToggleButton.setChecked(false);
				centerLocationToggleButton.setChecked(false);
				// The two activation actions are the package name followed directly by
				// ACTIVATING_NEW_ROUTE or ACTIVATING_EXISTING_ROUTE; only for these is the stored
				// route path rebuilt from scratch.
				if (this.getIntent().getAction() != null &&
						(this.getIntent().getAction().equals(context.getPackageName() + "ACTIVATING_NEW_ROUTE") ||
								this.getIntent().getAction().equals(context.getPackageName() + "ACTIVATING_EXISTING_ROUTE")) ) {
					TrafficState.startTimer();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// onCreate runs on the UI thread, so this clear runs at once, before
							// the stored route is queued below.
							CurrentMapObjects.clearRoutePathPolylines(true);
						}
					});
					
					Log.d("storeroutetag", "TARoutes.getRunningProfileName() = " + TARoutes.getRunningProfileName());
					// The stored route for the running profile becomes one polyline; E6
					// coordinates are divided by 1E6, e.g. 40712800 becomes 40.7128.
					if (TARoutes.getStoredRouteFromList(TARoutes.getRunningProfileName()) != null) {
						PolylineOptions p = new PolylineOptions();
						Log.d("storeroutetag", "successfully retrieved stored route...");
						for (GeoPoint point : TARoutes.getStoredRouteFromList(TARoutes.getRunningProfileName()).getPointsAsGeoPoints()) {
							p.width(8.0f);
							// 0xAA2000E6 is ARGB with alpha 0xAA, so the route line is partly
							// see-through.
							p.color(0xAA2000E6);
							p.add(new LatLng(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6));
						}
						// Only the options are stored here; drawStartEndMarkers(true) turns them
						// into map polylines.
						CurrentMapObjects.getRoutePathPolylineOptions().add(p);
					} else {
						Log.d("storeroutetag", "could not retrieve stored route...");
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.d("storeroutetag", "drawing blue route line + start & end markers...");
							// Adds the queued route path and pins at its ends, plus the camera fit
							// once traffic polylines exist.
							drawStartEndMarkers(true);
						}
					});
				}
				else {
					// Not a fresh activation: the route path options already held in
					// CurrentMapObjects are drawn again without a clear first.
					TrafficState.startTimer();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.d("storeroutetag", "drawing blue route line + start & end markers...");
							drawStartEndMarkers(true);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Starts one poll run for the running route from the current point. The first request passes
	 * -1 and -1 as the adjusted coordinates; later requests pass the ones the server returns.
	 */
	protected void startGetAltRoute() {
		if (TARoutes.isProfileRunning()) {
			isFirstCall = true;
			continueGettingAltRoutes = true;
			getAltRoutes(CurrentPosition.getCurrentPoint(), -1, -1);
		}
	}

	/**
	 * One server request per task; onPostExecute decides from the reply's status code whether to
	 * stop, send another request with new coordinates, or switch the profile to the first route
	 * found.
	 */
	private class GetAltRoutesAsyncTask extends AsyncTask<Void, Void, Void> {
		private FindAltRoutesResponse altRoutesResponse;
		private Point currentPoint;
		private double adj_lat;
		private double adj_log;
		public GetAltRoutesAsyncTask(Point currentPoint, double adj_lat, double adj_log) {
			this.currentPoint = currentPoint;
			this.adj_lat = adj_lat;
			this.adj_log = adj_log;
		}

		@Override
		protected Void doInBackground(Void... nothing) {
			try {
				if (continueGettingAltRoutes) {
					altRoutesResponse = ServerDelegate.getAltRouteFinderResponseFromServer(currentPoint, adj_lat, adj_log);
					Log.d("debug", "statusCode = " + altRoutesResponse.getStatusCode());
				}
			} catch (TAException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected synchronized void onPostExecute(Void nothing) {
			// A missing reply, a non-empty error code or a stopped run ends polling without
			// touching the timeout timer.
			if (continueGettingAltRoutes && altRoutesResponse != null && altRoutesResponse.getErrorCode().isEmpty()) {
				Log.d("debug", "statusCode = " + altRoutesResponse.getStatusCode());
				// Status -1 cancels the timeout timer and stops polling.
				if (altRoutesResponse.getStatusCode() == -1) {
					//Stop the timer.
					altRouteTimer.cancel();
					continueGettingAltRoutes = false;
				} else if (altRoutesResponse.getStatusCode() == 1) {
					//Start the timer
					if (isFirstCall) {
						// Status 1 keeps polling. The timeout timer starts only on the first such
						// reply, and each reply's adjusted coordinates go into the next request.
						altRouteTimer.start();
						isFirstCall = false;
					}
					//Recall the function
					getAltRoutes(currentPoint, altRoutesResponse.getAdjustedLatitude(), altRoutesResponse.getAdjustedLongitude());
				} else if (altRoutesResponse.getStatusCode() == 2) {
					//Add a profile with the found route id
					//and activate the route.
					altRouteTimer.cancel();
					continueGettingAltRoutes = false;
					// Status 2 stops polling. With at least one route, the first one is stored as
					// the running profile's new route in a second task; an empty route list ends
					// the run with nothing changed.
					if (altRoutesResponse.getRoutes().length > 0) {
						new AsyncTask<Object, Object, AddRouteProfileResponse>() {
							// Both fields are set when the task object is created on the UI
							// thread, before the running profile is changed.
							private String runningProfileName = TARoutes.getRunningProfileName();
							private Routes route = altRoutesResponse.getRoutes()[0]; 
							@Override
							protected AddRouteProfileResponse doInBackground(Object... params) {
								// Delete the old stored route.
								StoredRouteType srt = TARoutes.getStoredRouteFromList(runningProfileName);
								// The old stored route is removed from the stored route vector
								// first; a failure there is ignored, so the new profile is still
								// added.
								if (srt != null && TARoutes.isInsideStoredRouteVector(srt)) {
									try {
										TARoutes.removeRouteFromStoredRouteVector(srt);
									} catch (TAException e) {}
								}
								TAAlerts.getAndClearPlayedIds();
								AddRouteProfileResponse response = null;
								try {
									// A failed add shows an error and returns null, which
									// onPostExecute reports as a re-routing error.
									response = ServerDelegate.addProfile(runningProfileName,
											route.getId(),
											true, true);
								} catch (Throwable t) {
									GUIUtilities.showError("Error loading route.", t);
								}
								return response;
							}
							@Override
							protected void onPostExecute(AddRouteProfileResponse response) {
								//If the response is successful,
								//activate the new route profile.
								if (response != null && !response.hasError()) {
									try {
										// The running profile is stopped, a profile with the new
										// id and the same name is activated, and the camera fit is
										// requested again; any exception here is dropped.
										TARoutes.changeProfileRunningState(false);
										TARoutes.activateProfile(new RouteProfile(response.getProfile_Id(), runningProfileName, false), false);
										zoomAndSpanIntoActivatedRoute = true;
									} catch (Throwable t) {}
								} else {
									GUIUtilities.showError("Error re-routing!");
								}
							}
						}.execute();
					}
				}
			} else {
				continueGettingAltRoutes = false;
			}
		}
	}

	/**
	 * Creates a new task for each request, since an AsyncTask instance can execute only once.
	 */
	private void getAltRoutes(Point point, double adj_lat, double adj_log) {
		new GetAltRoutesAsyncTask(point, adj_lat, adj_log).execute();
	}

	/**
	 * Does nothing unless EnableMediaPlayer is set, because the media views are looked up only in
	 * that case.
	 */
	private void updateNowPlaying() {
		if (TAConfigurations.getConfigurations().getBoolean("EnableMediaPlayer")) {
			// Podcasts show only the bold title; other media show the bold artist with the title
			// on the next line.
			if (CurrentMediaPlayer.isPodcast()) {
				this.mapModeMediaNowPlayingTextView.setText(Html.fromHtml("<b>" + CurrentMediaPlayer.getMediaTitle() + "</b>"));
			} else {
				this.mapModeMediaNowPlayingTextView.setText(Html.fromHtml("<b>" + CurrentMediaPlayer.getMediaArtist() + "</b><br/>" + CurrentMediaPlayer.getMediaTitle()));
			}
			Log.d("DOWNLOAD", "CurrentMediaPlayer.getInstance().isPlaying() = " + CurrentMediaPlayer.getInstance().isPlaying());
			// The button shows pause while playing and play otherwise.
			if (CurrentMediaPlayer.getInstance().isPlaying()) {
				this.mapModeMediaPlayButton.setImageResource(android.R.drawable.ic_media_pause);
			} else {
				this.mapModeMediaPlayButton.setImageResource(android.R.drawable.ic_media_play);
			}
		}
	}

	/**
	 * Sets up the google map if it isn't instantiated. Ensures that we will only ever call it on the main thread.
	 */
	private void setUpMapIfNeeded() {
		// Runs once per activity; later calls find mapView set and do nothing.
		if (mapView == null) {
			// Try to obtain the map from the SupportMapFragment.
			mapView = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.mapView)).getExtendedMap();
			
			// Clustering is turned off, and markers are added dynamically under the extensions
			// library's setting.
			mapView.setClustering(new ClusteringSettings().enabled(false).addMarkersDynamically(true));
			
			// Zoom controls and the compass are hidden, leaving gestures as the only way to zoom.
			mapView.getUiSettings().setZoomControlsEnabled(false);
			mapView.getUiSettings().setCompassEnabled(false);
			
			//Center around the configured city.
			mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(CENTER_LOCATION_OF_CITY, 10f));

			startShowingVisiblePolylines = new CountDownTimer(400,100) {
				@Override
				public void onTick(long millisUntilFinished) {}

				@Override
				public void onFinish() {
					if (!isInteractingWithMap){
						Log.d("hwy", "showing visible polylines from timer...");
						CurrentMapObjects.showVisiblePolylines(mapView.getProjection().getVisibleRegion().latLngBounds);
					}
				}
			};

			// set up the on zoom change listener for the map
			onZoomChangeListener = new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
					// Each camera change first records the position; the branches below compare it
					// with previousCameraPosition.
					currentCameraPosition = cameraPosition;
					//Only start redrawing the major highway traffic if
					//the current zoom level is at 8 or above.
					if (previousCameraPosition == null) {
						// First change: there is no baseline yet, so the highway layer is drawn
						// now, or marked as owed when its toggle is off, and this position becomes
						// the baseline.
						if (!highwayTrafficToggleButton.isChecked()){
							redrawMajorHighwayTraffic = true;
						} else {
							startDrawingMajorHighwayTrafficThread(true);
						}
						previousCameraPosition = cameraPosition;
					}

					Log.d("zoomtag", "previousCameraPosition = " + previousCameraPosition);
					Log.d("zoomtag", "currentCameraPosition = " + currentCameraPosition);

					// Zooming in across 8 draws the highway polylines, or marks them as owed, and
					// shows the incident markers; with SelectCityEnable the city pins are removed.
					// None of these branches run while the user touches the map, so the baseline
					// stays at the camera from before the gesture.
					if (previousCameraPosition.zoom < 8 && cameraPosition.zoom >= 8 && !isInteractingWithMap) {
						Log.d("hwy", "3: startDrawingMajorHighwayTrafficThread()....");
						if (!highwayTrafficToggleButton.isChecked()){
							redrawMajorHighwayTraffic = true;
						}
						else {
							startDrawingMajorHighwayTrafficThread(true);
							CurrentMapObjects.showMajorHighwayIncidentMarkers();
							if (TAConfigurations.getConfigurations().getBoolean("SelectCityEnable")) {
								CurrentMapObjects.clearCitySelectionMarkers();
							}
						}
						previousCameraPosition = cameraPosition;

					}
					else if (previousCameraPosition.zoom >= 8 && cameraPosition.zoom < 8 && !isInteractingWithMap) {
						// Zooming out below 8 clears the owed flag, removes the highway polylines
						// and hides their incident markers; city pins appear when SelectCityEnable
						// is set.
						if (!highwayTrafficToggleButton.isChecked()){
							redrawMajorHighwayTraffic = false;
						}
						CurrentMapObjects.clearMajorTrafficPolylines();
						CurrentMapObjects.hideMajorHighwayIncidentMarkers();
						if (TAConfigurations.getConfigurations().getBoolean("SelectCityEnable")) {
							drawCitySelectionMarkers();
						}
						previousCameraPosition = cameraPosition;
					}
					else if (Math.abs(previousCameraPosition.zoom - cameraPosition.zoom) >= 0.25 && cameraPosition.zoom >= 8 && !isInteractingWithMap) {
						// A zoom change of 0.25 or more at zoom 8 or above, e.g. 10.0 to 10.3,
						// redraws the highway layer from scratch for the new scale; a change of
						// 0.2 falls through to the pan test.
						Log.d("highwaytag", "onCameraChange...");
						Log.d("hwy", "4: startDrawingMajorHighwayTrafficThread()....");
						previousCameraPosition = cameraPosition;
						if (!highwayTrafficToggleButton.isChecked()){
							redrawMajorHighwayTraffic = true;
						}
						else {
							startDrawingMajorHighwayTrafficThread(true);
						}
					}
					else if (highwayTrafficToggleButton.isChecked() && !isInteractingWithMap) {
						// Pan test: the highway layer is extended, without clearing, once the
						// target is 1000 or more from the baseline by Utilities.distance. Smaller
						// moves leave the baseline in place, so they add up across calls.
						Log.d("hwy", "5: startDrawingMajorHighwayTrafficThread()....");
						Log.d("hwy", "distance = " + Utilities.distance(previousCameraPosition.target, currentCameraPosition.target));
						if (Utilities.distance(previousCameraPosition.target, currentCameraPosition.target) >= 1000) {
							startDrawingMajorHighwayTrafficThread(false);
							previousCameraPosition = cameraPosition;
						}						
					}
				}
			};
			mapView.setOnCameraChangeListener(onZoomChangeListener);
			
			if (mapView != null) {
				//First, draw the current location marker if the position is known.
				myLocationMarkerOptions = new MarkerOptions();

				if (CurrentPosition.getCurrentPoint() != null) {
					myLocationMarkerOptions.flat(true);
					myLocationMarkerOptions.anchor(0.5f, 0.5f);
					myLocationMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.red_n));
					myLocationMarkerOptions.position(new LatLng(CurrentPosition.getCurrentPoint().getLat(), CurrentPosition.getCurrentPoint().getLog()));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							myLocationMarker = mapView.addMarker(myLocationMarkerOptions);
						}
					});

					// Both branches animate to the city centre at zoom 10.
					mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(CENTER_LOCATION_OF_CITY, 10f));
				}
				else {
					mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(CENTER_LOCATION_OF_CITY, 10f));
				}
				// Dispatches on the marker title. Returning true consumes the tap, and false for
				// other markers leaves the map's default handling in place.
				mapView.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(final Marker marker) {
						boolean handled = true;
						// Incident and in-transit incident taps first clear the queued alert
						// files, then play the audio list mapped to the marker id on a new thread,
						// and show a toast on failure.
						if (marker.getTitle()!=null && marker.getTitle().equalsIgnoreCase("incident")) {
							Toast.makeText(TAContext.getAppContext(), "Loading alert... ", Toast.LENGTH_SHORT).show();
							TAAlerts.clearFilesToPlay();
							new Thread(new Runnable() {
								@Override
								public void run() {
									if (!TAAlerts.processMp3s(hashMapCurrentMajorHighwayIncidentMarkers.get(marker.getId()))) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(TAContext.getAppContext(), "Error playing alert, please try again later.", Toast.LENGTH_SHORT).show();
											}
										});
									}
								}
							}).start();
						} 
						else if (marker.getTitle()!=null && marker.getTitle().equalsIgnoreCase("intransit_incident")) {
							Toast.makeText(TAContext.getAppContext(), "Loading alert... ", Toast.LENGTH_SHORT).show();
							TAAlerts.clearFilesToPlay();
							new Thread(new Runnable() {
								@Override
								public void run() {
									if (!TAAlerts.processMp3s(hashMapCurrentMajorIntransitIncidentMarkers.get(marker.getId()))) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(TAContext.getAppContext(), "Error playing alert, please try again later.", Toast.LENGTH_SHORT).show();
											}
										});
									}
								}
							}).start();
						}
						else if (marker.getTitle()!=null && marker.getTitle().equalsIgnoreCase("mcdonalds")) {
							final Pois	poisMarker = hashMapCurrentPoisMarkers.get(marker.getId());
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										ServerDelegate.postTrackAdClick(poisMarker.getId(), poisMarker.getIcon(), poisMarker.getUrl());
									} catch (TAException e) {}
								}
							}).start();
							if (poisMarker.getUrl() != null && !poisMarker.getUrl().equalsIgnoreCase("")) {
								if (!(poisMarker.getUrl().startsWith("http://") || poisMarker.getUrl().startsWith("https://"))) {
									poisMarker.setUrl("http://" + poisMarker.getUrl());
								}
								Intent browserIntent = new Intent(
										Intent.ACTION_VIEW, Uri.parse(poisMarker.getUrl()));
								startActivity(browserIntent);
							}
						}
						else if (marker.getTitle()!=null && marker.getTitle().contains("city_selection")) {
							// The title format is city_selection followed by a colon and the city
							// name, so taking the part after the colon, e.g. Denver, gives the
							// name that is toasted and made the current city.
							Toast.makeText(TAContext.getAppContext(), marker.getTitle().split(":")[1], Toast.LENGTH_SHORT).show();
							TAConfigurations.setCityConfigurations(marker.getTitle().split(":")[1], false);
							// Zoom 9 is above 8 and city pins exist only below 8, so the resulting
							// camera change crosses the threshold, draws the highway layer and
							// clears the city pins.
							mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude), 9f));
							new Thread(new Runnable() {
								@Override
								public void run() {
									// Highway traffic and the route list for the new city are
									// fetched off the UI thread.
									TrafficState.getHwyTraffic(true);
									try {
										CurrentDestinationsList.updateRouteList();
									} catch (TAException e) {
										e.printStackTrace();
									}
								}
							}).start();
						} else {
							handled = false;
						}
						
						return handled;
					}
				});
			}
		}
	}

	/**
	 * With drawWithRoutePath true, draws the stored route polylines and pins at their ends. When a
	 * route was just activated (zoomAndSpanIntoActivatedRoute), moves the start and end pins to the
	 * live traffic route and fits the camera to it once.
	 */
	private void drawStartEndMarkers(boolean drawWithRoutePath) {
		Log.d("storeroutetag", "drawWithRoutePath = " + drawWithRoutePath);
		if (drawWithRoutePath) {
			//First, draw the original blue line.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// When called on the UI thread, runOnUiThread runs this block at once, so the
					// route polylines exist by the size check below; from another thread the check
					// may run first.
					for (PolylineOptions p : CurrentMapObjects.getRoutePathPolylineOptions()) {
						CurrentMapObjects.getRoutePathPolylines().add(mapView.addPolyline(p));
					}
				}
			});

			if (CurrentMapObjects.getRoutePathPolylines() != null && CurrentMapObjects.getRoutePathPolylines().size() > 0) {

				MarkerOptions markerOptions = new MarkerOptions();
				// The start pin goes at the first point of the first route polyline and the end
				// pin at the last point of the last one, e.g. three polylines with five points in
				// the last give index 2 and point 4.
				LatLng startPoint = CurrentMapObjects.getRoutePathPolylines().get(0).getPoints().get(0); 
				markerOptions.position(new LatLng(startPoint.latitude, startPoint.longitude));
				markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.startpin));

				int lastPolylineIndex = CurrentMapObjects.getRoutePathPolylines().size() - 1;
				int lastPointsIndex = CurrentMapObjects.getRoutePathPolylines().get(lastPolylineIndex).getPoints().size() - 1;
				MarkerOptions markerOptions2 = new MarkerOptions();
				LatLng endPoint = CurrentMapObjects.getRoutePathPolylines().get(lastPolylineIndex).getPoints().get(lastPointsIndex);
				markerOptions2.position(new LatLng(endPoint.latitude, endPoint.longitude));
				markerOptions2.icon(BitmapDescriptorFactory.fromResource(R.drawable.endpin));

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CurrentMapObjects.setStartRouteMarker(mapView.addMarker(markerOptions));
						CurrentMapObjects.setEndRouteMarker(mapView.addMarker(markerOptions2));
					}
				});
			}
		}

		if (TARoutes.isProfileRunning() 
				&& TrafficState.getCurrentTrafficState() != null 
				&& TrafficState.getCurrentTrafficState().getPolylines().length > 0
				&& zoomAndSpanIntoActivatedRoute) {
			// The flag is consumed before drawing so the fit happens once. The stored path is
			// removed and both pins move to the ends of the live traffic route.
			zoomAndSpanIntoActivatedRoute = false;
			MarkerOptions markerOptions = new MarkerOptions();
			Point startPoint = TrafficState.getCurrentTrafficState().getPolylines()[0].getPoints()[0]; 
			markerOptions.position(new LatLng(startPoint.getLat(), startPoint.getLog()));
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.startpin));

			int lastPolylineIndex = TrafficState.getCurrentTrafficState().getPolylines().length - 1;
			int lastPointsIndex = TrafficState.getCurrentTrafficState().getPolylines()[lastPolylineIndex].getPoints().length - 1;
			MarkerOptions markerOptions2 = new MarkerOptions();
			Point endPoint = TrafficState.getCurrentTrafficState().getPolylines()[lastPolylineIndex].getPoints()[lastPointsIndex];
			markerOptions2.position(new LatLng(endPoint.getLat(), endPoint.getLog()));
			markerOptions2.icon(BitmapDescriptorFactory.fromResource(R.drawable.endpin));

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CurrentMapObjects.clearRoutePathPolylines(false);
					CurrentMapObjects.clearStartMarker();
					CurrentMapObjects.setStartRouteMarker(mapView.addMarker(markerOptions));
					CurrentMapObjects.clearEndMarker();
					CurrentMapObjects.setEndRouteMarker(mapView.addMarker(markerOptions2));
				}
			});

			// Zoom and span the camera over the activated route.
			final LatLngBounds bounds;

			LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
			// The bounds cover each polyline's first point plus the route's final point rather
			// than every vertex, e.g. two polylines give three points. The 120 pixel padding keeps
			// the pins off the edge.
			for (Polylines polyline : TrafficState.getCurrentTrafficState().getPolylines()) {
				latLngBoundsBuilder.include(new LatLng(polyline.getPoints()[0].getLat(), polyline.getPoints()[0].getLog()));
			}
			latLngBoundsBuilder.include(new LatLng(TrafficState.getCurrentTrafficState().getPolylines()[lastPolylineIndex].getPoints()[lastPointsIndex].getLat(), 
					TrafficState.getCurrentTrafficState().getPolylines()[lastPolylineIndex].getPoints()[lastPointsIndex].getLog()));

			bounds = latLngBoundsBuilder.build();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// newLatLngBounds makes animateCamera throw IllegalStateException if the map
					// has not been laid out yet. The fit is then skipped and, since the flag is
					// already cleared, not tried again.
					try {
						mapView.animateCamera(
								CameraUpdateFactory.newLatLngBounds(bounds, 120));
					} catch (IllegalStateException e) {
						// take no other action.
					}
				}
			});
		}
	}

	private void startDrawingMajorHighwayTrafficThread(boolean clearPolylines) {
		// A previous draw task is cancelled, and the redraw is marked as owed until the new task
		// finishes.
		if (drawMajorHighwayTrafficOperation != null) {
			drawMajorHighwayTrafficOperation.cancel(true);
			redrawMajorHighwayTraffic = true;
		}
		// Clearing also empties displayedLatLngs so every polyline in view is drawn again. Without
		// clearing, polylines whose first point is recorded are skipped and only newly visible
		// ones are added.
		if (clearPolylines) {
			CurrentMapObjects.clearMajorTrafficPolylines();
			displayedLatLngs.clear();
		}
		Log.d("hwy", "startDrawingMajorHighwayTrafficThread...");
		// onPreExecute snapshots the projection, bounds and offsets on the calling UI thread
		// before the background work starts.
		drawMajorHighwayTrafficOperation = new DrawMajorHighwayTrafficOperationV2();
		drawMajorHighwayTrafficOperation.execute();
	}

	/***
	 * Calculates offset positions for the given points.
	 */
	public Point[] calculatePointsNewPosition(Point[] _points) {
		double x_offset = 0;
		double y_offset = 0;
		double slope = 100;
		int coorSize = _points.length;
		Point[] polyPoint = new Point[coorSize];

		// Each point gets latitude and longitude offsets from getLatDiff and getLonDiff, with
		// signs taken from the step to the next point. The last point keeps the offsets of the one
		// before it, and a single point gets none.
		for (int i = 0; i < coorSize; i++) {
			if (i < coorSize - 1) {
				double deltaX = _points[i].getLog() - _points[i + 1].getLog();
				double deltaY = _points[i].getLat() - _points[i + 1].getLat();

				if (deltaX != 0) {
					slope = deltaY / deltaX;
				}
				if (slope > 1.0 || slope < -1.0) {
					if (deltaY > 0) {
						y_offset = 1.0 * -getLonDiff();
					} else if (deltaY < 0) {
						y_offset = 1.0 * getLonDiff();
					}
					if (deltaX > 0) {
						x_offset = 1.0 * getLatDiff();
					} else if (deltaX < 0) {
						x_offset = 1.0 * -getLatDiff();
					}
				} else {
					if (deltaY > 0) {
						y_offset = 1.0 * -getLonDiff();
					} else if(deltaY < 0) {
						y_offset = 1.0 * getLonDiff();
					}
					if (deltaX > 0) {
						x_offset = 1.0 * getLatDiff();
					} else if(deltaX < 0) {
						x_offset = 1.0 * -getLatDiff();
					}
				}
			}
			polyPoint[i] = new Point(_points[i].getLog() + y_offset, _points[i].getLat() + x_offset);
		}
		return polyPoint;
	}

	double _latDiffPerPixel;
	double _lonDiffPerPixel;
	/**
	 * Computes degrees per screen pixel from the visible bounds and the map view's size, e.g. 0.5
	 * degrees of longitude across 1000 pixels gives 0.0005. It must run before getLatDiff or
	 * getLonDiff can return values for the current view.
	 */
	private void calculateDiffPerPixel() {
		VisibleRegion vr = mapView.getProjection().getVisibleRegion();
		double left = vr.latLngBounds.southwest.longitude;
		double right = vr.latLngBounds.northeast.longitude;
		double top = vr.latLngBounds.northeast.latitude;
		double bottom = vr.latLngBounds.southwest.latitude;

		_lonDiffPerPixel = Math.abs((left - right) / ((SupportMapFragment)
				getSupportFragmentManager().findFragmentById(R.id.mapView)).getView().getWidth());
		_latDiffPerPixel = Math.abs((top - bottom) /((SupportMapFragment)
				getSupportFragmentManager().findFragmentById(R.id.mapView)).getView().getHeight());
	}

	/**
	 * Returns an offset in degrees equal to twice the configured lineOffset in pixels, e.g.
	 * lineOffset 3 at 0.0005 degrees per pixel gives 0.003. The sign is dropped, so a negative
	 * setting acts like a positive one.
	 */
	private double getLatDiff() {
		return _latDiffPerPixel * Math.abs(TAConfigurations.getConfigurations().getDouble("lineOffset") * 2);
	}
	/**
	 * Same as getLatDiff, but uses the horizontal per-pixel value.
	 */
	private double getLonDiff() {
		return _lonDiffPerPixel * Math.abs(TAConfigurations.getConfigurations().getDouble("lineOffset") * 2);
	}

	//Draws the major in transit incident markers on the map.
	private void drawMajorIntransitIncidentMarkers() {
		// Runs only when in-transit incidents are known. The clear and each add are posted in
		// order, so the clear lands before the new markers.
		if (TrafficState.getCurrentMajorIntransitIncidents() != null) {
			Log.d("incidenttag", "clear major intransit incident markers...");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CurrentMapObjects.clearMajorIntransitIncidentMarkers();
					hashMapCurrentMajorIntransitIncidentMarkers.clear();
				}
			});

			Log.d("incidenttag", "drawing major incident markers...");

			for (final Incidents incident : TrafficState.getCurrentMajorIntransitIncidents()) {
				Log.d("incidenttag", "incident.getIcon() = " + incident.getIcon());
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(new LatLng(incident.getLocation().getLat(), incident.getLocation().getLog()));
				// getIconImage falls back to a generic incident icon when the named drawable is
				// missing.
				Drawable drawable = getIconImage(incident.getIcon(), "incident");
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
				markerOptions.title("intransit_incident");
				// The marker id exists only after the add, so the id-to-audio entry is stored in
				// the same posted block.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Marker marker = mapView.addMarker(markerOptions);
						hashMapCurrentMajorIntransitIncidentMarkers.put(marker.getId() , incident.getMp3());
						CurrentMapObjects.getMajorIntransitIncidentMarkers().add(marker);
					}
				});
			}
		}
	}

	//Draws the points of interest markers on the map.
	private void drawPoisMarkers() {
		// Same pattern as the incident markers, keyed to Pois records and drawn with the
		// point-of-interest fallback icon.
		if (TrafficState.getCurrentPois() != null) {
			Log.d("incidenttag", "clear pois markers...");
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					CurrentMapObjects.clearPoisMarkers();
					hashMapCurrentPoisMarkers.clear();
				}
			});
			

			Log.d("incidenttag", "drawing pois markers...");

			for (final Pois pois : TrafficState.getCurrentPois()) {
				Log.d("incidenttag", "pois.getIcon() = " + pois.getIcon());
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(new LatLng(pois.getLat(), pois.getLog()));
				Drawable drawable = getIconImage(pois.getIcon(), "mcdonalds");
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
				markerOptions.title("mcdonalds");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Marker marker = mapView.addMarker(markerOptions);
						hashMapCurrentPoisMarkers.put(marker.getId() , pois);
						CurrentMapObjects.getPoisMarkers().add(marker);
					}
				});
			}
		}
	}
	
	/**
	 * Drops the old city pins and adds one per available city at its configured default location,
	 * titled so the tap handler can read the city name back.
	 */
	private void drawCitySelectionMarkers() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CurrentMapObjects.clearCitySelectionMarkers();
			}
		});
		for (int i = 0; i < TAConfigurations.getAvailableCities().length; ++i) {
			MarkerOptions markerOptions = new MarkerOptions();
			final String cityName = TAConfigurations.getAvailableCities()[i].toString();
			// Coordinates come from the city's _DefaultLocationLatitude and
			// _DefaultLocationLongitude strings; a missing or non-numeric value makes parseDouble
			// throw.
			markerOptions.position(
					new LatLng(
							Double.parseDouble(TAConfigurations.getConfigurations().getString(cityName + "_DefaultLocationLatitude")),
							Double.parseDouble(TAConfigurations.getConfigurations().getString(cityName + "_DefaultLocationLongitude"))
					));
			markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_traffic));
			markerOptions.title("city_selection:" + cityName);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Marker marker = mapView.addMarker(markerOptions);
					CurrentMapObjects.getCitySelectionMarkers().add(marker);
				}
			});
		}
	}

	//Draws the major highway incident markers on the map.
	private void drawMajorHighwayIncidentMarkers() {
		// Rebuilds the highway incident markers and their audio map. Markers are created hidden
		// while the highway toggle is off, so switching it on can show them.
		if (TrafficState.getCurrentMajorHighwayIncidents() != null) {
			Log.d("maptag", "clear major highway incident markers...");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CurrentMapObjects.clearMajorHighwayIncidentMarkers();
					hashMapCurrentMajorHighwayIncidentMarkers.clear();
				}
			});

			for (final Incidents incident : TrafficState.getCurrentMajorHighwayIncidents()) {
				Log.d("maptag", "drawing major incident markers...");
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(new LatLng(incident.getLocation().getLat(), incident.getLocation().getLog()));
				if (!highwayTrafficToggleButton.isChecked()) {
					markerOptions.visible(false);
				}
				Drawable drawable = getIconImage(incident.getIcon(), "incident");
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
				markerOptions.title("incident");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Marker marker = mapView.addMarker(markerOptions);
						hashMapCurrentMajorHighwayIncidentMarkers.put(marker.getId() , incident.getMp3());
						CurrentMapObjects.getMajorHighwayIncidentMarkers().add(marker);
					}
				});
			}
		}
	}

	/**
	 * Finds a drawable by file name without its extension, e.g. crash.png looks up crash, while a
	 * name that starts with a dot is used whole. Missing names fall back to an icon chosen by
	 * type, and any other type returns null.
	 */
	private Drawable getIconImage(String pngName, String type) {
		Drawable image = null;
		String resourceName = pngName;
		int dotIndex = pngName.indexOf('.');
		if (dotIndex > 0) {
			resourceName = resourceName.substring(0, dotIndex);
		}

		int pngNameResourceId = getResources().getIdentifier(resourceName, "drawable",
				context.getPackageName());

		if (pngNameResourceId != 0) // -> identifier found!
		{
			image = getResources().getDrawable(getResources().getIdentifier(resourceName, 
					"drawable", context.getPackageName()));
		} else {
			// resource with given identifier not found ...use default
			Log.d("incidenttag", "cannot find: " + resourceName + ", use default image.");
			if (type.equalsIgnoreCase("incident")) {
				image = getResources().getDrawable(R.drawable.otherissues_icon);
			} else if (type.equalsIgnoreCase("mcdonalds")) {
				image = getResources().getDrawable(R.drawable.mcdonalds_icon);
			}
		}

		return image;
	}

	/**
	 * Replaces the route traffic polylines with the current state's, each drawn at zIndex 2, above
	 * the highway layer at 1.
	 */
	private void drawTraffic() {
		if (TrafficState.getCurrentTrafficState() != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CurrentMapObjects.clearTrafficPolylines();
				}
			});
			for (Polylines polyline : TrafficState.getCurrentTrafficState().getPolylines()) {
				PolylineOptions pOpt = new PolylineOptions();
				polyline.setDisplay(polyline.getDisplay());
				int color = polyline.getColor();
				int alpha = 255;
				// OR-ing 255 into the top byte makes the color opaque whatever alpha it carried,
				// e.g. 0x00FF0000 becomes 0xFFFF0000.
				int colorWithAlpha = alpha << 24 | color;
				pOpt.color(colorWithAlpha);
				pOpt.width(polyline.getWidth());
				pOpt.zIndex(2.0f);

				for (Point point : polyline.getPoints()) {
					pOpt.add(new LatLng(point.getLat(), point.getLog()));
				}

				final PolylineOptions polylineOption = pOpt;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CurrentMapObjects.getTrafficPolylines().add(mapView.addPolyline(polylineOption));
					}
				});
			}
		}
	}

	/**
	 * Opens the report screen; any failure is shown as an error instead of being thrown.
	 */
	private void startReportTraffic() {
		try {
			Intent intent = new Intent(TAContext.getAppContext(), ReportActivity.class);
			startActivity(intent);
		} catch (Throwable t) {
			GUIUtilities.showError("Error initiating Report Activity!", t);
		}
	}

	/**
	 * Undoes the listener and timer registrations made in onCreate. altRouteTimer and the media
	 * listener are not stopped here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ClickStreamV2.onEndSession(this);

		TALocationManager.getInstance().removeLocationListener(locationListener);
		// Remove listener
		TrafficState.removeListener(majorTrafficListener);
		TrafficState.removeListener(trafficListener);

		// Stop Timer
		TrafficState.stopTimer();

		TrafficState.cancelHwyTimer();
		Log.d("listenertag", "stopTimer() & cancelHwyTimer()");
		if (etaTimer != null)
			etaTimer.cancel();
	}

	@Override
	public void onUpdateMapAfterUserInterection() {
		// A user-moved map ends follow mode; the toggle's listener then logs OFF and restarts the
		// drive-mode countdown.
		centerLocationToggleButton.setChecked(false);
	}

	@Override
	public void onUserInterectionWithMapEnd() {
		// Drawing resumes only on the next camera change; the polylines already added are made
		// visible again if the highway toggle is on.
		this.isInteractingWithMap = false;
		driveModeTimer.start();
		Log.d("hwy", "user is done interacting with map, draw major highway traffic...");
		if (highwayTrafficToggleButton.isChecked()) {
			CurrentMapObjects.showMajorTrafficPolylines();
		}
	}

	@Override
	public void onUserInterectionWithMapStart() {
		// Setting the flag makes the draw threads stop at their next check; the drive-mode
		// countdown stays paused for the whole gesture.
		this.isInteractingWithMap = true;
		driveModeTimer.cancel();
		Log.d("hwy", "user starting interacting with map, CANCEL draw major highway traffic...");
		CurrentMapObjects.hideMajorTrafficPolylines();
		// Only a draw task that is still running is cancelled.
		if ( drawMajorHighwayTrafficOperation != null 
				&& drawMajorHighwayTrafficOperation.getStatus() == AsyncTask.Status.RUNNING) {
			drawMajorHighwayTrafficOperation.cancel(true);
		}

	}

	@SuppressLint("NewApi")
	//Wrapper class that does all the async operation of redrawing the major traffic highway.
	private class DrawMajorHighwayTrafficOperation extends AsyncTask<String, Void, String> {
		private boolean displayPolyline;
		private ArrayList<PolylineOptions> majorTrafficPolylineOptions;
		protected Projection projection;
		protected LatLngBounds latLngBounds;
		
		private synchronized void drawMajorHighwayTrafficWithOverlay() {
			for (Polylines polyline : TrafficState.getCurrentMajorHighwayPolylines()) {
				polyline.setDisplay(polyline.getDisplay());
				Paint pPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
				int color = polyline.getColor();
				int alpha = 255;
				int colorWithAlpha = alpha << 24 | color;
				pPaint.setColor(colorWithAlpha);
				pPaint.setStrokeWidth(polyline.getWidth());
				pPaint.setStyle(Paint.Style.STROKE);

				double x_offset = 0;
				double y_offset = 0;
				int coorSize = polyline.getPoints().length;
				double lonDiff = getLonDiff();
				double latDiff = getLatDiff();
				Path pathPolyline = new Path();
				boolean firstPoint = true;

				for (int i = 0; i < coorSize; i++) {
					if (isCancelled()) {return;}

					final double lat = polyline.getPoints()[i].getLat();
					final double log = polyline.getPoints()[i].getLog();

					if (i < coorSize - 1) {
						final double deltaX = log - polyline.getPoints()[i + 1].getLog();
						final double deltaY = lat - polyline.getPoints()[i + 1].getLat();


						if (deltaY > 0) {
							y_offset = -lonDiff;
						} else if (deltaY < 0) {
							y_offset = lonDiff;
						}

						if (deltaX > 0) {
							x_offset = latDiff * 2;
						} else if (deltaX < 0) {
							x_offset = -latDiff * 2;
						}						
					}

					if (isCancelled()) {return;}
					android.graphics.Point point = projection.toScreenLocation(new LatLng((lat), (log)));

					float ht_px = pxToDp(point.y + (int)x_offset);
					float wt_px = pxToDp(point.x + (int)y_offset);
					Log.d("pointmap", point.x + ", " + point.y);
					Log.d("pointmap", wt_px + ", " + ht_px);
					Log.d("pointmap", "======");
					if (firstPoint) {
						firstPoint = false;
						pathPolyline.moveTo(wt_px, ht_px);
					} else {
						pathPolyline.lineTo(wt_px, ht_px);
					}
				}
			}
		}

		private void drawMajorHighwayTraffic() {
			long polylineCounter = 0;
			long pointsCounter = 0;
			for (Polylines polyline : TrafficState.getCurrentMajorHighwayPolylines()) {
				PolylineOptions pOpt = new PolylineOptions();
				polyline.setDisplay(polyline.getDisplay());
				int color = polyline.getColor();
				int alpha = 255;
				int colorWithAlpha = alpha << 24 | color;
				pOpt.color(colorWithAlpha);
				pOpt.width(polyline.getWidth() * 2);
				pOpt.zIndex(1.0f);

				PolylineOptions pOpt2 = new PolylineOptions();
				pOpt2.color(Color.WHITE);
				pOpt2.width((float) (polyline.getWidth() * 2.5));
				pOpt2.zIndex(0.0f);

				if (!highwayTrafficToggleButton.isChecked()) {
					pOpt.visible(false);
					pOpt2.visible(false);
				}

				double x_offset = 0;
				double y_offset = 0;
				int coorSize = polyline.getPoints().length;
				double lonDiff = getLonDiff();
				double latDiff = getLatDiff();
				int pointsPerPolylineCounter = 0;

				final int incr = 1;

				this.displayPolyline = false;

				for (int i = 0; i < coorSize; i+=incr) {
					if (isCancelled()) {
						Log.d("hwy", "cancelled 3");
						redrawMajorHighwayTraffic = true;
						return;
					}
					//Only check the slope of the line of consecutive points when we are
					//not too zoomed in, because then the points are so close together,
					//that the line between them doesn't matter anymore...
					if (i < coorSize - incr && currentCameraPosition.zoom < 13) {
						final double deltaX = (polyline.getPoints()[i].getLog() - polyline.getPoints()[i + incr].getLog());
						final double deltaY = (polyline.getPoints()[i].getLat() - polyline.getPoints()[i + incr].getLat());
						if (deltaY > 0) {
							y_offset = -lonDiff;
						} else if (deltaY < 0) {
							y_offset = lonDiff;
						}
						if (deltaX > 0) {
							x_offset = latDiff;
						} else if (deltaX < 0) {
							x_offset = -latDiff;
						}

					}

					if (isCancelled()) {
						Log.d("hwy", "cancelled 4");
						redrawMajorHighwayTraffic = true;
						return;
					}
					pOpt.add(new LatLng((polyline.getPoints()[i].getLat() + x_offset),polyline.getPoints()[i].getLog() + y_offset));
					if (isCancelled()) {
						Log.d("hwy", "cancelled 5");
						redrawMajorHighwayTraffic = true;
						return;
					}
					pOpt2.add(new LatLng((polyline.getPoints()[i].getLat() + x_offset),polyline.getPoints()[i].getLog() + y_offset));

					pointsCounter++;
					pointsPerPolylineCounter++;

				}
				if (isCancelled()) {
					Log.d("hwy", "cancelled 6");
					redrawMajorHighwayTraffic = true;
					return;
				}
				majorTrafficPolylineOptions.add(pOpt);
				majorTrafficPolylineOptions.add(pOpt2);
				if (isCancelled()) {
					Log.d("hwy", "cancelled 7");
					redrawMajorHighwayTraffic = true;
					return;
				}
				polylineCounter++;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (TrafficState.getCurrentMajorHighwayPolylines() == null
					&& !highwayTrafficToggleButton.isChecked()) {
				Log.d("maptag", "major highway NOT drawn...");
			} else if (isCancelled()) {
				Log.d("hwy", "cancelled 1");
				redrawMajorHighwayTraffic = true;
			} else {
				CurrentMapObjects.clearMajorTrafficPolylines();

				calculateDiffPerPixel();

				projection = mapView.getProjection();
				latLngBounds = projection.getVisibleRegion().latLngBounds;
				majorTrafficPolylineOptions = new ArrayList<PolylineOptions>();
			}
		}

		@Override
		protected String doInBackground(String... dummy) {
			if (!isCancelled()) {
				if (TrafficState.getCurrentMajorHighwayPolylines() != null) {
					Log.d("hwy", "drawMajorHighwayTraffic()...");
					drawMajorHighwayTraffic();
				}
			}
			return "executed";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!isCancelled()) {
				for (PolylineOptions polylineOption : majorTrafficPolylineOptions){
					CurrentMapObjects.getMajorTrafficPolylines().add(mapView.addPolyline(polylineOption));
					if (isCancelled()) {
						Log.d("hwy", "cancelled 10");
						redrawMajorHighwayTraffic = true;
						return;
					}
				}
				
				CurrentMapObjects.showVisiblePolylines(mapView.getProjection().getVisibleRegion().latLngBounds);

				redrawMajorHighwayTraffic = false;
			} else {
				Log.d("hwy", "cancelled 9");
				redrawMajorHighwayTraffic = true;
			}
		}
	}

	//Wrapper class that does all the async operation of redrawing the major traffic highway.
	private class DrawMajorHighwayTrafficOperationV2 extends AsyncTask<String, Void, String> {
		/**
		 * These fields are a snapshot taken in onPreExecute on the UI thread, so the four worker
		 * threads share the same bounds, offsets and polyline array.
		 */
		protected Projection projection;
		protected LatLngBounds latLngBounds;
		private double lonDiff;
		private double latDiff;
		private Polylines[] currentMajorHighwayPolylines;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// If there are no polylines and the toggle is off, setup is skipped; with no
			// polylines, doInBackground draws nothing either way.
			currentMajorHighwayPolylines = TrafficState.getCurrentMajorHighwayPolylines();

			if (currentMajorHighwayPolylines == null
					&& !highwayTrafficToggleButton.isChecked()) {
				Log.d("maptag", "major highway NOT drawn...");
			} else {
				// Offsets are computed once per draw from the current scale.
				calculateDiffPerPixel();
				lonDiff = getLonDiff();
				latDiff = getLatDiff();

				projection = mapView.getProjection();
				latLngBounds = projection.getVisibleRegion().latLngBounds;
			}
		}

		@Override
		protected String doInBackground(String... dummy) {
			// The work is split by index into four ranges, and the last range takes the remainder,
			// e.g. 10 polylines give split 2 and ranges 0-2, 2-4, 4-6 and 6-10. With fewer than
			// four polylines the first three ranges are empty.
			if (!isCancelled() && currentMajorHighwayPolylines != null) {
				Log.d("hwy", "drawMajorHighwayTraffic()...");
				// Split the polylines into four ranges, each drawn on its own thread.
				final int split = currentMajorHighwayPolylines.length / 4;

				Thread startMajorTrafficThread = new Thread(new Runnable() {
					@Override
					public void run() {
						drawMajorHighwayTraffic(0, split);
					}
				});

				Thread oneFourthMajorTrafficThread = new Thread(new Runnable() {
					@Override
					public void run() {
						drawMajorHighwayTraffic(split, split * 2);
					}
				});

				Thread twoFourthMajorTrafficThread = new Thread(new Runnable() {
					@Override
					public void run() {
						drawMajorHighwayTraffic(split * 2, split * 3);
					}
				});

				Thread threeFourthMajorTrafficThread = new Thread(new Runnable() {
					@Override
					public void run() {
						drawMajorHighwayTraffic(split * 3, currentMajorHighwayPolylines.length);
					}
				});

				// The threads are started and not joined, so doInBackground returns and
				// onPostExecute can run while they are still adding polylines.
				startMajorTrafficThread.start();
				oneFourthMajorTrafficThread.start();
				twoFourthMajorTrafficThread.start();
				threeFourthMajorTrafficThread.start();
			}
			return "executed";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (isCancelled()) {
				Log.d("hwy", "cancelled 9");
				redrawMajorHighwayTraffic = true;
			} else {
				redrawMajorHighwayTraffic = false;
			}
		}

		/**
		 * length is used as the exclusive end index of the range, not as a count.
		 */
		private void drawMajorHighwayTraffic(int polylineIndexStart, int length) {
			for (int k = polylineIndexStart; k < length; ++k) {
				
				// A touch ends this range early and marks the redraw as owed.
				if (isInteractingWithMap){
					redrawMajorHighwayTraffic = true;
					break;
				}
				
				Polylines polyline = currentMajorHighwayPolylines[k];
				
					// Polylines whose first point is already in displayedLatLngs are skipped, so a
					// pan redraw adds only polylines not yet drawn.
					final LatLng startingMajorTrafficLatLng = 
							new LatLng(polyline.getPoints()[0].getLat(), polyline.getPoints()[0].getLog());
					//This will make sure that we only render one polylines per segment.
					if (!displayedLatLngs.contains(startingMajorTrafficLatLng)) {
						final int polylineSize = polyline.getPoints().length;
	
						polyline.setDisplay(polyline.getDisplay());
						final PolylineOptions polylineOptions = new PolylineOptions();
						int color = polyline.getColor();
						polylineOptions.color(color);
						// Width grows with zoom: 2.5 times at zoom 14 or more and 1.5 times below,
						// e.g. width 4 gives 10 or 6.
						if (currentCameraPosition.zoom >= 14) {
							polylineOptions.width((float) (polyline.getWidth() * 2.5));
						}
						else {
							polylineOptions.width((float) (polyline.getWidth() * 1.5));
						}
	
						polylineOptions.zIndex(1.0f);
	
						double x_offset = 0;
						double y_offset = 0;
						final int incr = 1;
	
						boolean displayPolyline = false;
	
						for (int i = 0; i < polylineSize; i+=incr) {
							if (isInteractingWithMap) {
								Log.d("hwy", "cancelled 3");
								redrawMajorHighwayTraffic = true;
								return;
							}
	
							final LatLng oLatLng = new LatLng(polyline.getPoints()[i].getLat(), polyline.getPoints()[i].getLog());
							// Below zoom 14 the offset comes from the first step only and is
							// applied to every point of the polyline. The latitude change picks
							// the longitude shift and the longitude change picks the latitude
							// shift, so a line heading north moves east and one heading east moves
							// south, to the right of its first step. From zoom 14 up, no offset is
							// applied.
							if (i < polylineSize - incr && i == 0 && currentCameraPosition.zoom < 14) {
								final LatLng nexLatLng = new LatLng(polyline.getPoints()[i + incr].getLat(), polyline.getPoints()[i + incr].getLog());
	
								final double deltaX = (oLatLng.longitude - nexLatLng.longitude);
								final double deltaY = (oLatLng.latitude - nexLatLng.latitude);
	
								if (deltaY > 0) {
									x_offset = -lonDiff;
								} else if (deltaY < 0) {
									x_offset = lonDiff;
								} else {
									Log.d("delta", "deltaX = " + deltaX);
								}
	
								if (deltaX > 0) {
									y_offset = latDiff;
								} else if (deltaX < 0) {
									y_offset = -latDiff;
								} else {
									Log.d("delta", "deltaY = " + deltaY);
								}
							}
	
							final LatLng nLatLng = new LatLng(oLatLng.latitude + y_offset, oLatLng.longitude + x_offset);
							polylineOptions.add(nLatLng);
							// The polyline is shown if any shifted point falls in the snapshot
							// bounds; the matching unshifted point is recorded in
							// displayedLatLngs. With no bounds, nothing is shown.
							if (!displayPolyline) {
								if (latLngBounds!=null) {
									if (latLngBounds.contains(nLatLng)){
										displayPolyline = true;
										displayedLatLngs.add(oLatLng);
									}
								}
								else {
									displayPolyline = false;
								}
							}
						}
	
						// Each shown polyline costs its thread a 10 ms pause before the add is
						// posted, and addPolyline itself runs on the UI thread.
						if (displayPolyline) {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									CurrentMapObjects.getMajorTrafficPolylines().add(mapView.addPolyline(polylineOptions));
								}
							});
						}
					}
			}
		}
	}

	/**
	 * Called when the countdown finishes; it cancels the countdown before opening drive mode.
	 */
	private void forceDriveMode() {
		driveModeTimer.cancel();
		Intent driveModeIntent = new Intent(context, DriveModeFragmentActivity.class);
		startActivity(driveModeIntent);
	}

	/**
	 * Divides by xdpi over the 160 dpi baseline and rounds, e.g. 100 pixels at an xdpi of 320 give
	 * 50.
	 */
	public int pxToDp(int px) {
	    DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
	    return Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}
}
