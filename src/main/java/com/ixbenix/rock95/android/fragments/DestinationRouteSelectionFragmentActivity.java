/*
 * Shows the alternative routes to one destination as a swipeable row of small maps, one map
 * fragment per route in the shared CurrentRoute selections, and lets the user pick, edit, save or
 * start one of them. onCreate reads the destination from the launching intent, wires every button
 * and then calls setUpMapIfNeeded, which builds the pager and a TARouteManager listener; onStart
 * registers that listener and onStop removes it, and each callback adds pages and redraws as route
 * results arrive. Changing the start address, adding waypoints or changing route settings clears
 * the shared response, relaunches this activity with its own intent and starts a new background
 * route request. Waypoint markers and the MarkerOptions held in CurrentMapObjects are parallel
 * lists whose titles "waypoint#i" carry each entry's index. Saving or starting a route creates a
 * server profile on a worker thread and then builds a stored route from the points the server
 * returns or, failing that, from the drawn polylines.
 */
package com.ixbenix.rock95.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.ixbenix.rock95.android.ClickStreamV2;
import com.ixbenix.rock95.android.CurrentPosition;
import com.ixbenix.rock95.android.CurrentRoute;
import com.ixbenix.rock95.android.GUIUtilities;
import com.ixbenix.rock95.android.InternetUtilities;
import com.ixbenix.rock95.android.InternetUtilities.FILE_TYPE;
import com.ixbenix.rock95.android.Point;
import com.ixbenix.rock95.android.R;
import com.ixbenix.rock95.android.RouteProfile;
import com.ixbenix.rock95.android.RouteSettingsActivity;
import com.ixbenix.rock95.android.ServerDelegate;
import com.ixbenix.rock95.android.StoredRouteType;
import com.ixbenix.rock95.android.TAAlerts;
import com.ixbenix.rock95.android.TAConfigurations;
import com.ixbenix.rock95.android.TAContext;
import com.ixbenix.rock95.android.TAException;
import com.ixbenix.rock95.android.TARouteManager;
import com.ixbenix.rock95.android.TARoutes;
import com.ixbenix.rock95.android.TAToolTip;
import com.ixbenix.rock95.android.json.AddRouteProfileResponse;
import com.ixbenix.rock95.android.json.Incidents;
import com.ixbenix.rock95.android.json.Mp3;
import com.ixbenix.rock95.android.json.NotificationData;
import com.ixbenix.rock95.android.json.Polylines;
import com.ixbenix.rock95.android.json.Routes;
import com.ixbenix.rock95.android.json.WayPoints;
import com.haarman.supertooltips.ToolTipRelativeLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.mg6.android.maps.extensions.Marker;
import pl.mg6.android.maps.extensions.MarkerOptions;
import pl.mg6.android.maps.extensions.Polyline;
import pl.mg6.android.maps.extensions.PolylineOptions;
import pl.mg6.android.maps.extensions.SupportMapFragment;

/**
 * Keeps the screen state in fields shared by the UI-thread listeners and the worker threads.
 * currentSelectedPage indexes both mapFragments and CurrentRoute.getCurrentRouteSelections(), so
 * those two have to keep the same order and length for the draw, save and start actions to pick
 * matching route and map.
 */
public class DestinationRouteSelectionFragmentActivity extends FragmentActivity {
	// GUI
    private Context context;
    /**
     * Picking a suggestion here relaunches the activity with the chosen text as the new starting
     * address.
     */
    private AutoCompleteTextView searchStartingLocationAutoCompleteTextView;
    /**
     * Enters edit mode: it hides itself, shows refreshMapButton and unlocks gestures on the
     * visible map.
     */
    private ImageButton editMapButton;
    /**
     * While this button is visible the screen is in edit mode; the long-press and marker-click
     * listeners check refreshMapButton.isShown() to decide whether waypoints may be added or
     * edited.
     */
    private ImageButton refreshMapButton;
    private ImageView saveRouteButton;
    private ImageView routeSettingsButton;
    /**
     * Holds "Route n of m" for the visible page, for example "Route 2 of 3" when page index 1 is
     * selected out of three routes.
     */
    private TextView routeSelectionOptions;	
    /**
     * Shows the time and distance text that CurrentRoute builds for the selected page, in metric
     * or not according to the "MetricSystemEnabled" configuration flag.
     */
    private TextView routeSelectionInfo;
    /**
     * Stays visible until a route selection response reports its traffic as loaded.
     */
    private ProgressBar routesLoadingProgressBar;
    private Button startRouteButton;    
    /**
     * Index of the visible pager page; it starts at 0, changes only in onPageSelected, and every
     * draw, save and start action uses it to pick both the route and the map fragment.
     */
    private int currentSelectedPage = 0;
    private LinearLayout mDotsLayout;
    /**
     * Pager whose pages are the entries of mapFragments, served through MapPagerAdapter.
     */
    private ViewPager mapPager;
	
    // Tool tip
    private ToolTipRelativeLayout toolTipRelativeLayout;

    // Pager and constants
    private MapPagerAdapter mapPagerAdapter;
    /**
     * Read once from configuration when the class is first loaded; each small map jumps here at
     * zoom 10 before animating to its own route bounds.
     */
    private static final LatLng CENTER_LOCATION_OF_CITY = 
    		new LatLng(TAConfigurations.getConfigurations().getDouble("CityLat"), TAConfigurations.getConfigurations().getDouble("CityLon"));
    private static final String MAP_FRAGMENT_TAG = "map";
    
    // Map Data
    private pl.mg6.android.maps.extensions.Marker startMarker;
    /**
     * The start and end pins currently on the visible map, kept so they can be removed before the
     * next redraw.
     */
    private pl.mg6.android.maps.extensions.Marker endMarker; 
    /**
     * Waypoints placed in edit mode on the current page's map. Entry i has the title "waypoint#i"
     * and matches entry i of CurrentMapObjects.getWaypointMarkerOptions(), which outlives the
     * relaunch; the long-press handler caps the list at five.
     */
    private ArrayList<pl.mg6.android.maps.extensions.Marker> waypointMarkers;
    /**
     * Incident markers drawn for the selected route; their ids are keys into
     * hashMapCurrentMajorIncidentMarkers.
     */
    private ArrayList<pl.mg6.android.maps.extensions.Marker> incidentMarkers;
    /**
     * Every polyline that drawRouteSelection adds, so clearRoutePolylines can take them off the
     * map before a redraw.
     */
    private ArrayList<pl.mg6.android.maps.extensions.Polyline> routePolylines;
    /**
     * One fragment per route, in route order; it is also the list MapPagerAdapter reads, so adding
     * here and then calling notifyDataSetChanged is how a new page appears.
     */
    private ArrayList<pl.mg6.android.maps.extensions.SupportMapFragment> mapFragments;
    /**
     * Page indicator text views that onPageSelected restyles, one per page.
     */
    private ArrayList<TextView> mDotsText;
    /**
     * The magnified map used to place a waypoint, set in setUpMapMagnifiedIfNeeded; the small
     * per-page maps are passed as parameters rather than stored here.
     */
    private GoogleMap mapView;
    /**
     * Built in setUpMapIfNeeded and registered in onStart, so it exists only when onCreate reached
     * the map setup.
     */
    private TARouteManager.TARouteListener routeListener;
	
    // Misc Data
    private Routes currentSelectedRoute;    
    /**
     * When null, the start-route action names the profile after destinationAddress instead.
     */
    private String destinationName;
	private String destinationAddress;	
	private String destinationId;
	private double destinationLat;
	/**
	 * Longitude of the destination, passed to the route request and written back into the relaunch
	 * intent.
	 */
	private double destinationLog;	
    /**
     * True only when this instance was relaunched from edit mode; setupMapFragment redraws the
     * stored waypoints once and then clears it, so later pages do not draw them again.
     */
    private boolean displayWaypoints;
    /**
     * Maps an incident marker's id to the audio clips played when that marker is tapped.
     */
    private HashMap<String, Mp3[]> hashMapCurrentMajorIncidentMarkers = new HashMap<String, Mp3[]>();    
    
    // Google Places API Key
    private static final String API_KEY = "YOUR_PLACES_API_KEY";
    
    // Autocomplete Google Places API        
    private static final String LOG_TAG = "ExampleApp";
    /**
     * Read from configuration on each call, so a changed "PlacesApiBase" value takes effect on the
     * next autocomplete request.
     */
    private static String placesApiBase() { return TAConfigurations.getConfigurations().getString("PlacesApiBase"); }
    private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
    private static final String OUT_JSON = "/json";
    
	/**
	 * Opens an analytics session and records this activity as the current one each time it returns
	 * to the foreground; onStop ends the session.
	 */
	@Override
	protected void onResume() {
		super.onResume();
    	ClickStreamV2.onStartSession(this);
    	TAContext.setCurrentActivity(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When the app has to be restarted, onCreate stops here with no views or listeners set up.
		if(GUIUtilities.restartAppIfNeeded(TAContext.getAppContext(), DestinationRouteSelectionFragmentActivity.this)) return;

        // Keeps the screen on and shows the activity over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);                       
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.layout_destination_selection);
        context = this;        
        
        // Defines tool tip layout
        toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
  
        // Destination data comes from the launching intent; missing coordinates default to 0.
        destinationName = getIntent().getStringExtra("destinationName");
        destinationAddress = getIntent().getStringExtra("destinationAddress");	
        destinationLat = getIntent().getDoubleExtra("destinationLat",0);
        destinationLog = getIntent().getDoubleExtra("destinationLog",0);
        destinationId = getIntent().getStringExtra("destinationId");
        // Only the edit-mode relaunch sets this extra to true.
        displayWaypoints = getIntent().getBooleanExtra("displayWaypoints", false);
        
        editMapButton = (ImageButton) findViewById(R.id.btn_edit_map);   
        // Hint bubble anchored to the edit button; it is removed the first time the button is
        // tapped.
        final TAToolTip editMapToolTip = new TAToolTip(context, toolTipRelativeLayout, editMapButton, "GENERAL","Enter <i>way points</i> to customize your own route.", 100);
        
        refreshMapButton = (ImageButton) findViewById(R.id.btn_refresh_map);;                
        // Switches to edit mode: the visible map becomes fully interactive, the header and start
        // bar are hidden, and the refresh button replaces the edit button as the way back.
        editMapButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editMapToolTip != null) editMapToolTip.removeToolTip();
				
				// Small maps are built with gestures and zoom controls off; only the map of the
				// selected page is unlocked here.
				mapFragments.get(currentSelectedPage).getMap().getUiSettings().setAllGesturesEnabled(true);
				mapFragments.get(currentSelectedPage).getMap().getUiSettings().setZoomControlsEnabled(true);

                ClickStreamV2.logEvent("Destination Route Selection - [Edit Route]");

				// Save is hidden and route settings shown so that, while editing, the user can
				// change tolls and highways but cannot save a half-edited route.
				saveRouteButton.setVisibility(View.GONE);
				routeSettingsButton.setVisibility(View.VISIBLE);
				
				LinearLayout header = (LinearLayout) findViewById(R.id.header);
	    		header.setVisibility(View.GONE);
		   								
	    		LinearLayout startRouteLayout = (LinearLayout) findViewById(R.id.start_route_layout);
	    		startRouteLayout.setVisibility(View.GONE);
	    				
	    		editMapButton.setVisibility(View.GONE);
				refreshMapButton.setVisibility(View.VISIBLE);
								    					    		
				Toast.makeText(context, "Press and hold on map to add a waypoint.", Toast.LENGTH_LONG).show();
			}        	
		});
        
        // Leaves edit mode by reversing each change the edit button made, then either requests new
        // routes through the waypoints or, with none placed, refits the camera to the current
        // route.
        refreshMapButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Locks the visible map again so swiping the pager is not captured by the map.
				mapFragments.get(currentSelectedPage).getMap().getUiSettings().setAllGesturesEnabled(false);
				mapFragments.get(currentSelectedPage).getMap().getUiSettings().setZoomControlsEnabled(false);

                ClickStreamV2.logEvent("Destination Route Selection - [Refresh map]");
				
				saveRouteButton.setVisibility(View.VISIBLE);
				routeSettingsButton.setVisibility(View.GONE);
				
				LinearLayout header = (LinearLayout) findViewById(R.id.header);
				header.setVisibility(View.VISIBLE);
		   								
				LinearLayout startRouteLayout = (LinearLayout) findViewById(R.id.start_route_layout);
				startRouteLayout.setVisibility(View.VISIBLE);
	    				
				editMapButton.setVisibility(View.VISIBLE);
				refreshMapButton.setVisibility(View.GONE);
								
				// only call route creation method if any waypoints were added
				if(waypointMarkers != null && !waypointMarkers.isEmpty()) {
					// call new route selection request
			    	CurrentRoute.setCurrentRouteSelectionResponse(null);
				    			        
			    	// create unique routeId
			        final String routeId = TAContext.getHashedDeviceID()+"|"+TAContext.getRouteTime();

			        // user property retrieved
			        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(TAContext.getAppContext());        
	                // Route preferences are read at tap time, so changes made in the settings
	                // screen apply to this request.
	                final boolean avoidTolls = sharedPrefs.getBoolean("avoid_toll_routes", false);                
			        final boolean avoidHighways = sharedPrefs.getBoolean("avoid_highways", false);
			        
			        // retrieve current location
			        final Location currentLocation = CurrentPosition.getCurrentPosition();
			        
			    	// convert the list of markers to way points
		        	final ArrayList<WayPoints> waypointsListTemp = new ArrayList<WayPoints>();
		        	// Markers are converted in list order, so waypoint #0 is sent first and the
		        	// route passes through them in the order they were placed.
		        	for (pl.mg6.android.maps.extensions.Marker waypointMarker : waypointMarkers) {
		        		WayPoints waypoint = new WayPoints();
		        		waypoint.setLat(waypointMarker.getPosition().latitude);
		        		waypoint.setLog(waypointMarker.getPosition().longitude);
		        		waypointsListTemp.add(waypoint);
		        	}
		        	
		        	// Reuses this activity's own intent for the relaunch, keeping any extras it
		        	// already had.
		        	Intent intent = getIntent();
        			if (getIntent().hasExtra("startingAddress"))
        				intent.putExtra("startingAddress", getIntent().getStringExtra("startingAddress"));
        			intent.putExtra("destinationAddress", destinationAddress);
        			intent.putExtra("destinationLat", destinationLat);
        			intent.putExtra("destinationLog", destinationLog);
        			intent.putExtra("destinationId", destinationId);
        			// Tells the relaunched instance to redraw the waypoint markers kept in
        			// CurrentMapObjects.
        			intent.putExtra("displayWaypoints", true);
        			// Finishes this instance and starts a fresh one; because the shared response
        			// was just set to null, the new instance opens with no pages and waits for its
        			// route listener to deliver the request started below.
        			finish();        			
        			startActivity(intent);
			        
			        // call create route selection request
			        TARouteManager.startGettingRouteSelectionsThread(
			        			routeId,
			        			currentLocation,
			        			(getIntent().hasExtra("startingAddress")) ? getIntent().getStringExtra("startingAddress") : "",
			        			destinationAddress, 
			        			destinationLat,
			        			destinationLog,
			        			avoidTolls,
			        			avoidHighways,
			        			waypointsListTemp
			        );
				} else {
					// fit the camera to the current route
					int lastPolylineIndex = CurrentRoute.getCurrentRouteSelections()[currentSelectedPage].getPolylines().length - 1;
					// Example: with three polylines whose last one has 40 points,
					// lastPolylineIndex is 2 and lastPointsIndex is 39.
					int lastPointsIndex = CurrentRoute.getCurrentRouteSelections()[currentSelectedPage].getPolylines()[lastPolylineIndex].getPoints().length - 1;
			        LatLngBounds.Builder b = new LatLngBounds.Builder();
			        // The bounds take the first point of every polyline plus the final point of
			        // the last one; with three polylines that is four points, so bends between
			        // segment starts can fall outside the fitted view.
			        for (Polylines polyline1 : CurrentRoute.getCurrentRouteSelections()[currentSelectedPage].getPolylines()) b.include(new LatLng(polyline1.getPoints()[0].getLat(), polyline1.getPoints()[0].getLog()));		        
			        b.include(new LatLng(CurrentRoute.getCurrentRouteSelections()[currentSelectedPage].getPolylines()[lastPolylineIndex].getPoints()[lastPointsIndex].getLat(), 
			        					 CurrentRoute.getCurrentRouteSelections()[currentSelectedPage].getPolylines()[lastPolylineIndex].getPoints()[lastPointsIndex].getLog()));

			        // create bounds and animate camera to bounds
			        LatLngBounds bounds = b.build();
					// The 100 pixel padding keeps the route's ends away from the map's edges.
					mapFragments.get(currentSelectedPage).getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
				}
			}
		});
                        
        searchStartingLocationAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.txt_search_starting_location);
        if(getIntent().hasExtra("startingAddress"))
        	searchStartingLocationAutoCompleteTextView.setHint("Start: " + getIntent().getStringExtra("startingAddress"));
        // The adapter fetches suggestions from the Places autocomplete service through
        // autocomplete() as the user types.
        searchStartingLocationAutoCompleteTextView.setAdapter(new PlacesAutoCompleteAdapter(context, R.layout.list_item));
        searchStartingLocationAutoCompleteTextView.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        // Choosing a starting address drops all waypoints and relaunches the activity with a new
        // route request from that address.
        searchStartingLocationAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // clear previous waypoints
                CurrentMapObjects.clearWaypointMarkerOptions();

        		// call new route selection request
		    	CurrentRoute.setCurrentRouteSelectionResponse(null);
		        
		        // retrieve chosen starting address from auto complete list
		        String startingAddress = (String) adapterView.getItemAtPosition(position);
		        
		        // Logs the chosen address with the analytics event.
		        Map<String, String> params = new HashMap<String, String>();
		        params.put("Starting_Address", startingAddress);
		        ClickStreamV2.logEvent("Destination Route Selection - [Search for new start location...]", params);
		        
		        // reinitialize activity with new parameters
		        Intent intent = getIntent();
		        // The new start address replaces the old one in the reused intent;
		        // displayWaypoints is left as it was, but since the stored waypoint options were
		        // just cleared any redraw adds none.
		        intent.putExtra("startingAddress", startingAddress);
		        intent.putExtra("destinationAddress", destinationAddress);
		        intent.putExtra("destinationLat", destinationLat);
		        intent.putExtra("destinationLog", destinationLog);
		        intent.putExtra("destinationId", destinationId);
				finish();        			

		        // force keyboard to hide from view
		        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    		// Hides the keyboard that stayed open from typing the address.
	    		imm.hideSoftInputFromWindow(searchStartingLocationAutoCompleteTextView.getWindowToken(), 0);
	    		
	    		// create unique routeId
		        final String routeId = TAContext.getHashedDeviceID()+"|"+TAContext.getRouteTime();

		        // user property retrieved
		        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(TAContext.getAppContext());        
                final boolean avoidTolls = sharedPrefs.getBoolean("avoid_toll_routes", false);                
		        final boolean avoidHighways = sharedPrefs.getBoolean("avoid_highways", false);
		        
		        // retrieve current location
		        final Location currentLocation = CurrentPosition.getCurrentPosition();
		        
		        // The new instance starts before the route request, so its listener is registered
		        // by the time results are announced or, if they arrive first, onCreate finds them
		        // already loaded.
		        startActivity(intent);
		        
		        // call create route selection request
		        TARouteManager.startGettingRouteSelectionsThread(
		        			routeId,
		        			currentLocation,
		        			startingAddress, 
		        			destinationAddress, 
		        			destinationLat,
		        			destinationLog,
		        			avoidTolls,
		        			avoidHighways,
		        			null
		        );
		        
        	}
        });
        // Enter closes the keyboard and consumes the key; all other keys are passed on to the text
        // view.
        searchStartingLocationAutoCompleteTextView.setOnKeyListener(new OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        boolean eventHandled = false;
		    	// Only the key-down of Enter is handled, so the matching key-up reaches the view
		    	// unchanged.
		    	if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
		    		// enter key pressed!! force keyboard to hide from view
			        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(searchStartingLocationAutoCompleteTextView.getWindowToken(), 0);
		    		eventHandled = true;
		    	    }
			    return eventHandled;
		        }
		    }
		);
                
        routeSelectionOptions = (TextView) findViewById(R.id.tv_route_selection_options);
        routeSelectionInfo = (TextView) findViewById(R.id.tv_route_selection_info);
        routesLoadingProgressBar = (ProgressBar) findViewById(R.id.pb_routes_loading);
        
        saveRouteButton = (ImageView) findViewById(R.id.iv_save_route);
        final TAToolTip saveRouteToolTip;
        // The tutorial wording is shown once; the flag is turned off right away, so later visits
        // get the general hint.
        if (TAToolTip.isSaveRouteGuideOn()) {
        	saveRouteToolTip = new TAToolTip(context, toolTipRelativeLayout, saveRouteButton, "TUTORIAL","<b>Step 3</b>: Save your custom route and travel schedule. We will alert you in advance of any traffic delays.", 100);
        	TAToolTip.setSaveRouteGuideOn(false);
        } else {
        	saveRouteToolTip = new TAToolTip(context, toolTipRelativeLayout, saveRouteButton, "GENERAL","Save your custom route and travel schedule. We will alert you in advance of any traffic delays.", 100);        	
        }
        
        routeSettingsButton = (ImageView) findViewById(R.id.iv_route_settings);        
        startRouteButton = (Button) findViewById(R.id.btn_start_route);
        
        // preprocess in case traffic is already loaded in background thread
 		if ((CurrentRoute.getCurrentRouteSelectionResponse() != null) && (CurrentRoute.getCurrentRouteSelectionResponse().getTrafficLoaded() == true)) {
 			// Buttons that act on a route start enabled only when a response already exists with
 			// its traffic loaded; otherwise the route listener enables them when results arrive.
 			editMapButton.setEnabled(true);
 	        saveRouteButton.setEnabled(true);
 	        startRouteButton.setEnabled(true);
 		} else {
 			editMapButton.setEnabled(false);
 	        saveRouteButton.setEnabled(false);
 	        startRouteButton.setEnabled(false);
 		}

 		mDotsLayout = (LinearLayout) findViewById(R.id.image_count);
        TextView routeDestinationTextView = (TextView) findViewById(R.id.tv_route_destination);
        // The screen title comes from the "routeName" extra, which also pre-fills the save dialog.
        routeDestinationTextView.setText(getIntent().getStringExtra("routeName"));
        
        LinearLayout backLayout = (LinearLayout) findViewById(R.id.btn_back_layout);
		// Leaves the screen without touching the shared route response.
		backLayout.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				ClickStreamV2.logEvent("Destination Route Selection - [Back]");
				finish();
			}
		});
        
        // Opens a dialog for a route name and an optional weekly alert schedule, then saves on a
        // worker thread.
        saveRouteButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				if (saveRouteToolTip != null) saveRouteToolTip.removeToolTip();

                ClickStreamV2.logEvent("Destination Route Selection - [Save route]");
				
				final Dialog dialog = new Dialog(DestinationRouteSelectionFragmentActivity.this);
		        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        dialog.setContentView(R.layout.dialog_setup_route_with_notification);
		        // Widens the dialog to the screen while its height follows its content.
		        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		        dialog.setCancelable(true);
		        dialog.show();
		        
		        Button saveButton = (Button) dialog.findViewById(R.id.btn_save);
				Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
				
				final EditText routeNameEditText = (EditText) dialog.findViewById(R.id.et_notification_name);

		        final CheckBox enableNotificationCheckBox = (CheckBox) dialog.findViewById(R.id.cb_enable_notification);		        
		        final CheckBox monCheckBox = (CheckBox) dialog.findViewById(R.id.cb_mon);
		        final CheckBox tueCheckBox = (CheckBox) dialog.findViewById(R.id.cb_tue);
		        final CheckBox wedCheckBox = (CheckBox) dialog.findViewById(R.id.cb_wed);
		        final CheckBox thuCheckBox = (CheckBox) dialog.findViewById(R.id.cb_thu);
		        final CheckBox friCheckBox = (CheckBox) dialog.findViewById(R.id.cb_fri);
		        final CheckBox satCheckBox = (CheckBox) dialog.findViewById(R.id.cb_sat);
		        final CheckBox sunCheckBox = (CheckBox) dialog.findViewById(R.id.cb_sun);
		        
				final TimePicker notificationTimePicker = (TimePicker) dialog.findViewById(R.id.tp_notification);
				final LinearLayout notificationLayout = (LinearLayout) dialog.findViewById(R.id.notification_layout);
				
				// The time picker and day boxes are shown only while alerts are enabled.
				enableNotificationCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
						if (isChecked) notificationLayout.setVisibility(View.VISIBLE);
						else notificationLayout.setVisibility(View.GONE);
					}
		        });
				
				// by default the notification operates on every day of the week
                monCheckBox.setChecked(true);
                tueCheckBox.setChecked(true);
                wedCheckBox.setChecked(true);
                thuCheckBox.setChecked(true);
                friCheckBox.setChecked(true);
                satCheckBox.setChecked(true);     
                sunCheckBox.setChecked(true);
				
				// Pre-filled with the screen title; the user can overwrite it.
				routeNameEditText.setText(getIntent().getStringExtra("routeName"));
				
				saveButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {			
						// Empty names are rejected, as are names starting with "To ", which keeps
						// user-chosen names apart from the "To <destination>" names the start
						// button generates and whose stored routes it replaces.
						if (routeNameEditText.getText().toString().isEmpty()) {
							Toast.makeText(TAContext.getAppContext(), "Please enter a route name.", Toast.LENGTH_LONG).show();
						} else if(routeNameEditText.getText().toString().startsWith("To ")) {
							Toast.makeText(TAContext.getAppContext(), "Invalid route name, e.g. Home to Work", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(TAContext.getAppContext(), "Saving route...", Toast.LENGTH_LONG).show();
							
							// Network calls to create the profile and the alert run off the UI
							// thread; every view change from here goes through runOnUiThread.
							new Thread(new Runnable() {
								public void run() {
									try {
										// Creates the server profile for the selected route under
										// the typed name; the two flags differ from the
										// start-route call, which passes true for both.
										AddRouteProfileResponse addProfileResponse = ServerDelegate.addProfile(
																	routeNameEditText.getText().toString(), 
																	currentSelectedRoute.getId(), 
																	true,
																	false);
										
										// A null response or one carrying an error goes to the
										// error toast branch below.
										if ((addProfileResponse != null) && !(addProfileResponse.hasError())) {
											NotificationData notification = new NotificationData();
											// The formatted current time is appended to the alert
											// name after "#schedule-" to tell schedules for the
											// same route apart.
											SimpleDateFormat sdf = new SimpleDateFormat("yyyymmddhhmmss");
											String timestamp = sdf.format(new Date());

											// The alert ties to the new profile through its
											// profile id and carries the device id and app
											// version.
											notification.setAppVersion(TAContext.getAppVersion());
									        notification.setName(routeNameEditText.getText().toString() + "#schedule-" + timestamp);
									        notification.setDeviceId(TAContext.getHashedDeviceID());
									        notification.setRouteName(routeNameEditText.getText().toString());
									        notification.setProfileId(addProfileResponse.getProfile_Id());
									        notification.setIsFavourite(false);
						    				notification.setActive(enableNotificationCheckBox.isChecked());
						    				// Hours and minutes are zero-padded to two digits, so
						    				// 7 and 5 give "07:05".
						    				notification.setStartTime(String.format("%02d", notificationTimePicker.getCurrentHour()) + ":" + String.format("%02d", notificationTimePicker.getCurrentMinute()));
						    				notification.setMonday(monCheckBox.isChecked());
						    				notification.setTuesday(tueCheckBox.isChecked());
						    				notification.setWednesday(wedCheckBox.isChecked());
						    				notification.setThursday(thuCheckBox.isChecked());
						    				notification.setFriday(friCheckBox.isChecked());
						    				notification.setSaturday(satCheckBox.isChecked());
						    				notification.setSunday(sunCheckBox.isChecked());
						    				
						    				// Valid needs a non-empty profile id and at least one
						    				// checked day.
						    				boolean notificationValid = isValidNotification(notification);

                                            // An invalid alert only shows a message: no alert is
                                            // created, no favourite is added and no stored route
                                            // is built.
                                            if (!notificationValid) showInvalidNotificationDialog(notification);						    				
						    				else {
						    					// Sends the alert schedule to the server before the
						    					// local lists are updated.
						    					ServerDelegate.createNotificationsRequest(notification);
						    					
						    					runOnUiThread(new Runnable() {
										            public void run() {
										                Toast.makeText(TAContext.getAppContext(), "Route saved.", Toast.LENGTH_SHORT).show();
										            }
										        });

                                                // The new profile is added to the favourites list
                                                // with the name the user typed.
                                                RouteProfile routeProfile = new RouteProfile(addProfileResponse.getProfile_Id(), 
                                                        routeNameEditText.getText().toString(), false);
                                                
                                                // A list holding only the entry with profile id "-1"
                                                // is a placeholder, cleared so the real route
                                                // replaces it instead of sitting beside it.
                                                if ((CurrentDestinationsList.getUserFavouriteRoutes().size() == 1) &&
                                                        CurrentDestinationsList.getUserFavouriteRoutes().get(0).getProfile_id().equalsIgnoreCase("-1")) {
                                                    CurrentDestinationsList.getUserFavouriteRoutes().clear();
                                                }
                                                
                                                CurrentDestinationsList.getUserFavouriteRoutes().add(routeProfile);
                                        		
												// Points sorted by the server are preferred; when
												// there are none the polylines of the selected route
												// are joined in order.
												if ((addProfileResponse.getSortedPoints() == null) || (addProfileResponse.getSortedPoints().size() <= 0)) {
                                                	Vector<Point> points = new Vector<Point>();

                                                    for (Polylines entry : CurrentRoute.getCurrentRouteSelections()[currentSelectedPage].getPolylines()) { 
                                                        for (Point point : entry.getPoints()) {
                            								points.add(point);
                                                        }
                                                    }
													
                                                	// Example: polylines [p0, p1] and [p2] give points
                                                	// p0, p1, p2, so the stored route starts at p0 and
                                                	// ends at p2.
                                                	TARoutes.createStoredRoute(routeProfile.getName(), points, 
                                                			points.get(0).getLat(), points.get(0).getLog(), 
                                                			points.get(points.size() - 1).getLat(), points.get(points.size() - 1).getLog());
												} else {
													TARoutes.createStoredRoute(routeProfile.getName(), addProfileResponse.getSortedPoints(),
																			addProfileResponse.getSortedPoints().get(0).getLat(), addProfileResponse.getSortedPoints().get(0).getLog(),
                                                							addProfileResponse.getSortedPoints().get(addProfileResponse.getSortedPoints().size() - 1).getLat(), addProfileResponse.getSortedPoints().get(addProfileResponse.getSortedPoints().size() - 1).getLog());
												}
												
												// The favourites list adapter lives in another
												// screen; it is told to refresh on the UI thread
												// because the list was changed from this worker.
												DestinationRouteSelectionFragmentActivity.this.runOnUiThread(new Runnable() {
										            public void run() {
										            	DestinationsFragment.favouriteExpandableListAdapter.notifyDataSetChanged();
										            }
										        });
						    				}
										} else {
											// Shows the server's error text; addProfileResponse is
											// used inside the Runnable, so it must be effectively
											// final.
											runOnUiThread(new Runnable() {
									            public void run() {
									                Toast.makeText(TAContext.getAppContext(), addProfileResponse.getError_msg(), Toast.LENGTH_LONG).show();
									            }
									        });
										}									    					    												
								    } catch (TAException e) {
										// A TAException is only printed; the user gets no message
										// and the dialog is already closed.
										e.printStackTrace();
								    }
								}
							}).start();
																					                                            
			        		// The dialog is dismissed without waiting for the worker, which keeps
			        		// reading values from the dialog's views as it builds the alert.
			        		dialog.dismiss();							
						}						
					}
				});
				
				cancelButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {			
						dialog.dismiss();
					}
				});
			}
		});

        // Route settings return through onActivityResult; any OK result there triggers a fresh
        // route request.
        routeSettingsButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
                ClickStreamV2.logEvent("Destination Route Selection - [Route settings]");

				Intent intent = new Intent(DestinationRouteSelectionFragmentActivity.this.getBaseContext(), RouteSettingsActivity.class);
				startActivityForResult(intent, 0);	
			}
		});

        // Starts navigation on the selected route: creates a "To <destination>" profile, activates
        // it, rebuilds its stored route and opens the live traffic screen.
        startRouteButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
                ClickStreamV2.logEvent("Destination Route Selection - [Start route]");

				// The progress dialog is stopped on the success path, the error path and the
				// exception path alike.
				GUIUtilities.startProgressDialog("");
				
				// Hides the route loading bar so it does not show behind the progress dialog.
				routesLoadingProgressBar.setVisibility(View.GONE);
				
				new Thread(new Runnable() {
					public void run() {
						try {
							// Names the profile "To " plus the destination name, or the address
							// when no name was passed in.
							AddRouteProfileResponse addProfileResponse = ServerDelegate.addProfile(
																"To " + ((destinationName == null) ? destinationAddress : destinationName), 
																currentSelectedRoute.getId(), 
																true,
																true);
							
							// Stopped before the response is checked, so it closes on both
							// outcomes.
							GUIUtilities.stopProgressDialog();
							
							if ((addProfileResponse != null) && !(addProfileResponse.hasError())) {
								Log.d("startroutetag", "creating route...");
								RouteProfile routeProfile = new RouteProfile(addProfileResponse.getProfile_Id(), "To " + 
										((destinationName == null) ? destinationAddress : destinationName), false);
								
								Log.d("startroutetag", "activating route...");
								// Makes this profile the active one before its stored route is
								// rebuilt.
								TARoutes.activateProfile(routeProfile);
								
								// The name was built with "To " above, so this check passes and
								// any earlier stored route with the same name is dropped.
								if(routeProfile.getName().startsWith("To ")) {
									// if the route is already in the stored route list, remove it
									StoredRouteType srt = TARoutes.getStoredRouteFromList(routeProfile.getName());
									
									if (srt != null) {
										if(TARoutes.isInsideStoredRouteVector(srt)){
											try{
												// A failure to remove the old stored route is
												// ignored, and a new one is still created below.
												TARoutes.removeRouteFromStoredRouteVector(srt);
											} catch (TAException e) {
												//ignore
											}
										}
									}
								}

								// Same point source rule as saving: server-sorted points first,
								// else the selected route's polylines joined in order.
								if ((addProfileResponse.getSortedPoints() == null) || (addProfileResponse.getSortedPoints().size() <= 0)) {
                                	Vector<Point> points = new Vector<Point>();

                                    for (Polylines entry : CurrentRoute.getCurrentRouteSelections()[currentSelectedPage].getPolylines()) { 
                                        for (Point point : entry.getPoints()) {
                            				points.add(point);
                                        }
                                    }

                                	TARoutes.createStoredRoute(routeProfile.getName(), points, 
                                							points.get(0).getLat(), points.get(0).getLog(), 
                                							points.get(points.size() - 1).getLat(), points.get(points.size() - 1).getLog());
								} else {
									TARoutes.createStoredRoute(routeProfile.getName(), addProfileResponse.getSortedPoints(),
																addProfileResponse.getSortedPoints().get(0).getLat(), addProfileResponse.getSortedPoints().get(0).getLog(), 
																addProfileResponse.getSortedPoints().get(addProfileResponse.getSortedPoints().size() - 1).getLat(), 
																addProfileResponse.getSortedPoints().get(addProfileResponse.getSortedPoints().size() - 1).getLog());
								}
								
								Log.d("startroutetag", "starting intent...");
								// Opens the live traffic screen once the stored route exists.
								Intent intent = new Intent(context, SeeLiveTrafficFragmentActivity.class);
								
								// The action is the package name followed by
								// "ACTIVATING_NEW_ROUTE", which the live traffic screen can check
								// to know a route was just activated.
								intent.setAction(context.getPackageName() + "ACTIVATING_NEW_ROUTE");

								startActivity(intent);							    						
							} else {
								runOnUiThread(new Runnable() {
						            public void run() {
						                Toast.makeText(TAContext.getAppContext(), addProfileResponse.getError_msg(), Toast.LENGTH_LONG).show();
						            }
						        });
							}						    					    												
					    } catch (TAException e) {
							e.printStackTrace();
							GUIUtilities.stopProgressDialog();
					    }
					}
				}).start();
			}
		});
				
        setUpMapIfNeeded();        
	}
	
    /**
     * With an error in the shared response it shows the code and message and finishes; otherwise
     * it builds the pager with one map fragment per known route and the listener that adds pages
     * for routes that arrive later.
     */
    private void setUpMapIfNeeded() {
        // A null response counts as no error, which is the state right after a relaunch.
        if ((CurrentRoute.getCurrentRouteSelectionResponse() != null) && !(CurrentRoute.getCurrentRouteSelectionResponse().getErrorCode().isEmpty())) {
			Toast.makeText(context, CurrentRoute.getCurrentRouteSelectionResponse().getErrorCode()+": "+CurrentRoute.getCurrentRouteSelectionResponse().getErrorMessage(), Toast.LENGTH_LONG).show();
			finish();
		} else {
	    	// Fresh lists on each setup, so markers and fragments from an earlier instance are not
	    	// reused.
	    	routePolylines = new ArrayList<Polyline>();
	    	incidentMarkers = new ArrayList<pl.mg6.android.maps.extensions.Marker>();
	    	waypointMarkers = new ArrayList<pl.mg6.android.maps.extensions.Marker>();
			mapFragments = new ArrayList<pl.mg6.android.maps.extensions.SupportMapFragment>();
			mDotsText = new ArrayList<TextView>();

			mapPagerAdapter = new MapPagerAdapter(getSupportFragmentManager());
		    mapPager = (ViewPager) findViewById(R.id.mappager);
			mapPager.setAdapter(mapPagerAdapter);
			// Keeps up to three pages on each side of the visible one alive, so swiping back does
			// not rebuild their maps.
			mapPager.setOffscreenPageLimit(3);
			mapPager.setOnPageChangeListener(new OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int arg0) {
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {				
				}

				@Override
				public void onPageSelected(final int position) {

                    // Switching pages updates the selected route, restyles the dots and redraws
                    // all routes, pins and incidents on the newly visible map.
                    ClickStreamV2.logEvent("Destination Route Selection - [Change route]");

					currentSelectedPage = position;
					currentSelectedRoute = CurrentRoute.getCurrentRouteSelections()[currentSelectedPage];

					// Each dot is a bold "." at size 50, black for the selected page and gray for
					// the others.
					for (int i = 0; i < mDotsText.size(); i++) {
						mDotsText.get(i).setText(".");
						mDotsText.get(i).setTextSize(50);
						mDotsText.get(i).setTypeface(null, Typeface.BOLD);
						if (i == currentSelectedPage) mDotsText.get(i).setTextColor(Color.BLACK);
						else mDotsText.get(i).setTextColor(Color.GRAY);
					}
					
					// Each clear comes before its draw so the previous page's objects are removed
					// from its map before the new page's are added.
					clearRoutePolylines();
					drawRouteSelection(mapFragments.get(currentSelectedPage).getExtendedMap(), currentSelectedPage);
					clearStartMarker();
					clearEndMarker();
					drawStartEndMarkers();
					clearIncidentMarkers();
					drawMajorIncidentMarkers();
					
					// Uses a one-based page number, so position 0 shows "Route 1 of n".
					routeSelectionOptions.setText("Route " + (currentSelectedPage + 1) + " of " + CurrentRoute.getCurrentRouteSelections().length);
	        		routeSelectionInfo.setText(CurrentRoute.getTimeDistanceString(currentSelectedPage, TAConfigurations.getConfigurations().getBoolean("MetricSystemEnabled")));
				}	
			});
			
			// The loop guard below lets the selections be null, which happens before the first
			// result arrives; then no pages are created and the listener adds them later.
			if (CurrentRoute.getCurrentRouteSelections() != null) currentSelectedRoute = CurrentRoute.getCurrentRouteSelections()[currentSelectedPage];

			// initialize starting pages
		    for (int i = 0; ((CurrentRoute.getCurrentRouteSelections() != null) && (i < CurrentRoute.getCurrentRouteSelections().length)); i++) {
		    	// One fragment is created per route already known; each sets itself up only once
		    	// the pager attaches it.
		    	Log.d("maptag","adding map #"+i);

		    	// if for whatever reason traffic is quickly loaded
		    	if (CurrentRoute.getCurrentRouteSelectionResponse().getTrafficLoaded() == true) routesLoadingProgressBar.setVisibility(View.GONE);
		    	
    			// initialize the map
		    	mapFragments.add(new pl.mg6.android.maps.extensions.SupportMapFragment() {
				    	// Drawing waits for the fragment's onActivityCreated, once the fragment is
				    	// attached, before getExtendedMap is used.
				    	@Override
				    	public void onActivityCreated(Bundle savedInstanceState) {
				    		super.onActivityCreated(savedInstanceState);

				    		// Dots are added as fragments are created, so their count follows the
				    		// fragments the pager has attached.
				    		mDotsText.add(new TextView(context));

							setupMapFragment(getExtendedMap());
				    	}
				    });
			    
    			// notify adapter to update
    			mapPagerAdapter.notifyDataSetChanged();
		    }
			
			// create listener in case additional routes are created
	        routeListener = new TARouteManager.TARouteListener() {
	    		// Route results are announced through this callback; the work is posted to the UI
	    		// thread because it changes views and maps.
	    		public void routeUpdated() {
                    runOnUiThread(new Runnable() {
                        public void run() {
							// An error in the new response closes the screen after showing the
							// code and message.
							if (!(CurrentRoute.getCurrentRouteSelectionResponse().getErrorCode().isEmpty())) {
								Toast.makeText(context, CurrentRoute.getCurrentRouteSelectionResponse().getErrorCode()+": "+CurrentRoute.getCurrentRouteSelectionResponse().getErrorMessage(), Toast.LENGTH_LONG).show();
								finish();
							} else {
								Log.d("debug", "mapPagerAdapter.getCount() = " + mapPagerAdapter.getCount());
								Log.d("debug", "CurrentRoute.getCurrentRouteSelections().length = " + CurrentRoute.getCurrentRouteSelections().length);
								 
								// safe to reenable widgets
				        		editMapButton.setEnabled(true);
								// A successful result enables the edit, save and start buttons
								// that onCreate may have disabled.
								saveRouteButton.setEnabled(true);
				                startRouteButton.setEnabled(true);    							
								    							
								// safe to remove loading
				    			if (CurrentRoute.getCurrentRouteSelectionResponse().getTrafficLoaded() == true) routesLoadingProgressBar.setVisibility(View.GONE);
								    							
								// Refreshes the selected route, because the response object behind
								// the selections may have changed.
								currentSelectedRoute = CurrentRoute.getCurrentRouteSelections()[currentSelectedPage];
								
								// Adds pages only for the new routes: with one page and three
								// routes, fragments for indices 1 and 2 are added.
								if (CurrentRoute.getCurrentRouteSelections().length > mapPagerAdapter.getCount()) {
									// initialize the map
									for (int i = mapPagerAdapter.getCount(); i < CurrentRoute.getCurrentRouteSelections().length; i++) {
										// Here the dot is added with its fragment instead of in
										// onActivityCreated.
										mDotsText.add(new TextView(context));
										
									    mapFragments.add(new pl.mg6.android.maps.extensions.SupportMapFragment() {
									    	@Override
									    	public void onActivityCreated(Bundle savedInstanceState) {
									    		super.onActivityCreated(savedInstanceState);

												setupMapFragment(getExtendedMap());
									    	}
									    });
									}
									
			    					mapPagerAdapter.notifyDataSetChanged();
								}
								
								Log.d("debug", "currentSelectedPage = " + currentSelectedPage);
				    			// Redraws on the selected page so the routes reflect the latest
				    			// response.
				    			clearRoutePolylines();
				    			drawRouteSelection(mapFragments.get(currentSelectedPage).getExtendedMap(), currentSelectedPage);
								clearStartMarker();
								clearEndMarker();
								drawStartEndMarkers();
								clearIncidentMarkers();
								drawMajorIncidentMarkers();
								
								routeSelectionOptions.setText("Route " + (currentSelectedPage + 1) + " of " + CurrentRoute.getCurrentRouteSelections().length);
				        		routeSelectionInfo.setText(CurrentRoute.getTimeDistanceString(currentSelectedPage, TAConfigurations.getConfigurations().getBoolean("MetricSystemEnabled")));
							}	    							    										
                        }
                    });
	    		}
	    	};
		}
    }
    
    /**
     * Places the start pin at the first point of the first polyline and the end pin at the last
     * point of the last polyline, on the selected page's map. Callers clear the previous pins
     * first, since the fields only keep the latest pair.
     */
    protected void drawStartEndMarkers() {
    	int lastPolylineIndex = CurrentRoute.getCurrentRouteSelections()[currentSelectedPage].getPolylines().length - 1;
		int lastPointsIndex = CurrentRoute.getCurrentRouteSelections()[currentSelectedPage].getPolylines()[lastPolylineIndex].getPoints().length - 1;
    	
    	MarkerOptions startMarkerOptions = new MarkerOptions();
    	startMarkerOptions.position(new LatLng(CurrentRoute.getCurrentRouteSelections()[currentSelectedPage].getPolylines()[0].getPoints()[0].getLat(), 
    			   			  			   CurrentRoute.getCurrentRouteSelections()[currentSelectedPage].getPolylines()[0].getPoints()[0].getLog()));
    	startMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.startpin));
    	
    	MarkerOptions endMarkerOptions = new MarkerOptions();
    	endMarkerOptions.position(new LatLng(CurrentRoute.getCurrentRouteSelections()[currentSelectedPage].getPolylines()[lastPolylineIndex].getPoints()[lastPointsIndex].getLat(), 
    					 			  		 CurrentRoute.getCurrentRouteSelections()[currentSelectedPage].getPolylines()[lastPolylineIndex].getPoints()[lastPointsIndex].getLog()));
		endMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.endpin));
		
		startMarker = mapFragments.get(currentSelectedPage).getExtendedMap().addMarker(startMarkerOptions);
		endMarker = mapFragments.get(currentSelectedPage).getExtendedMap().addMarker(endMarkerOptions);
    }
    
    /**
     * Adds one marker per incident of the selected route, with an icon resolved by getIconImage
     * and the title "incident", which the marker click listener uses to play the linked audio.
     */
    private void drawMajorIncidentMarkers() {
    	if (CurrentRoute.getCurrentRouteSelections()[currentSelectedPage] != null) {		    
		    for (Incidents incident: CurrentRoute.getCurrentRouteSelections()[currentSelectedPage].getIncidents()) {
		    	MarkerOptions markerOptions = new MarkerOptions();
		    	markerOptions.position(new LatLng(incident.getLocation().getLat(),  incident.getLocation().getLog()));

				Drawable drawable = getIconImage(incident.getIcon(), "incident");		
				// getIconImage is called with type "incident", so a bundled fallback icon is used
				// when the named image is neither bundled nor downloaded yet.
				Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
				markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));	
		
				markerOptions.title("incident");
				pl.mg6.android.maps.extensions.Marker marker = mapFragments.get(currentSelectedPage).getExtendedMap().addMarker(markerOptions);
				incidentMarkers.add(marker);
				// Marker ids map to the incident's audio so a tap can find what to play.
				hashMapCurrentMajorIncidentMarkers.put(marker.getId(), incident.getMp3());
		    }
    	}
    }
    
    /**
     * Sets up one small map once its fragment is created: gestures off, a one-time camera fit to
     * the selected route, long-press and marker-tap handlers for edit mode, then routes, pins,
     * incidents and any waypoints from a relaunch. The bounds, pins and status text all come from
     * currentSelectedPage, not from the page this map belongs to.
     */
    protected void setupMapFragment(final pl.mg6.android.maps.extensions.GoogleMap mapView) {
    	int lastPolylineIndex = CurrentRoute.getCurrentRouteSelections()[currentSelectedPage].getPolylines().length - 1;
		int lastPointsIndex = CurrentRoute.getCurrentRouteSelections()[currentSelectedPage].getPolylines()[lastPolylineIndex].getPoints().length - 1;

		Log.d("maptag", lastPolylineIndex + "");		
		Log.d("maptag", lastPointsIndex + "");
		
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        // Same bounds rule as the refresh button: first point of each polyline plus the final
        // point.
        for (Polylines polyline : CurrentRoute.getCurrentRouteSelections()[currentSelectedPage].getPolylines()) b.include(new LatLng(polyline.getPoints()[0].getLat(), polyline.getPoints()[0].getLog()));
        b.include(new LatLng(CurrentRoute.getCurrentRouteSelections()[currentSelectedPage].getPolylines()[lastPolylineIndex].getPoints()[lastPointsIndex].getLat(), 
        					 CurrentRoute.getCurrentRouteSelections()[currentSelectedPage].getPolylines()[lastPolylineIndex].getPoints()[lastPointsIndex].getLog()));
        final LatLngBounds bounds = b.build();
        
        MarkerOptions startMarkerOptions = new MarkerOptions();
        startMarkerOptions.position(new LatLng(CurrentRoute.getCurrentRouteSelections()[currentSelectedPage].getPolylines()[0].getPoints()[0].getLat(), 
        			   						   CurrentRoute.getCurrentRouteSelections()[currentSelectedPage].getPolylines()[0].getPoints()[0].getLog()));
        startMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.startpin));
        
        MarkerOptions endMarkerOptions = new MarkerOptions();
        endMarkerOptions.position(new LatLng(CurrentRoute.getCurrentRouteSelections()[currentSelectedPage].getPolylines()[lastPolylineIndex].getPoints()[lastPointsIndex].getLat(), 
        					 			  		 CurrentRoute.getCurrentRouteSelections()[currentSelectedPage].getPolylines()[lastPolylineIndex].getPoints()[lastPointsIndex].getLog()));
		endMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.endpin));

		// disables any map gestures for small map
		mapView.getUiSettings().setAllGesturesEnabled(false);
		mapView.getUiSettings().setZoomControlsEnabled(false);
		
		// The fit waits for the first camera change, by which time the map view has been laid out
		// and bounds-based updates can work; it jumps to the city center, animates to the route
		// bounds, then removes itself so its own animation does not trigger it again.
		mapView.setOnCameraChangeListener(new pl.mg6.android.maps.extensions.GoogleMap.OnCameraChangeListener() {
	        @Override
	        public void onCameraChange(CameraPosition arg0) {
    			// Starts from the city center at zoom 10 before the bounds animation.
    			mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(CENTER_LOCATION_OF_CITY, 10.0f));
        		mapView.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
              
              // remove listener to prevent position reset
	          mapView.setOnCameraChangeListener(null);
	        }
		});

		// long press opens the magnified map to add a waypoint while in edit mode
		mapView.setOnMapLongClickListener(new pl.mg6.android.maps.extensions.GoogleMap.OnMapLongClickListener() {	     
		    @Override
		    public void onMapLongClick(LatLng latLng) {
		    	// Long presses add waypoints only in edit mode, which is when the refresh button
		    	// is shown.
		    	if(refreshMapButton.isShown()) {
		    		ClickStreamV2.logEvent("Destination Route Selection - [Adding waypoint]");

		    		findViewById(R.id.dimmed_layout1).setVisibility(View.VISIBLE);

                    // Centers the small map on the pressed point, keeping its zoom.
                    mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, mapView.getCameraPosition().zoom));
	                
	                // Five is the cap on waypoints, matching the five numbered pin icons.
	                if(waypointMarkers.size() == 5) {
	        			Toast.makeText(TAContext.getAppContext(), "Limit of 5 waypoints. Please delete previous waypoints to add a new waypoint location.", Toast.LENGTH_LONG).show();	                	
	                } else {	                	
		                // no marker selected
		                setUpMapMagnifiedIfNeeded(latLng, null);
	                }
		    	}
		    }
		});

		// A tap on an incident plays its audio; in edit mode a tap on a waypoint reopens it in the
		// magnified map for moving or deleting.
		mapView.setOnMarkerClickListener(new pl.mg6.android.maps.extensions.GoogleMap.OnMarkerClickListener() {			
			@Override
			public boolean onMarkerClick(final pl.mg6.android.maps.extensions.Marker marker) {
				// Unhandled taps return false so the map keeps its default marker behaviour.
				boolean markerHandled = false;
				if(marker.getTitle() != null) {
					if(marker.getTitle().equalsIgnoreCase("incident")) {
						markerHandled = true;
						
						Toast.makeText(TAContext.getAppContext(), "Loading alert...", Toast.LENGTH_SHORT).show();
						// Clears anything queued from an earlier alert before loading this
						// marker's audio.
						TAAlerts.clearFilesToPlay();
				    	
						new Thread(new Runnable() {
							public void run() {
						 		// Audio is processed on a worker thread; a false result shows an
						 		// error toast on the UI thread.
						 		if (!TAAlerts.processMp3s(hashMapCurrentMajorIncidentMarkers.get(marker.getId())))
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(TAContext.getAppContext(), "Error playing alert, please try again later.", Toast.LENGTH_SHORT).show();
										}
									});
							}
						}).start();
					} else if(refreshMapButton.isShown() && marker.getTitle() != null && marker.getTitle().contains("waypoint")) {
						// The waypoint branch runs only in edit mode and only for markers whose
						// title contains "waypoint".
						markerHandled = true;
						
						Toast.makeText(TAContext.getAppContext(), "Edit waypoint...", Toast.LENGTH_SHORT).show();
	
			    		ClickStreamV2.logEvent("Destination Route Selection - [Adding waypoint]");
						
			    		findViewById(R.id.dimmed_layout1).setVisibility(View.VISIBLE);

			    		// Centers the small map on the tapped waypoint, keeping its zoom.
			    		mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mapView.getCameraPosition().zoom));
			    		
			    		setUpMapMagnifiedIfNeeded(marker.getPosition(), marker);
					}
				}
				
				// Returning true for handled markers stops the default tap behaviour, such as
				// opening an info window.
				return markerHandled;
			}
		});
        
		// Draws every route on this map, with the selected one colored and on top; the 0 only
		// passes the check that at least one route exists.
		drawRouteSelection(mapView, 0);
		
		clearStartMarker();
		clearEndMarker();
		drawStartEndMarkers();
		clearIncidentMarkers();
		drawMajorIncidentMarkers();
		
		// Redraws the stored waypoints once after a restart made from edit mode, not again for
		// each further page.
		if (displayWaypoints) {
			// Re-adds the waypoints stored before the edit-mode relaunch to the selected page's
			// map and to waypointMarkers, keeping both lists in step.
			for (MarkerOptions markerOption : CurrentMapObjects.getWaypointMarkerOptions()) {
				waypointMarkers.add(mapFragments.get(currentSelectedPage).getExtendedMap().addMarker(markerOption));
			}
			displayWaypoints = false;
		}

		// initialize the route status count
		routeSelectionOptions.setText("Route 1 of " + CurrentRoute.getCurrentRouteSelections().length);
        // The status text starts at "Route 1 of n", while the time and distance use the selected
        // page.
        routeSelectionInfo.setText(CurrentRoute.getTimeDistanceString(currentSelectedPage, 
        			TAConfigurations.getConfigurations().getBoolean("MetricSystemEnabled")));
    }
    
    /**
     * Opens the magnified map centered on latLng for placing a waypoint; with a marker it edits
     * that waypoint and offers delete, and with null it adds a new one when accepted.
     */
    private void setUpMapMagnifiedIfNeeded(LatLng latLng, final pl.mg6.android.maps.extensions.Marker waypointMarker) {
    	findViewById(R.id.mapMagnifiedLayout).setVisibility(View.VISIBLE);
    		
		ImageView crosshairImage = (ImageView) findViewById(R.id.iv_cross_hair);
		crosshairImage.setPadding(0, 0, 0, 0);
		// A new waypoint shows the generic crosshair; an existing one shows its numbered pin.
		crosshairImage.setImageResource(R.drawable.ta_cross_hair);
		
		// if waypoint marker is included, then parse the index
		if(waypointMarker != null) {
			// The index is the part after "#" in the title, so "waypoint#2" gives 2 and the third
			// pin icon.
			int index = Integer.parseInt(waypointMarker.getTitle().split("#")[1].toString());
			
			if(index == 0) crosshairImage.setImageResource(R.drawable.waypointpin1);
			else if(index == 1) crosshairImage.setImageResource(R.drawable.waypointpin2);
			else if(index == 2) crosshairImage.setImageResource(R.drawable.waypointpin3);
			else if(index == 3) crosshairImage.setImageResource(R.drawable.waypointpin4);						
			else if(index == 4) crosshairImage.setImageResource(R.drawable.waypointpin5);
			
		    // Padding the bottom by half the view's current height shifts the pin image up within
		    // the view.
		    crosshairImage.setPadding(0, 0, 0, crosshairImage.getHeight()/2);
		}
    	    	
		// The magnified map is a separate fragment in the layout; it is stored in the mapView
		// field, which the accept handler reads for the camera target.
		mapView = ((com.google.android.gms.maps.SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.mapViewMagnified)).getMap();
		mapView.getUiSettings().setZoomControlsEnabled(false);
		mapView.getUiSettings().setCompassEnabled(false);
		// Zooms to five levels below the map's maximum, for example 16 when the maximum is 21,
		// close enough to place a point precisely.
		mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, mapView.getMaxZoomLevel() - 5));
		
		final ImageButton acceptButton = (ImageButton) findViewById(R.id.btn_accept);	
		final ImageButton dismissButton = (ImageButton) findViewById(R.id.btn_dismiss);
		final ImageButton deleteButton = (ImageButton) findViewById(R.id.btn_delete);

		// Delete is offered only when an existing waypoint was opened.
		if(waypointMarker != null) {
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View arg0) {
					// parse the index
					int index = Integer.parseInt(waypointMarker.getTitle().split("#")[1].toString());
					
					// remove the waypoint from the marker options
					CurrentMapObjects.getWaypointMarkerOptions().remove(index);
					
					// remove the waypoint from the current list of way points
					waypointMarkers.remove(waypointMarker);

                    // remove the waypoint from map display
				    waypointMarker.remove();
				    
					// after delete, the rest will shift over so adjust their icons
					for (int i = waypointMarkers.size() - 1; i >= 0; i--) {
						// Indices after the removed one shift down, so icons and titles are
						// rewritten to keep "waypoint#i" equal to the list position. Only indices
						// 0 to 3 occur, because at most five waypoints exist and one was just
						// removed.
						if (i == 0) {
							waypointMarkers.get(i).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.waypointpin1));
							waypointMarkers.get(i).setTitle("waypoint#"+i);
							
							// The stored MarkerOptions are updated too, so a relaunch redraws the
							// renumbered icons and titles.
							MarkerOptions markerOptions = CurrentMapObjects.getWaypointMarkerOptions().get(i);
							markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.waypointpin1));
							markerOptions.title("waypoint#" + i);
							CurrentMapObjects.getWaypointMarkerOptions().set(i, markerOptions);
						} else if(i == 1) {
							waypointMarkers.get(i).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.waypointpin2));
							waypointMarkers.get(i).setTitle("waypoint#"+i);
							
							MarkerOptions markerOptions = CurrentMapObjects.getWaypointMarkerOptions().get(i);
							markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.waypointpin2));
							markerOptions.title("waypoint#" + i);
							CurrentMapObjects.getWaypointMarkerOptions().set(i, markerOptions);
						} else if(i == 2) {
							waypointMarkers.get(i).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.waypointpin3));
							waypointMarkers.get(i).setTitle("waypoint#"+i);
							
							MarkerOptions markerOptions = CurrentMapObjects.getWaypointMarkerOptions().get(i);
							markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.waypointpin3));
							markerOptions.title("waypoint#" + i);
							CurrentMapObjects.getWaypointMarkerOptions().set(i, markerOptions);
						} else if(i == 3) {
							waypointMarkers.get(i).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.waypointpin4));
							waypointMarkers.get(i).setTitle("waypoint#"+i);
							
							MarkerOptions markerOptions = CurrentMapObjects.getWaypointMarkerOptions().get(i);
							markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.waypointpin4));
							markerOptions.title("waypoint#" + i);
							CurrentMapObjects.getWaypointMarkerOptions().set(i, markerOptions);
						}
					}
					
					// dismiss the dialog
					findViewById(R.id.mapMagnifiedLayout).setVisibility(View.GONE);
					// Both the magnified layout and the dimmed backdrop are hidden to close the
					// editor.
					findViewById(R.id.dimmed_layout1).setVisibility(View.GONE);
				}
			});
		} else {
			deleteButton.setVisibility(View.GONE);
		}
		
		// Accept either moves the opened waypoint to the magnified map's center or adds a new
		// waypoint there.
		acceptButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
	    		ClickStreamV2.logEvent("Destination Route Selection - [Add waypoint: accept]");
				
				findViewById(R.id.mapMagnifiedLayout).setVisibility(View.GONE);
				findViewById(R.id.dimmed_layout1).setVisibility(View.GONE);
				
				if(waypointMarker != null) {
					// The index from the title picks the matching stored MarkerOptions, so an
					// existing waypoint keeps its number when moved.
					int index = Integer.parseInt(waypointMarker.getTitle().split("#")[1].toString());
					// The marker moves to the center of the magnified map, where the crosshair
					// sits.
					waypointMarker.setPosition(mapView.getCameraPosition().target);
								
					// marker was edited so replace the contents
					MarkerOptions markerOptions = CurrentMapObjects.getWaypointMarkerOptions().get(index);
					markerOptions.position(mapView.getCameraPosition().target);
					CurrentMapObjects.getWaypointMarkerOptions().set(index, markerOptions);
				} else {
					// new waypoint: icon and title follow its position in the list
					MarkerOptions waypointMarkerOptions = new MarkerOptions();
					// A new waypoint is placed at the magnified map's center.
					waypointMarkerOptions.position(mapView.getCameraPosition().target);
					
					// The current count becomes the new index, so the first waypoint is titled
					// "waypoint#0" with the first pin; the long-press cap keeps the count at four
					// or less here.
					if(waypointMarkers.size() == 0) {
						waypointMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.waypointpin1));
						waypointMarkerOptions.title("waypoint#0"); // marker index 0
	                	Toast.makeText(context, "Tap refresh icon or continue adding more waypoints.", Toast.LENGTH_LONG).show();
					} else if(waypointMarkers.size() == 1) {
						waypointMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.waypointpin2));
						waypointMarkerOptions.title("waypoint#1"); // marker index 1
					} else if(waypointMarkers.size() == 2) {
						waypointMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.waypointpin3));
						waypointMarkerOptions.title("waypoint#2"); // marker index 2
					} else if(waypointMarkers.size() == 3) {
						waypointMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.waypointpin4));
						waypointMarkerOptions.title("waypoint#3"); // marker index 3
					} else if(waypointMarkers.size() == 4) {
						waypointMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.waypointpin5));
						waypointMarkerOptions.title("waypoint#4"); // marker index 4
					}
												
					// Added to the stored options and to the marker list at the same position,
					// keeping the two lists parallel.
					CurrentMapObjects.getWaypointMarkerOptions().add(waypointMarkerOptions);
											
					waypointMarkers.add(mapFragments.get(currentSelectedPage).getExtendedMap().addMarker(waypointMarkerOptions));
				}
			}
		});
		
		// Dismiss closes the editor without changing any waypoint.
		dismissButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
	    		ClickStreamV2.logEvent("Destination Route Selection - [Add waypoint: dismiss]");
				
				findViewById(R.id.mapMagnifiedLayout).setVisibility(View.GONE);
				findViewById(R.id.dimmed_layout1).setVisibility(View.GONE);
			}
		});
		
		// tapping the dimmed background dismisses the magnified map
		findViewById(R.id.dimmed_layout1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Tapping the backdrop goes through the dismiss button, so it is logged and closed
				// the same way.
				dismissButton.performClick();
			}
		});		
    }
    
    /**
     * Registers the listener that setUpMapIfNeeded built, so results announced while the screen is
     * started reach it.
     */
    @Override
	protected void onStart() {
    	super.onStart();

    	TARouteManager.getInstance().addListener(routeListener);
    }
    
    @Override
    protected void onStop() {
    	// Ends the analytics session and unregisters the route listener, so a stopped screen
    	// receives no route updates.
    	super.onStop();

    	ClickStreamV2.onEndSession(this);
    	
    	TARouteManager.getInstance().removeListener(routeListener);
    }
    
    /**
     * Adds every route's polylines to the given map; the selected route keeps its own color at
     * full opacity and sits above the others, which are drawn gray.
     */
    private void drawRouteSelection(pl.mg6.android.maps.extensions.GoogleMap mapView, int routeOption) {
    	Log.d("debug", mapView.toString());
    	Log.d("debug", "drawRouteSelection...");
		
		// Returns without drawing when fewer routes exist than routeOption + 1; with routeOption 0
		// that means an empty selection.
		if(CurrentRoute.getCurrentRouteSelections().length < routeOption+1) {
			Log.d("debug", "drawRouteSelection canceled...");
			return;
		}
        
        Routes[] routes = CurrentRoute.getCurrentRouteSelections();
        Log.d("debug", "routes.length = " + routes.length);
        
        // All routes are drawn on the one map so the alternatives can be compared on any page.
        for(int i = 0; i < routes.length; i++) {
        	for (Polylines polyline : routes[i].getPolylines()) {
        	    polyline.setDisplay(polyline.getDisplay());
        	    
        	    PolylineOptions polylineOptions = new PolylineOptions();
        	    polylineOptions.width(polyline.getWidth());
				
        	    if (i == currentSelectedPage) {
		        	// OR-ing with 255 << 24 sets the alpha byte, so a stored color 0x3366CC is
		        	// drawn as 0xFF3366CC, fully opaque.
		        	polylineOptions.color(polyline.getColor() | (255 << 24));
					// zIndex 3 against 1 keeps the selected route above the gray alternatives
					// where they overlap.
					polylineOptions.zIndex(3);
        	    } else {
        	    	polylineOptions.color(Color.GRAY);
					polylineOptions.zIndex(1);
        	    }

        	    for (Point point : polyline.getPoints()) polylineOptions.add(new LatLng(point.getLat(), point.getLog()));

        	    // Each added polyline is kept so clearRoutePolylines can remove it later.
        	    routePolylines.add(mapView.addPolyline(polylineOptions));
        	}
        }
    }
    
    /**
     * Called from the save worker thread; it picks one of three messages from whether the profile
     * id is empty and from the day flags, then shows it on the UI thread.
     */
    private void showInvalidNotificationDialog(NotificationData notification) {
    	String alertMessage = "";
		if((notification.getProfileId().equalsIgnoreCase("")) &&
		   (!notification.getMonday() || !notification.getTuesday() || !notification.getWednesday() | !notification.getThursday() | 
			!notification.getFriday() || !notification.getSaturday() || !notification.getSunday())) {
			alertMessage = "Please enter a notification name and atleast one day of the week to save notification.";
		} else if(notification.getProfileId().equalsIgnoreCase("")) {
    		alertMessage = "Please enter a notification name to save notification.";
    	} else if(!notification.getMonday() || !notification.getTuesday() || !notification.getWednesday() | !notification.getThursday() | 
 			      !notification.getFriday() || !notification.getSaturday() || !notification.getSunday()) {
 			alertMessage = "Please select atleast one day of the week to save notification.";
 		}
		
		final String message = alertMessage;
		// The message is copied into a final local so the Runnable can read it.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(TAContext.getAppContext(), message, Toast.LENGTH_LONG).show();
			}
		});
    }
    
    /**
     * Example: a non-empty profile id with only Sunday checked is valid; with every day unchecked
     * it is invalid.
     */
    private boolean isValidNotification(NotificationData notification) {
    	return !notification.getProfileId().equalsIgnoreCase("") &&
    			(notification.getMonday() || notification.getTuesday() || notification.getWednesday() || notification.getThursday() || 
    			 notification.getFriday() || notification.getSaturday() || notification.getSunday());
    }
    
    /**
     * Serves the pages straight from mapFragments; after adding a fragment, notifyDataSetChanged
     * must be called for the pager to see it.
     */
    private class MapPagerAdapter extends FragmentPagerAdapter {
		public MapPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return mapFragments.get(position);
		}

		@Override
		public int getCount() {
			return mapFragments.size();
		}
	}
    
    /**
     * Supplies Places suggestions for the start address box; the list shown is replaced each time
     * the filter publishes new results.
     */
    private class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
        private ArrayList<String> resultList;

        public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
            // A null list, from before the first search or after a failed one, reports zero rows.
            return resultList == null ? 0 : resultList.size();
        }

        @Override
        public String getItem(int index) {
            return resultList.get(index);
        }

        @Override
        public Filter getFilter() {
            // Filter runs performFiltering on a background thread, which is why autocomplete can
            // make a blocking network call there.
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // A null constraint leaves the results empty with a count of 0.
                    if (constraint != null) {                        
                        ArrayList<String> results = autocomplete(constraint.toString());
                        
                        // Assign the data to the FilterResults
                        filterResults.values = results;
                        filterResults.count = results == null ? 0 : results.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The list the adapter reads is swapped here, on the UI thread. With no
                    // results, the view is told its data is invalid so the dropdown closes.
                    resultList = (ArrayList<String>) results.values;
                    // Any non-empty result list refreshes the dropdown.
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    }
                    else {
                        notifyDataSetInvalidated();
                    }
                }};
            return filter;
        }
    }
    
    /**
     * Fetches Places autocomplete predictions for the text and returns their descriptions, or null
     * when the request fails; the request limits results to the configured coverage bounds and
     * country.
     */
    private ArrayList<String> autocomplete(String input) {
        ArrayList<String> resultList = null;
        
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            // The URL is the configured base followed by "/autocomplete/json", then the key,
            // bounds, country and input parameters.
            StringBuilder sb = new StringBuilder(placesApiBase() + TYPE_AUTOCOMPLETE + OUT_JSON);
            sb.append("?sensor=false&key=" + API_KEY);
            
            // sets the API search boundaries, falling back to the local coverage values
            try {
                // Bounds are "minLat,minLog|maxLat,maxLog"; if reading the coverage values throws
                // NumberFormatException, the local coverage values are used instead.
                sb.append("&bounds="+TAConfigurations.getConfigurations().getString("Coverage-MinLat")+","+TAConfigurations.getConfigurations().getString("Coverage-MinLog")+
                		  "|"+TAConfigurations.getConfigurations().getString("Coverage-MaxLat")+","+TAConfigurations.getConfigurations().getString("Coverage-MaxLog"));	
            } catch (NumberFormatException e) {
                sb.append("&bounds="+TAConfigurations.getConfigurations().getString("Local-Coverage-MinLat")+","+TAConfigurations.getConfigurations().getString("Local-Coverage-MinLog")+
          		  "|"+TAConfigurations.getConfigurations().getString("Local-Coverage-MaxLat")+","+TAConfigurations.getConfigurations().getString("Local-Coverage-MaxLog"));	
            }
            
            sb.append("&components=country:"+TAConfigurations.getConfigurations().getString("CountryCode"));
            // The input is URL-encoded, so any "|" typed by the user is already escaped and the
            // replace below affects only the bounds separator.
            sb.append("&input=" + URLEncoder.encode(input, "utf8"));
            
            // The bounds separator "|" is escaped as "%7C" across the whole URL.
            URL url = new URL(sb.toString().replace("|", "%7C"));            
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            // Reads the body in 1024-char chunks until end of stream.
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Error processing Places API URL", e);
            // Network failures return null, which the filter reports as no results.
            return resultList;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error connecting to Places API", e);
            return resultList;
        } finally {
            if (conn != null) {
                // The connection is released in every case, including the early returns above.
                conn.disconnect();
            }
        }

        try {            
            // Extract the Place descriptions from the results
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            // Each prediction's "description" field is the text offered to the user.
            JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

            resultList = new ArrayList<String>(predsJsonArray.length());
            for (int i = 0; i < predsJsonArray.length(); i++) {
            	// Only the first ", <Country>" is removed, so "A, B, <Country>" becomes "A, B".
            	String address = predsJsonArray.getJSONObject(i).getString("description").replaceFirst(", " + TAConfigurations.getConfigurations().getString("Country"), "");
                resultList.add(address);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Cannot process JSON results", e);
        }

        // A JSON error before the list is created returns null; one partway through the loop
        // returns the entries read so far.
        return resultList;
    }
    
	/**
	 * An OK result from route settings, whatever the request code, relaunches this screen and
	 * requests routes with the current preferences and no waypoints.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == Activity.RESULT_OK) {
		    // call new route selection request
	    	CurrentRoute.setCurrentRouteSelectionResponse(null);
		        
	    	// create unique routeId
	        final String routeId = TAContext.getHashedDeviceID()+"|"+TAContext.getRouteTime();
	        
	        // user property retrieved
	        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(TAContext.getAppContext());        
	        final boolean avoidTolls = sharedPrefs.getBoolean("avoid_toll_routes", false);                
	        final boolean avoidHighways = sharedPrefs.getBoolean("avoid_highways", false);	        
	        
	        Log.d("maptag", "restart startGettingRouteSelectionsThread()... " + avoidTolls + ", " + avoidHighways);
	        
	        // retrieve current location
	        final Location currentLocation = CurrentPosition.getCurrentPosition();
	        
        	// Same relaunch as the refresh button, except that displayWaypoints is not set here
        	// and no waypoints are sent.
        	Intent intent = getIntent();
			if (getIntent().hasExtra("startingAddress"))
				intent.putExtra("startingAddress", getIntent().getStringExtra("startingAddress"));
			intent.putExtra("destinationAddress", destinationAddress);
			intent.putExtra("destinationLat", destinationLat);
			intent.putExtra("destinationLog", destinationLog);
			intent.putExtra("destinationId", destinationId);
			finish();        			
			startActivity(intent);
	        
	        // call create route selection request
	        TARouteManager.startGettingRouteSelectionsThread(
	        			routeId,
	        			currentLocation,
	        			(getIntent().hasExtra("startingAddress")) ? getIntent().getStringExtra("startingAddress") : "",
	        			destinationAddress, 
	        			destinationLat,
	        			destinationLog,
	        			avoidTolls,
	        			avoidHighways,
	        			null
	        );
		}
	}
	
	/**
	 * Resolves an icon by name: a bundled drawable first, then a previously downloaded file, then
	 * a fallback for the "incident" or the other known type while the file is fetched in the
	 * background. An unknown type with no bundled or downloaded image returns null.
	 */
	private Drawable getIconImage(final String pngName, String type) {
		Drawable image = null;
		
		// strip the file extension to get the resource name
		String resourceName = pngName;
		int dotIndex = pngName.indexOf('.');
		// Drops the extension, so "crash.png" looks up the drawable "crash"; a dot at position 0
		// is kept.
		if (dotIndex > 0) resourceName = resourceName.substring(0, dotIndex);
		
		int pngNameResourceId =
			getResources().getIdentifier(
			   resourceName,
			   "drawable",
			   getBaseContext().getPackageName());
		// getIdentifier returns 0 when no drawable has that name.
		if (pngNameResourceId != 0) {
			image =
				getResources().getDrawable(
					getResources().getIdentifier(
						resourceName,
						"drawable",
						getBaseContext().getPackageName()
					)
				);
		} else {
			// Downloaded icons are kept under their full file name in the app's files directory.
			final File downloadedFile = new File(getBaseContext().getFilesDir(), pngName);
			
			// A missing file gets the fallback now, and the download started below lets a later
			// draw use the real icon.
			if (!downloadedFile.exists()) {
				if(type.equalsIgnoreCase("incident")) {
					image =
						getResources().getDrawable(
							R.drawable.otherissues_icon
						);
				} else if(type.equalsIgnoreCase("mcdonalds")) {
					image =
							getResources().getDrawable(
								R.drawable.mcdonalds_icon
							);
				}
					
				// The download runs on its own thread; failures are wrapped in a TAException that
				// is not thrown.
				Thread thread = new Thread() {
					public void run() {
						try {
							InternetUtilities.ensureFileDownloaded(pngName, FILE_TYPE.PNG);	
						} catch (Throwable ioe) {
							new TAException("Couldn't download splash screen: " + pngName, ioe);
						}
					}
				};
				
				thread.start();
			} else {
				// A decode that throws falls back to the same bundled icons as a missing file.
				try {
					Bitmap bitmap = BitmapFactory.decodeFile(downloadedFile.getAbsolutePath());
					image = new BitmapDrawable(getResources(), bitmap);
				} catch (Exception e) {
					if(type.equalsIgnoreCase("incident")) {
						image =
							getResources().getDrawable(
								R.drawable.otherissues_icon
							);
					} else if(type.equalsIgnoreCase("mcdonalds")) {
						image =
								getResources().getDrawable(
									R.drawable.mcdonalds_icon
								);
					}
				}
			}
		}
		return image;			
	}
    
    /**
     * Takes each drawn route polyline off its map; the list itself is not emptied.
     */
    private void clearRoutePolylines() {
    	Log.d("debug", "clearRoutePolylines...");
    	
    	for(Polyline polyline: routePolylines) polyline.remove();
    }
    
    /**
     * Removes the start pin from its map if one was drawn.
     */
    private void clearStartMarker() {
    	if (startMarker != null) startMarker.remove();
    }
    
    private void clearEndMarker() {
    	if (endMarker != null) endMarker.remove();
    }
    
    /**
     * Takes each incident marker off its map; the list and the id-to-audio map are not emptied.
     */
    private void clearIncidentMarkers() {
    	for(pl.mg6.android.maps.extensions.Marker marker: incidentMarkers) marker.remove();
    }
    
    private void clearWaypointMarkers() {
    	for(pl.mg6.android.maps.extensions.Marker marker: waypointMarkers) marker.remove();
    }
}
