/*
 * Runs the home screen for choosing where to go. It offers a Places-backed search box with a
 * recently-searched history, and an expandable list of three groups: user favourite destinations,
 * personal routes and community favourites. Picking a place or destination resets the current
 * route response, starts a route-selection thread through TARouteManager and opens a destination
 * screen. Picking a route activates it through TARoutes and opens the live-traffic screen. The
 * history is one config string of ':'-separated entries, each with '|'-separated fields that start
 * with a type tag and end with a last-touched time in milliseconds. Edits and deletions change the
 * in-memory lists and adapters at once, then send server and geofence work to worker threads.
 */
package com.ixbenix.rock95.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;
import com.ixbenix.rock95.android.ClickStreamV2;
import com.ixbenix.rock95.android.CurrentPosition;
import com.ixbenix.rock95.android.CurrentRoute;
import com.ixbenix.rock95.android.GUIUtilities;
import com.ixbenix.rock95.android.HintMessage;
import com.ixbenix.rock95.android.MainActivity;
import com.ixbenix.rock95.android.R;
import com.ixbenix.rock95.android.RouteProfile;
import com.ixbenix.rock95.android.ServerDelegate;
import com.ixbenix.rock95.android.TAConfigurations;
import com.ixbenix.rock95.android.TAContext;
import com.ixbenix.rock95.android.TAException;
import com.ixbenix.rock95.android.TARouteManager;
import com.ixbenix.rock95.android.TARoutes;
import com.ixbenix.rock95.android.TAToolTip;
import com.ixbenix.rock95.android.Utilities;
import com.ixbenix.rock95.android.geofence.GeofenceRemover;
import com.ixbenix.rock95.android.geofence.GeofenceRequester;
import com.ixbenix.rock95.android.geofence.SimpleGeofence;
import com.ixbenix.rock95.android.json.DestinationProfile;
import com.haarman.supertooltips.ToolTipRelativeLayout;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DestinationsFragment extends Fragment {
	/**
	 * Tag used only by the Places autocomplete error logs in autocomplete().
	 */
	private static final String LOG_TAG = "ExampleApp";

	/**
	 * Read from the configuration singleton on every request, so the next autocomplete call picks
	 * up a changed base without restarting the fragment.
	 */
	private static String placesApiBase() { return TAConfigurations.getConfigurations().getString("PlacesApiBase"); }
	/**
	 * Appended after the base, giving base + "/autocomplete" + "/json" as the request path.
	 */
	private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
	private static final String OUT_JSON = "/json";

	/**
	 * Sent as the key query parameter of each autocomplete request.
	 */
	private static final String API_KEY = "YOUR_PLACES_API_KEY";

	/**
	 * Item IDs for the destination context menus, which groups 0 and 2 build in
	 * onCreateContextMenu and onContextItemSelected dispatches on.
	 */
	private static final int MENU_SEARCH_DESTINATION 	= 0;
	private static final int MENU_EDIT_DESTINATION 		= 1;
	private static final int MENU_DELETE_DESTINATION 	= 2;
	
	/**
	 * Item IDs for the personal-route context menu of group 1.
	 */
	private static final int MENU_ACTIVATE_ROUTE		= 3;
	private static final int MENU_RENAME_ROUTE			= 4;
	private static final int MENU_DELETE_ROUTE			= 5;
	
	private AutoCompleteTextView searchDestinationAutoCompleteTextView;
	private PlacesAutoCompleteAdapter placesAutoCompleteAdapter;

	/**
	 * Group titles in display order; index 0, 1 and 2 is the group position that the adapter, both
	 * context-menu methods and the stored expand state all map to the three arrays below.
	 */
	private ArrayList<String> groupArray;
	/**
	 * Backing lists for groups 0, 2 and 1, taken from CurrentDestinationsList in onActivityCreated
	 * and again in onResume; the expandable adapter reads these fields on every call.
	 */
	private ArrayList<DestinationProfile> favouriteUserDestinationsArray;
	private ArrayList<DestinationProfile> favouriteCommunityDestinationsArray;
	private ArrayList<RouteProfile> favouriteUserRoutesArray;

	/**
	 * Assigned in onActivityCreated, which runs before onResume, where notifyDataSetChanged is
	 * called on it.
	 */
	public static FavouriteExpandableListAdapter favouriteExpandableListAdapter;
	private RouteListAdapter routeListAdapter;
	private FavouriteListAdapter favouriteListAdapter;
	private ExpandableListView routeExpandableListView;
	
	private Context context;

	/**
	 * In-memory history, one string per entry: SEARCH|address|time,
	 * DESTINATION|id|name|address|lat|log|time or
	 * ROUTE|id|name|isFavourite|needPoints|recentTime|time. setRecentlySearchedDestinations
	 * replaces this list with a sorted copy read back from the config string.
	 */
	private ArrayList<String> recentlySearchedList;
	/**
	 * Chooses how onItemClick reads a dropdown position: true means the position indexes
	 * recentlySearchedList, false means it is a Places suggestion. Set by the touch listener,
	 * cleared once typed text is filtered.
	 */
	protected boolean isShowingRecentSearches;
	/**
	 * Type tags that open each history entry and tell onItemClick how many fields to parse.
	 */
	public final String TYPE_DESTINATION = "DESTINATION";
	public final String TYPE_ROUTE = "ROUTE";
	public final String TYPE_SEARCH = "SEARCH";
	
	private ToolTipRelativeLayout toolTipRelativeLayout;
	/**
	 * May stay null when both guides are on; every use checks for null or replaces it.
	 */
	private TAToolTip searchDestinationToolTip;
	
	@Override
	public void onResume() {
		super.onResume();
		// Lists are fetched again on each resume and the adapter is told to redraw; the "Tap to
		// add" placeholders are inserted only in onActivityCreated and the delete methods, not
		// here.
		favouriteUserDestinationsArray 			= CurrentDestinationsList.getUserFavouriteDestinations();
		favouriteCommunityDestinationsArray 	= CurrentDestinationsList.getCommunityFavouriteDestinations();
		favouriteUserRoutesArray 				= CurrentDestinationsList.getUserFavouriteRoutes();
		
		favouriteExpandableListAdapter.notifyDataSetChanged();
		
		// The hint bar is shown for three hint types and hidden for an empty or unknown type.
		final LinearLayout hintLayout = (LinearLayout) getView().findViewById(R.id.layout_hintMessage);
		if(HintMessage.isEmpty()) {
			hintLayout.setVisibility(LinearLayout.GONE);
		} else if(HintMessage.getCurrentHintMessageType().equalsIgnoreCase(HintMessage.TYPE_SETUP_NOTIFICATION)) {
			hintLayout.setVisibility(LinearLayout.VISIBLE);
			final TextView hintTextView = (TextView) getView().findViewById(R.id.tv_hintMessage);

			// The four spaces after "save" leave room for the save icon set by the span below.
			SpannableStringBuilder ssb = new SpannableStringBuilder("Notifications can only be set for saved routes. Create and save" +
					"    your first route by selecting or searching for a destination.");
			Bitmap saveIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_save_route);

			// "save" fills indices 59 to 62 and the spaces fill 63 to 66; the span runs from 64 up
			// to but not including 66, so the icon is drawn over the two middle spaces.
			ssb.setSpan(new ImageSpan(saveIcon), 64,66, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			hintTextView.setText(ssb, BufferType.SPANNABLE);

			final ImageView hintMessageDismissButton = (ImageView) getView().findViewById(R.id.btn_hintMessageDismiss);
			hintMessageDismissButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					hintLayout.setVisibility(LinearLayout.GONE);
					// Clearing the hint type means this hint is not selected again by the checks
					// above on a later resume.
					HintMessage.setCurrentHintMessageType("");
				}
			});
			
		} else if(HintMessage.getCurrentHintMessageType().equalsIgnoreCase(HintMessage.TYPE_EXPLAIN_TUTORIAL)) {
			hintLayout.setVisibility(LinearLayout.VISIBLE);
			final TextView hintTextView = (TextView) getView().findViewById(R.id.tv_hintMessage);

			// Same layout and dismiss handling as the setup hint, with plain text and no icon
			// span.
			SpannableStringBuilder ssb = new SpannableStringBuilder("Tutorial text goes here...");
			hintTextView.setText(ssb, BufferType.SPANNABLE);

			final ImageView hintMessageDismissButton = (ImageView) getView().findViewById(R.id.btn_hintMessageDismiss);
			hintMessageDismissButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					hintLayout.setVisibility(LinearLayout.GONE);
					HintMessage.setCurrentHintMessageType("");
				}
			});
		} else if(HintMessage.getCurrentHintMessageType().equalsIgnoreCase(HintMessage.TYPE_WHATS_NEW)) {
			hintLayout.setVisibility(LinearLayout.VISIBLE);
			final TextView hintTextView = (TextView) getView().findViewById(R.id.tv_hintMessage);

			SpannableStringBuilder ssb = new SpannableStringBuilder("What's New text goes here...");
			hintTextView.setText(ssb, BufferType.SPANNABLE);

			final ImageView hintMessageDismissButton = (ImageView) getView().findViewById(R.id.btn_hintMessageDismiss);
			hintMessageDismissButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					hintLayout.setVisibility(LinearLayout.GONE);
					HintMessage.setCurrentHintMessageType("");
				}
			});
		} else {
			// Any other hint type hides the bar.
			hintLayout.setVisibility(LinearLayout.GONE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		// Cached for tooltip creation and for the colour lookup in getChildView.
		context = getView().getContext();
		toolTipRelativeLayout = (ToolTipRelativeLayout) getView().findViewById(R.id.activity_main_tooltipRelativeLayout);
		
		Log.d("highwaytag", "init...");
		// Runs before any listener registered below can call clearWaypointMarkerOptions.
		CurrentMapObjects.init();
		
		// This adapter is shared by the search box and by the address field of the
		// edit-destination dialog.
		placesAutoCompleteAdapter = new PlacesAutoCompleteAdapter(getView().getContext(), R.layout.list_item);
		recentlySearchedList = new ArrayList<String>();
		// The stored history is loaded now, so entries added before the box is first touched join it.
		if(TAConfigurations.getConfigurations().getString("RecentlySearched").isEmpty() == false) {
			// The stored string is split on ':' into one entry per history item; an empty string
			// is skipped so the list does not start with a blank entry.
			recentlySearchedList.addAll(Arrays.asList(TAConfigurations.getConfigurations().getString("RecentlySearched").split(":")));
		}
				
		// initilize search auto-complete text view
		searchDestinationAutoCompleteTextView = (AutoCompleteTextView) getView().findViewById(R.id.txt_search_destination);
		// The general tooltip is created unless both the save-destination and the save-route
		// guides are on.
		if(TAToolTip.isSaveDestinationGuideOn() == false || TAToolTip.isSaveRouteGuideOn() == false) {
			searchDestinationToolTip 		= new TAToolTip(context, toolTipRelativeLayout, searchDestinationAutoCompleteTextView, "GENERAL", "Enter your first destination here.", 100f);
		}
		searchDestinationAutoCompleteTextView.setAdapter(placesAutoCompleteAdapter);
		searchDestinationAutoCompleteTextView.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);

		// show recently searched destinations if applicable
		searchDestinationAutoCompleteTextView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// History is offered only when the box is empty and a stored history exists; the
				// dropdown rows are rebuilt from the config each time.
				if(searchDestinationAutoCompleteTextView.getText().toString().isEmpty() == true
						&& TAConfigurations.getConfigurations().getString("RecentlySearched").isEmpty() == false) {
					isShowingRecentSearches = true;
					placesAutoCompleteAdapter.setRecentlySearchedDestinations();
					searchDestinationAutoCompleteTextView.showDropDown();
				}
				
				// Returning false lets the text view still handle the touch itself, so focus and
				// the cursor work as usual.
				return false;
			}
		});

		// action to perform in response to selecting a destination
		searchDestinationAutoCompleteTextView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				if(searchDestinationToolTip != null) {
					// Choosing any suggestion dismisses the search-box tooltip.
					searchDestinationToolTip.removeToolTip();
				}
				
				InputMethodManager imm = (InputMethodManager)getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchDestinationAutoCompleteTextView.getWindowToken(), 0);
				Log.d("searchtag", "searchDestinationAutoCompleteTextView.getText().toString() = "+searchDestinationAutoCompleteTextView.getText().toString());
				
				// In history mode the position is an index into recentlySearchedList, because
				// setRecentlySearchedDestinations built the dropdown rows from that same sorted
				// list in the same order.
				if(recentlySearchedList != null && recentlySearchedList.size() > 0 && isShowingRecentSearches) {
					// Field 0 is the type tag; the fields after it differ per type, as listed on
					// recentlySearchedList.
					String type = recentlySearchedList.get(position).split("\\|")[0];
					
					if(type.equalsIgnoreCase(TYPE_SEARCH)) {
						String name = recentlySearchedList.get(position).split("\\|")[1];
						String lastTouched = recentlySearchedList.get(position).split("\\|")[2];
						// The entry's last-touched field is replaced with the current time and the
						// list is saved, so this entry sorts first the next time the history is
						// shown.
						String updatedString = recentlySearchedList.get(position).replace(lastTouched, String.valueOf(Utilities.getCurrentTimeInMilliseconds()));
						
						recentlySearchedList.set(position, updatedString);
						updateRecentlySearched();
						
						CurrentMapObjects.clearWaypointMarkerOptions();
						// The address text is geocoded again to get the coordinates that the route
						// request and the next screen need.
						LatLng latLng = Utilities.getLatLongFromAddress(name);
						Intent intent = new Intent(TAContext.getAppContext(), DestinationSingleFragmentActivity.class);
						intent.putExtra("destinationAddress", name);
						intent.putExtra("destinationLat", latLng.latitude);
						intent.putExtra("destinationLog", latLng.longitude);
						// The previous route-selection response is cleared before a new
						// route-selection thread starts for this destination.
						CurrentRoute.setCurrentRouteSelectionResponse(null);

						// The route ID combines the hashed device ID and the route time, joined by
						// '|'.
						String currentRouteID = TAContext.getHashedDeviceID()+"|"+TAContext.getRouteTime();

						SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(TAContext.getAppContext());
						// Both avoid options default to false when the user never set them.
						boolean routingOptionAvoidHighways = sharedPrefs.getBoolean("avoid_highways", false);
						boolean routingOptionAvoidTolls = sharedPrefs.getBoolean("avoid_toll_routes", false);

						Location currentLocation = CurrentPosition.getCurrentPosition();

						// Route options for the destination are requested on a separate thread
						// with the current position and the two avoid settings; the destination
						// screen is started right after.
						TARouteManager.startGettingRouteSelectionsThread(currentRouteID, currentLocation, "", name, latLng.latitude, latLng.longitude, routingOptionAvoidTolls, routingOptionAvoidHighways, null);

						startActivity(intent);

					} else if(type.equalsIgnoreCase(TYPE_DESTINATION)) {
						// DESTINATION fields: 1 id, 2 name, 3 address, 4 latitude, 5 longitude, 6
						// last touched.
						String destination_id = recentlySearchedList.get(position).split("\\|")[1];
						String name = recentlySearchedList.get(position).split("\\|")[2];
						String address = recentlySearchedList.get(position).split("\\|")[3];
						double lat = Double.parseDouble(recentlySearchedList.get(position).split("\\|")[4]);
						double log = Double.parseDouble(recentlySearchedList.get(position).split("\\|")[5]);
						String lastTouched = recentlySearchedList.get(position).split("\\|")[6];

						String updatedString = recentlySearchedList.get(position).replace(lastTouched, String.valueOf(Utilities.getCurrentTimeInMilliseconds()));

						recentlySearchedList.set(position, updatedString);
						updateRecentlySearched();

						// A profile is rebuilt from the stored fields and sent down the same path
						// as tapping a favourite destination.
						DestinationProfile destinationProfile = new DestinationProfile();
						destinationProfile.setDestination_id(destination_id);
						destinationProfile.setName(name);
						destinationProfile.setAddress(address);
						destinationProfile.setLat(lat);
						destinationProfile.setLog(log);

						searchDestination(destinationProfile);
					} else if(type.equalsIgnoreCase(TYPE_ROUTE)) {
						// ROUTE fields: 1 profile ID, 2 name, 3 is-favourite flag, 4 need-points
						// flag, 5 recent time, 6 last touched.
						String profile_id = recentlySearchedList.get(position).split("\\|")[1];
						String name = recentlySearchedList.get(position).split("\\|")[2];
						boolean is_favorite = Boolean.parseBoolean(recentlySearchedList.get(position).split("\\|")[3]);
						boolean need_points = Boolean.parseBoolean(recentlySearchedList.get(position).split("\\|")[4]);
						long recentTimes = Long.parseLong(recentlySearchedList.get(position).split("\\|")[5]);
						String lastTouched = recentlySearchedList.get(position).split("\\|")[6];
						String updatedString = recentlySearchedList.get(position).replace(lastTouched, String.valueOf(Utilities.getCurrentTimeInMilliseconds()));

						recentlySearchedList.set(position, updatedString);
						updateRecentlySearched();

						RouteProfile routeProfile = new RouteProfile();
						routeProfile.setProfile_id(profile_id);
						routeProfile.setName(name);
						routeProfile.setIs_favorite(is_favorite);
						routeProfile.setNeed_points(need_points);
						routeProfile.setRecentTime(recentTimes);

						// The rebuilt profile is activated exactly as when a saved route is tapped
						// in the list.
						activateRoute(routeProfile);

					}

				} else {
					// Outside history mode the row text is a Places description, which is both
					// shown to the user and geocoded.
					String destinationAddress = (String) adapterView.getItemAtPosition(position);
					LatLng latLng = Utilities.getLatLongFromAddress(destinationAddress);
					
					Map<String, String> params = new HashMap<String, String>();
					params.put("Destination_Address", destinationAddress);
					ClickStreamV2.logEvent("Home - [Search for destination...]", params);

					// logic for show search history
					boolean flag = true;
					for(int i=0 ; i<recentlySearchedList.size() ; i++) {
						String search_id = recentlySearchedList.get(i).split("\\|")[1];
						if(search_id.equalsIgnoreCase(destinationAddress) == true) {
							flag = false;
							recentlySearchedList.set(i, recentlySearchedList.get(i).replace(recentlySearchedList.get(i).split("\\|")[2], String.valueOf(Utilities.getCurrentTimeInMilliseconds())));
						}
					}

					if(flag == true) {
						// A new address is appended as a three-field SEARCH entry.
						recentlySearchedList.add(TYPE_SEARCH+"|"+destinationAddress+"|"+Utilities.getCurrentTimeInMilliseconds());
					}
					updateRecentlySearched();
					
					CurrentMapObjects.clearWaypointMarkerOptions();
					Intent intent = new Intent(TAContext.getAppContext(), DestinationSingleFragmentActivity.class);
					intent.putExtra("destinationAddress", destinationAddress);
					intent.putExtra("destinationLat", latLng.latitude);
					intent.putExtra("destinationLog", latLng.longitude);
					CurrentRoute.setCurrentRouteSelectionResponse(null);

					String currentRouteID = TAContext.getHashedDeviceID()+"|"+TAContext.getRouteTime();

					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(TAContext.getAppContext());
					boolean routingOptionAvoidHighways = sharedPrefs.getBoolean("avoid_highways", false);
					boolean routingOptionAvoidTolls = sharedPrefs.getBoolean("avoid_toll_routes", false);

					Location currentLocation = CurrentPosition.getCurrentPosition();

					TARouteManager.startGettingRouteSelectionsThread(currentRouteID, currentLocation, "", destinationAddress, latLng.latitude, latLng.longitude, routingOptionAvoidTolls, routingOptionAvoidHighways, null);

					startActivity(intent);
				}
				
				// The box is emptied after every pick, which also lets the next touch offer the
				// history again.
				searchDestinationAutoCompleteTextView.setText("");
			}
		});

		// action to perform in resopnse to pressing ENTER key
		searchDestinationAutoCompleteTextView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Only the key-down half of ENTER is handled; consuming it with true hides the
				// keyboard without passing ENTER to the text view.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager imm = (InputMethodManager)getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchDestinationAutoCompleteTextView.getWindowToken(), 0);
					return true;
				}

				return false;
			}
		});
	
		// set the group names to be displayed in the flat list of favourite destinations
		groupArray 		= new ArrayList<String>();
		// The order of these adds fixes groups 0, 1 and 2.
		groupArray.add("MY FAVOURITE DESTINATIONS");
		groupArray.add("MY PERSONAL ROUTES");
		groupArray.add("COMMUNITY FAVOURITES");

		// retrieve arrays from the current destinations list singleton
		favouriteUserDestinationsArray 			= CurrentDestinationsList.getUserFavouriteDestinations();
		favouriteCommunityDestinationsArray 	= CurrentDestinationsList.getCommunityFavouriteDestinations();
		favouriteUserRoutesArray 				= CurrentDestinationsList.getUserFavouriteRoutes();
		
		Log.d("devicetag","i");

		// add "Tap to add favourite destination" if the favourites have less than 1 element
		if(favouriteUserDestinationsArray.size() <= 0) {
			DestinationProfile addDestinationProfile = new DestinationProfile();
			addDestinationProfile.setDestination_id("-1");
			addDestinationProfile.setName("Tap to add favourite destination...");
			
			favouriteUserDestinationsArray.add(addDestinationProfile);
		}

		// add "Tap to add personal route" if the favourites have less than 1 element
		if(favouriteUserRoutesArray.size() <= 0) {
			RouteProfile addRouteProfile = new RouteProfile();
			addRouteProfile.setProfile_id("-1");
			addRouteProfile.setName("Tap to add personal route...");

			favouriteUserRoutesArray.add(addRouteProfile);
		}

		favouriteExpandableListAdapter 	= new FavouriteExpandableListAdapter();
		routeExpandableListView = (ExpandableListView) getView().findViewById(R.id.elv_favourites);
		routeExpandableListView.setAdapter(favouriteExpandableListAdapter);
		routeExpandableListView.setClickable(true);

		favouriteExpandableListAdapter.notifyDataSetChanged();
		
		// action to store the states of the expanded and collapsed list views
		routeExpandableListView.setOnGroupExpandListener(new OnGroupExpandListener() {
			public void onGroupExpand(int groupPosition) {
				TAConfigurations.getConfigurations().setString("expandListView"+String.valueOf(groupPosition), "true");
			}
		});

		routeExpandableListView.setOnGroupCollapseListener(new OnGroupCollapseListener() {
			public void onGroupCollapse(int groupPosition) {
				TAConfigurations.getConfigurations().setString("expandListView"+String.valueOf(groupPosition), "false");
			}
		});

		// register to display context menu in response to a long click on the elements
		registerForContextMenu(routeExpandableListView);

		// This adapter wraps the same favourite-destinations list and is notified alongside the
		// expandable adapter after edits and deletions.
		favouriteListAdapter = new FavouriteListAdapter(getView().getContext(), 0, favouriteUserDestinationsArray);

		// set the favourite list view expanded/collapsed settings from the config singleton settings
		for(int i=0; i < favouriteExpandableListAdapter.getGroupCount(); i++) {
			if(TAConfigurations.getConfigurations().getBoolean("expandListView"+String.valueOf(i))) {
				routeExpandableListView.expandGroup(i);
			}
		}

		LinearLayout menuSliderLayout = (LinearLayout) getView().findViewById(R.id.btn_menu_layout);
		menuSliderLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ClickStreamV2.logEvent("Home - [Menu]");
				// Opens the navigation drawer through MainActivity's static drawer fields.
				MainActivity.mDrawerLayout.openDrawer(MainActivity.mDrawerList);
			}
		});
		
		Button seeLiveTrafficButton = (Button) getView().findViewById(R.id.btn_see_live_traffic);
		seeLiveTrafficButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ClickStreamV2.logEvent("Home - [See live traffic]");
				Intent intent = new Intent(TAContext.getAppContext(), SeeLiveTrafficFragmentActivity.class);
				// SINGLE_TOP reuses a live-traffic activity already at the top instead of stacking
				// another one.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});
		
		// launch agreement dialog on start
		if(TAConfigurations.getConfigurations().getBoolean("StartupWarningDialogEnabled")) {
			if(TAConfigurations.getConfigurations().getBoolean("ShowStartupWarningDialogAgain") == true) {
				showStartupWarningDialog();
			}
		}
	}
	
	/**
	 * Joins the history with ':' and writes it to the "RecentlySearched" config key. Example:
	 * ["SEARCH|A|1", "SEARCH|B|2"] gives "SEARCH|A|1:SEARCH|B|2" after the trailing ':' is
	 * stripped; an empty list stores "".
	 */
	protected void updateRecentlySearched() {
		String recentlySearchedString = "";
		for(String recentlySearchedDestination : recentlySearchedList) {
			recentlySearchedString += recentlySearchedDestination+":";
		}

		recentlySearchedString = recentlySearchedString.replaceAll(":$", "");
		TAConfigurations.getConfigurations().setString("RecentlySearched", recentlySearchedString);
		Log.d("searchtag", "recentlySearchedString = "+recentlySearchedString);
	}

	/**
	 * Same route-request start as a typed search, but opens the route-selection screen and passes
	 * the destination's name, ID and stored coordinates instead of geocoding the address; the
	 * route name starts as the destination name.
	 */
	protected void searchDestination(final DestinationProfile destinationProfile) {
		CurrentMapObjects.clearWaypointMarkerOptions();
		Intent intent = new Intent(TAContext.getAppContext(), DestinationRouteSelectionFragmentActivity.class);
		intent.putExtra("destinationName", destinationProfile.getName());
		intent.putExtra("routeName", destinationProfile.getName());
		intent.putExtra("destinationAddress", destinationProfile.getAddress());
		intent.putExtra("destinationLat", destinationProfile.getLat());
		// The "Log" extra and field carry the longitude value.
		intent.putExtra("destinationLog", destinationProfile.getLog());
		intent.putExtra("destinationId", destinationProfile.getDestination_id());
		CurrentRoute.setCurrentRouteSelectionResponse(null);

		String currentRouteID = TAContext.getHashedDeviceID()+"|"+TAContext.getRouteTime();

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(TAContext.getAppContext());
		boolean routingOptionAvoidTolls = sharedPrefs.getBoolean("avoid_toll_routes", false);
		boolean routingOptionAvoidHighways = sharedPrefs.getBoolean("avoid_highways", false);

		Location currentLocation = CurrentPosition.getCurrentPosition();

		TARouteManager.startGettingRouteSelectionsThread(currentRouteID, currentLocation, "", destinationProfile.getAddress(), destinationProfile.getLat(), destinationProfile.getLog(), routingOptionAvoidTolls, routingOptionAvoidHighways, null);

		startActivity(intent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The packed position encodes both the group and the child; a long press on a group header
		// gives the group type and adds no menu items.
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;

		int type = ExpandableListView.getPackedPositionType(info.packedPosition); 
		int group = ExpandableListView.getPackedPositionGroup(info.packedPosition); 
		int child = ExpandableListView.getPackedPositionChild(info.packedPosition);

		if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD && group == 0) {
			String destinationName = favouriteUserDestinationsArray.get(child).getName();
			// Placeholder rows are recognised by their "Tap to add" name; they get no items, so no
			// menu appears.
			if(destinationName.contains("Tap to add") == false) {
				menu.setHeaderTitle(destinationName);
				menu.add(0, MENU_SEARCH_DESTINATION, 0, "Search for route(s)");
				menu.add(0, MENU_EDIT_DESTINATION, 0, "Edit destination name");
				menu.add(0, MENU_DELETE_DESTINATION, 0, "Delete destination");
			}

		} else if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD && group == 1) {
			String routeName = favouriteUserRoutesArray.get(child).getName();
			if(routeName.contains("Tap to add") == false) {
				menu.setHeaderTitle(routeName);
				menu.add(0, MENU_ACTIVATE_ROUTE, 0, "Activate route");
				menu.add(0, MENU_RENAME_ROUTE, 0, "Edit route name");
				menu.add(0, MENU_DELETE_ROUTE, 0, "Delete route");
			}


		} else if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD && group == 2) {
			// Community favourites can only be searched, so their menu has a single item.
			String destinationName = favouriteCommunityDestinationsArray.get(child).getName();
			menu.setHeaderTitle(destinationName);
			menu.add(0, MENU_SEARCH_DESTINATION, 0, "Search for route(s)");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item.getMenuInfo();
		// Both stay 0 unless a child row was pressed; header presses never reach here with items,
		// since none were added for them.
		int groupPos = 0, childPos = 0;

		int type = ExpandableListView.getPackedPositionType(info.packedPosition); 
		if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
		}

		if(groupPos == 0) { // User Favourites Destinations
			final DestinationProfile destinationProfile = favouriteUserDestinationsArray.get(childPos);
			switch (item.getItemId()) {
			case MENU_SEARCH_DESTINATION:
				ClickStreamV2.logEvent("Home - [Search my favourite destination]");
				// The destination is recorded in the history before the search starts, so it comes
				// back as a DESTINATION entry.
				addDestinationToRecentlySearchedList(destinationProfile);
				searchDestination(destinationProfile);
				return true;

			case MENU_EDIT_DESTINATION:
				openEditDestination(childPos, destinationProfile);
				return true;

			case MENU_DELETE_DESTINATION:
				deleteDestination(destinationProfile);
				return true;

			default:
				break;
			}
		} else if(groupPos == 1) { // User Personal Routes
			final RouteProfile routeProfile = favouriteUserRoutesArray.get(childPos);
			
			switch (item.getItemId()) {
	        case MENU_ACTIVATE_ROUTE:
				ClickStreamV2.logEvent("Home - [Activate my personal route]");
	        	// The route is recorded in the history before activation, so it comes back as a
	        	// ROUTE entry.
	        	addRouteToRecentlySearchedList(routeProfile);
	        	activateRoute(routeProfile);
	            return true;

	        case MENU_RENAME_ROUTE:
	        	renameRoute(childPos, routeProfile);
	            return true;

	        case MENU_DELETE_ROUTE:
	        	deleteRoute(routeProfile);
	            return true;

	        default:
	            break;
	        }
		} else if(groupPos == 2) { // Community Favourites
			final DestinationProfile destinationProfile = favouriteCommunityDestinationsArray.get(childPos);

			switch (item.getItemId()) {
			case MENU_SEARCH_DESTINATION: 
				ClickStreamV2.logEvent("Home - [Search community favourite]");
				addDestinationToRecentlySearchedList(destinationProfile);
				searchDestination(destinationProfile);
				return true;

			default:
				break;
			}
		}

		// Unmatched item IDs fall through to the default handling.
		return super.onContextItemSelected(item);
	}

	/**
	 * Records a destination in the history: any entry whose field 1 equals the destination ID,
	 * ignoring case, gets its field 6 set to now; otherwise a seven-field DESTINATION entry is
	 * appended. The list is then saved in either case.
	 */
	public void addDestinationToRecentlySearchedList(final DestinationProfile destinationProfile) {
		// logic for show search history
		boolean flag = true;
		for(int i=0 ; i<recentlySearchedList.size() ; i++) {
			String id = recentlySearchedList.get(i).split("\\|")[1];
			if(id.equalsIgnoreCase(destinationProfile.getDestination_id()) == true) {
				flag = false;
				recentlySearchedList.set(i, recentlySearchedList.get(i).replace(recentlySearchedList.get(i).split("\\|")[6], String.valueOf(Utilities.getCurrentTimeInMilliseconds())));
			}
		}

		if(flag == true) {
			recentlySearchedList.add(TYPE_DESTINATION+"|"+destinationProfile.getDestination_id()+"|"+destinationProfile.getName()+"|"+destinationProfile.getAddress()+"|"+destinationProfile.getLat()+"|"+destinationProfile.getLog()+"|"+Utilities.getCurrentTimeInMilliseconds());
		}

		updateRecentlySearched();
	}

	/**
	 * Records a route in the history the same way, matching field 1 against the profile ID and
	 * refreshing field 6, or appending a seven-field ROUTE entry.
	 */
	public void addRouteToRecentlySearchedList(final RouteProfile routeProfile) {
		// logic for show search history
		boolean flag = true;
		for(int i=0 ; i<recentlySearchedList.size() ; i++) {
			String id = recentlySearchedList.get(i).split("\\|")[1];
			if(id.equalsIgnoreCase(routeProfile.getProfile_id()) == true) {
				flag = false;
				recentlySearchedList.set(i, recentlySearchedList.get(i).replace(recentlySearchedList.get(i).split("\\|")[6], String.valueOf(Utilities.getCurrentTimeInMilliseconds())));
			}
		}

		if(flag == true) {
			recentlySearchedList.add(TYPE_ROUTE+"|"+routeProfile.getProfile_id()+"|"+routeProfile.getName()+"|"+routeProfile.isIs_favorite()+"|"+routeProfile.isNeed_points()+"|"+routeProfile.getRecentTime()+"|"+Utilities.getCurrentTimeInMilliseconds());
		}

		updateRecentlySearched();
	}

	/**
	 * Reuses the first setup-step dialog layout to edit a favourite. The address field is
	 * disabled, so only the name can change, but the address is still geocoded on save. The edited
	 * profile is stored at childPos in the favourites list.
	 */
	private void openEditDestination(final int childPos, final DestinationProfile destinationProfile) {
		final Dialog dialog = new Dialog(getView().getContext());
		// The title feature must be requested before setContentView, or the window raises an
		// error.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.dialog_setup_step1);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		final TextView favouriteNameTextView = (TextView) dialog.findViewById(R.id.txt_favourite_name);
		final AutoCompleteTextView favouriteAddressTextView = (AutoCompleteTextView) dialog.findViewById(R.id.txt_favourite_address);
		final TextView skipThisTextView = (TextView) dialog.findViewById(R.id.txt_skip_this);
		final Button editFavouriteButton = (Button) dialog.findViewById(R.id.btn_save_as_favourite);
		final TextView favouriteLabelTextView = (TextView) dialog.findViewById(R.id.tv_favourite_label);

		skipThisTextView.setText("Cancel");
		favouriteLabelTextView.setText("Edit Your\nFavourite Destination");

		favouriteNameTextView.requestFocus();

		favouriteNameTextView.setText(destinationProfile.getName());
		// The field is disabled but still wired to the Places adapter below.
		favouriteAddressTextView.setEnabled(false);
		favouriteAddressTextView.setText(destinationProfile.getAddress());

		skipThisTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		editFavouriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A blank name or address shows an error and leaves the dialog open.
				if(favouriteNameTextView.getText().toString().isEmpty() == true) {
					GUIUtilities.showError("Please enter a name before editing.");
				} else if(favouriteAddressTextView.getText().toString().isEmpty() == true) {
					GUIUtilities.showError("Please enter an address before editing.");
				} else {
					// The old name is copied before setName, because the geofence IDs contain the
					// name and the old ones must be built from it for removal.
					final String previousDestinationProfileName = new String(destinationProfile.getName());
					destinationProfile.setName(favouriteNameTextView.getText().toString());
					destinationProfile.setAddress(favouriteAddressTextView.getText().toString());
					LatLng latLng = Utilities.getLatLongFromAddress(favouriteAddressTextView.getText().toString());
					destinationProfile.setLat(latLng.latitude);
					destinationProfile.setLog(latLng.longitude);
					// The same profile object is written back at its position, so the adapters
					// show the change before the server replies.
					favouriteUserDestinationsArray.set(childPos, destinationProfile);

					// The server call and the geofence work run on a worker thread.
					final Activity activity = getActivity();
					new Thread(new Runnable() {
						public void run() {
							try {
								ServerDelegate.editDestination(destinationProfile);

								if(TAConfigurations.getConfigurations().getBoolean("EnableFeatureGeofence") && TAConfigurations.getConfigurations().getBoolean("isGeofenceEnabled")) {
									// Each favourite has two geofences with IDs "<name>|<id>eN"
									// and "<name>|<id>eX": a dwell fence and an exit fence around
									// the same point, with radius and delay from config and no
									// expiry.
									SimpleGeofence enterGeofence 	= new SimpleGeofence(destinationProfile.getName()+"|"+destinationProfile.getDestination_id()+"eN", destinationProfile.getLat(), destinationProfile.getLog(), TAConfigurations.getConfigurations().getInt("EnterGeofenceRadius"), Geofence.NEVER_EXPIRE, Geofence.GEOFENCE_TRANSITION_DWELL, TAConfigurations.getConfigurations().getInt("EnterGeofenceNotificationDelay"));
									SimpleGeofence exitGeofence 	= new SimpleGeofence(destinationProfile.getName()+"|"+destinationProfile.getDestination_id()+"eX", destinationProfile.getLat(), destinationProfile.getLog(), TAConfigurations.getConfigurations().getInt("ExitGeofenceRadius"), Geofence.NEVER_EXPIRE, Geofence.GEOFENCE_TRANSITION_EXIT, TAConfigurations.getConfigurations().getInt("ExitGeofenceNotificationDelay"));

									List<Geofence> geofenceList = new ArrayList<Geofence>();
									geofenceList.add(enterGeofence.toGeofence());
									geofenceList.add(exitGeofence.toGeofence());

									try {
										GeofenceRequester mGeofenceRequester = new GeofenceRequester(activity);
										// Instantiate a Geofence remover
										GeofenceRemover mGeofenceRemover = new GeofenceRemover(activity);
										List<String> mGeofenceIdsToRemove = new ArrayList<String>();
										mGeofenceIdsToRemove.add(previousDestinationProfileName+"|"+destinationProfile.getDestination_id()+"eN");
										mGeofenceIdsToRemove.add(previousDestinationProfileName+"|"+destinationProfile.getDestination_id()+"eX");
										// The fences under the new name are added before the ones
										// under the old name are removed.
										mGeofenceRequester.addGeofences(geofenceList);

										Log.d("Geofence Detection", "geofence added...");

										mGeofenceRemover.removeGeofencesById(mGeofenceIdsToRemove);

										Log.d("Geofence Detection", "geofence removed...");
									} catch (UnsupportedOperationException e) {
										Log.d("Geofence Detection", getString(R.string.add_geofences_already_requested_error));
									}
								}
							} catch (TAException e) {
								e.printStackTrace();
							}
						}
					}).start();

					// The toast and the list refresh happen right away, without waiting for the
					// worker thread.
					Toast.makeText(TAContext.getAppContext(), "Destination saved.", Toast.LENGTH_SHORT).show();

					favouriteExpandableListAdapter.notifyDataSetChanged();
					favouriteListAdapter.notifyDataSetChanged();

					dialog.dismiss();
				}
			}
		});
		
		// action to perform in response to selecting a destination
		favouriteAddressTextView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Picking an address suggestion hides the keyboard.
				InputMethodManager imm = (InputMethodManager)getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(favouriteAddressTextView.getWindowToken(), 0);
			}
		});

		// action to perform in resopnse to pressing ENTER key
		favouriteAddressTextView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Unlike the search box, this returns false, so ENTER still reaches the text view
				// after the keyboard is hidden.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager imm = (InputMethodManager)getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(favouriteAddressTextView.getWindowToken(), 0);
				}

				return false;
			}
		});
		
		favouriteAddressTextView.setAdapter(placesAutoCompleteAdapter);
		favouriteAddressTextView.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);

		dialog.show();
	}

	/**
	 * Removes the favourite locally, puts the placeholder back if the list becomes empty, then
	 * deletes it on the server and drops its two geofences on a worker thread.
	 */
	private void deleteDestination(final DestinationProfile destinationProfile) {
		favouriteUserDestinationsArray.remove(destinationProfile);

		if(favouriteUserDestinationsArray.isEmpty() == true) {
			DestinationProfile addDestinationProfile = new DestinationProfile();
			addDestinationProfile.setDestination_id("-1");
			addDestinationProfile.setName("Tap to add favourite destination...");
			
			favouriteUserDestinationsArray.add(addDestinationProfile);
		}

		final Activity activity = getActivity();
		new Thread(new Runnable() {
			public void run() {
				try {
					ServerDelegate.deleteDestination(destinationProfile);

					if(TAConfigurations.getConfigurations().getBoolean("EnableFeatureGeofence") && TAConfigurations.getConfigurations().getBoolean("isGeofenceEnabled")) {
						try {
							// Instantiate a Geofence remover
							GeofenceRemover mGeofenceRemover = new GeofenceRemover(activity);
							List<String> mGeofenceIdsToRemove = new ArrayList<String>();
							// The IDs are built from the current name, matching those added when
							// the favourite was last saved or edited.
							mGeofenceIdsToRemove.add(destinationProfile.getName()+"|"+destinationProfile.getDestination_id()+"eN");
							mGeofenceIdsToRemove.add(destinationProfile.getName()+"|"+destinationProfile.getDestination_id()+"eX");

							mGeofenceRemover.removeGeofencesById(mGeofenceIdsToRemove);

							Log.d("Geofence Detection", "geofence removed...");
						} catch (UnsupportedOperationException e) {
							Log.d("Geofence Detection", getString(R.string.add_geofences_already_requested_error));
						}
					}
				} catch (TAException e) {
					// A failed server delete is only printed; the row is already gone from the
					// list.
					e.printStackTrace();
				}
			}
		}).start();
		
		Toast.makeText(TAContext.getAppContext(), "Destination deleted.", Toast.LENGTH_SHORT).show();

		favouriteExpandableListAdapter.notifyDataSetChanged();
		favouriteListAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout is inflated without attaching; all view lookups wait until onActivityCreated.
		return inflater.inflate(R.layout.layout_destinations, container, false);
	}

	/**
	 * Fetches Places autocomplete descriptions for the typed text with a blocking HTTP GET. It
	 * returns null on a URL or I/O error, and null or a partly filled list if the JSON cannot be
	 * parsed. The result is restricted to the configured bounds and country.
	 */
	private ArrayList<String> autocomplete(String input) {
		ArrayList<String> resultList = null;

		HttpURLConnection conn = null;
		StringBuilder jsonResults = new StringBuilder();
		try {
			StringBuilder sb = new StringBuilder(placesApiBase() + TYPE_AUTOCOMPLETE + OUT_JSON);
			sb.append("?sensor=false&key=" + API_KEY);
			
			try {
				// Bounds take the form "minLat,minLog|maxLat,maxLog"; if reading the Coverage keys
				// throws NumberFormatException, the Local-Coverage keys are used instead.
				sb.append("&bounds=" + TAConfigurations.getConfigurations().getString("Coverage-MinLat") + ","+TAConfigurations.getConfigurations().getString("Coverage-MinLog")+"|"+TAConfigurations.getConfigurations().getString("Coverage-MaxLat") + ","+TAConfigurations.getConfigurations().getString("Coverage-MaxLog"));
			} catch (NumberFormatException e) {
				sb.append("&bounds=" + TAConfigurations.getConfigurations().getString("Local-Coverage-MinLat") + ","+TAConfigurations.getConfigurations().getString("Local-Coverage-MinLog")+"|"+TAConfigurations.getConfigurations().getString("Local-Coverage-MaxLat") + ","+TAConfigurations.getConfigurations().getString("Local-Coverage-MaxLog"));
			}

			sb.append("&components=country:" + TAConfigurations.getConfigurations().getString("CountryCode"));
			// The input is URL-encoded, so after this point the only raw '|' in the URL is the
			// bounds separator.
			sb.append("&input=" + URLEncoder.encode(input, "utf8"));

			// the API key is masked so it does not end up in the log
			Log.d("maptag", sb.toString().replace(API_KEY, "***"));
			// '|' is percent-encoded as %7C only after logging, so the log shows the readable
			// bounds.
			URL url = new URL(sb.toString().replace("|", "%7C"));
			conn = (HttpURLConnection) url.openConnection();
			InputStreamReader in = new InputStreamReader(conn.getInputStream());

			// Load the results into a StringBuilder
			int read;
			char[] buff = new char[1024];
			// The response is read in 1024-char chunks until end of stream.
			while ((read = in.read(buff)) != -1) {
				jsonResults.append(buff, 0, read);
			}
		} catch (MalformedURLException e) {
			Log.e(LOG_TAG, "Error processing Places API URL", e);
			return resultList;
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error connecting to Places API", e);
			return resultList;
		} finally {
			// The connection is closed on every path, including the early error returns.
			if (conn != null) {
				conn.disconnect();
			}
		}

		try {
			// Create a JSON object hierarchy from the results
			JSONObject jsonObj = new JSONObject(jsonResults.toString());
			JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

			// Extract the Place descriptions from the results
			resultList = new ArrayList<String>(predsJsonArray.length());
			for (int i = 0; i < predsJsonArray.length(); i++) {
				// The first ", <Country>" is removed from each description; for example, with
				// Country "Canada", "12 King St, Toronto, ON, Canada" becomes "12 King St,
				// Toronto, ON".
				resultList.add(predsJsonArray.getJSONObject(i).getString("description").replaceFirst(", "+TAConfigurations.getConfigurations().getString("Country"), ""));
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Cannot process JSON results", e);
		}

		return resultList;
	}

	/**
	 * Its rows come from resultList rather than ArrayAdapter's own storage: either the recent
	 * history set on touch or the Places results published by the filter. getCount and getItem
	 * read that list, so one of the two must fill it before the dropdown asks for rows.
	 */
	private class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
		private ArrayList<String> resultList;

		public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		/**
		 * Reloads the history from config into the fragment's list, sorts it newest first and
		 * copies display names into resultList, up to the configured limit.
		 */
		public void setRecentlySearchedDestinations() {
			recentlySearchedList = new ArrayList<String>(Arrays.asList(TAConfigurations.getConfigurations().getString("RecentlySearched").split(":")));
			Collections.sort(
					recentlySearchedList,
					new Comparator<String>() {
						@Override
						public int compare(String lastTouched1, String lastTouched2) {
							int lastIndex1 = lastTouched1.split("\\|").length -1;
							int lastIndex2 = lastTouched2.split("\\|").length -1;
							return lastTouched2.split("\\|")[lastIndex2].compareTo(lastTouched1.split("\\|")[lastIndex1]);
						}
					}
					);

			resultList = new ArrayList<String>();

			int i = 0;
			for(String recentlySearched : recentlySearchedList) {
				// The counter is checked before each add, so a limit of 3 adds entries 0, 1 and 2,
				// and a limit of 0 adds none.
				if(i++ >= TAConfigurations.getConfigurations().getInt("RecentlySearchedListLimit")) {
					break;
				}
				
				// SEARCH entries show their address in field 1; DESTINATION and ROUTE entries show
				// their name in field 2.
				if(recentlySearched.split("\\|")[0].equals(TYPE_SEARCH)) {
					resultList.add(recentlySearched.split("\\|")[1]);
				} else {
					resultList.add(recentlySearched.split("\\|")[2]);
				}
			}
		}

		@Override
		public int getCount() {
			return resultList.size();
		}

		@Override
		public String getItem(int index) {
			return resultList.get(index);
		}

		@Override
		public Filter getFilter() {
			// performFiltering runs on the Filter's worker thread, so the blocking network call in
			// autocomplete stays off the UI thread; publishResults then runs on the UI thread.
			Filter filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults filterResults = new FilterResults();

					// A null constraint returns empty results with count 0 and makes no request.
					if (constraint != null) {
						isShowingRecentSearches = false;
						// Retrieve the autocomplete results; publishResults hands them to the adapter.
						ArrayList<String> resultList = autocomplete(constraint.toString());
						// A null from autocomplete becomes an empty list, so count is 0 rather
						// than a null list.
						if (resultList == null) {
							resultList = new ArrayList<String>();
						}

						// Assign the data to the FilterResults
						filterResults.values = resultList;
						filterResults.count = resultList.size();
					}

					return filterResults;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					if (constraint != null) {
						// The published list replaces the adapter's rows only for a non-null
						// constraint; otherwise the previous rows are kept.
						resultList = (ArrayList<String>) results.values;
					}
					// An empty result invalidates the data set, so the dropdown closes instead of
					// showing stale rows.
					if (results != null && results.count > 0) {						
						notifyDataSetChanged();
					}
					else {
						notifyDataSetInvalidated();
					}
				}
			};
			return filter;
		}
	}

	/**
	 * Row views looked up once per inflated child row and kept in the row's tag, so recycled rows
	 * skip the findViewById calls.
	 */
	static class ViewHolder {
		TextView destinationNameTextView;
		TextView destinationAddressTextView;
		ImageView starImageView;
		LinearLayout childLayout;
		Button listViewToolTip;
		ImageView listViewToolTipExt;
	}

	public class FavouriteExpandableListAdapter extends BaseExpandableListAdapter {
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Groups 0, 1 and 2 map to user destinations, user routes and community destinations;
			// any other group gives null.
			return ((groupPosition == 0) ? favouriteUserDestinationsArray.get(childPosition) : (groupPosition == 1) ? favouriteUserRoutesArray.get(childPosition) : (groupPosition == 2) ? favouriteCommunityDestinationsArray.get(childPosition) : null);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// The group and child numbers are written next to each other as digits and parsed;
			// group 1, child 12 gives "112", which is 112.
			return Integer.parseInt(Integer.toString(groupPosition)+Integer.toString(childPosition));
		}

		/**
		 * Binds one child row. Rows are recycled, so every visibility and image is reset before
		 * the group-specific setup, and the click listener is registered again with this row's
		 * positions.
		 */
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View rowView, ViewGroup parent) {
			if(rowView == null) {
				rowView = LayoutInflater.from(TAContext.getAppContext()).inflate(R.layout.favourites_children2, null);

				ViewHolder viewHolder = new ViewHolder();
				viewHolder.destinationNameTextView = (TextView) rowView.findViewById(R.id.tvChild);
				viewHolder.destinationAddressTextView = (TextView) rowView.findViewById(R.id.tv_destination_address);
				viewHolder.starImageView = (ImageView) rowView.findViewById(R.id.iv_star);
				viewHolder.childLayout = (LinearLayout) rowView.findViewById(R.id.LinearLayout01);
				viewHolder.listViewToolTip = (Button) rowView.findViewById(R.id.btn_listview_tooltip);
				viewHolder.listViewToolTipExt = (ImageView) rowView.findViewById(R.id.btn_listview_tooltip_ext);

				rowView.setTag(viewHolder);
			}

			final ViewHolder viewHolder = (ViewHolder) rowView.getTag();
			// Tooltip and address visibility are reset for each bind; a recycled row would
			// otherwise keep the state of whatever it showed before.
			viewHolder.listViewToolTip.setVisibility(View.GONE);
			viewHolder.listViewToolTipExt.setVisibility(View.GONE);
			viewHolder.destinationAddressTextView.setVisibility(View.GONE);

			viewHolder.starImageView.setImageResource(R.drawable.btn_star_big_on); // set default star
			if(groupPosition == 0) {
				DestinationProfile destinationProfile = favouriteUserDestinationsArray.get(childPosition);
				// The "-1" placeholder shows an add icon and no address line.
				if(destinationProfile.getDestination_id().equalsIgnoreCase("-1")) {
					viewHolder.starImageView.setImageResource(android.R.drawable.ic_input_add);
					viewHolder.destinationAddressTextView.setVisibility(View.GONE);
				} else {
					viewHolder.starImageView.setImageResource(R.drawable.btn_star_big_on); // yellow star
					viewHolder.destinationAddressTextView.setVisibility(View.VISIBLE);
				}

				viewHolder.destinationNameTextView.setText(favouriteUserDestinationsArray.get(childPosition).getName());
				viewHolder.destinationAddressTextView.setText(favouriteUserDestinationsArray.get(childPosition).getAddress());

				// The list tooltip appears only on the first real favourite, and only while no
				// value is stored under "ShowToolTip-" plus the button's view ID.
				if(childPosition == 0 && TAConfigurations.getConfigurations().getBoolean("ShowToolTip-"+viewHolder.listViewToolTip.getId()) == null && destinationProfile.getDestination_id().equalsIgnoreCase("-1") == false) {
					viewHolder.listViewToolTip.setVisibility(View.VISIBLE);
					viewHolder.listViewToolTipExt.setVisibility(View.VISIBLE);
					viewHolder.listViewToolTipExt.setColorFilter(context.getResources().getColor(R.color.tool_tip_general), PorterDuff.Mode.MULTIPLY);

					viewHolder.listViewToolTip.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Storing "false" gives the key a value, so the null check above hides
							// this tooltip for good.
							TAConfigurations.getConfigurations().setString("ShowToolTip-"+viewHolder.listViewToolTip.getId(), "false");
							viewHolder.listViewToolTip.setVisibility(View.GONE);
							viewHolder.listViewToolTipExt.setVisibility(View.GONE);
						}
					});
				}
			} else if(groupPosition == 1) {
				RouteProfile routeProfile = favouriteUserRoutesArray.get(childPosition);
				if(routeProfile.getProfile_id().equalsIgnoreCase("-1")) {
					viewHolder.starImageView.setImageResource(android.R.drawable.ic_input_add);
				} else {
					viewHolder.starImageView.setImageResource(R.drawable.btn_star_big_on_purple); // purple star
				}
				viewHolder.destinationNameTextView.setText(favouriteUserRoutesArray.get(childPosition).getName());
				// Routes have no address; the line stays hidden by the reset above.
				viewHolder.destinationAddressTextView.setText("");
			} else if(groupPosition == 2) {
				viewHolder.starImageView.setImageResource(R.drawable.btn_star_big_on_blue); // blue star
				viewHolder.destinationNameTextView.setText(favouriteCommunityDestinationsArray.get(childPosition).getName());
				viewHolder.destinationAddressTextView.setText(favouriteCommunityDestinationsArray.get(childPosition).getAddress());
				// Community rows hide the address line when the address is empty.
				if(viewHolder.destinationAddressTextView.getText().toString().isEmpty()) {
					viewHolder.destinationAddressTextView.setVisibility(View.GONE);
				} else {
					viewHolder.destinationAddressTextView.setVisibility(View.VISIBLE);
				}
			}

			viewHolder.childLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(groupPosition == 0) {
						DestinationProfile destinationProfile = favouriteUserDestinationsArray.get(childPosition);
						// Tapping a placeholder starts the save-destination tutorial: the route
						// guide is turned off, the destination guide on, and a tutorial tooltip
						// replaces any existing one on the search box.
						if(destinationProfile.getDestination_id().equalsIgnoreCase("-1")) {
							if(searchDestinationToolTip != null)
								searchDestinationToolTip.removeToolTip();

							TAToolTip.setSaveRouteGuideOn(false);
							TAToolTip.setSaveDestinationGuideOn(true);
							searchDestinationToolTip = new TAToolTip(context, toolTipRelativeLayout, searchDestinationAutoCompleteTextView, "TUTORIAL", "<b>Step 1</b>: Enter and select destination.", 100f);
						} else {
							InputMethodManager imm = (InputMethodManager)getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(searchDestinationAutoCompleteTextView.getWindowToken(), 0);

							addDestinationToRecentlySearchedList(destinationProfile);
							searchDestination(destinationProfile);
						}
						
						// A tap on the first real favourite also dismisses its tooltip for good,
						// the same as tapping the tooltip.
						if(childPosition == 0 && TAConfigurations.getConfigurations().getBoolean("ShowToolTip-"+viewHolder.listViewToolTip.getId()) == null && destinationProfile.getDestination_id().equalsIgnoreCase("-1") == false) {
							TAConfigurations.getConfigurations().setString("ShowToolTip-"+viewHolder.listViewToolTip.getId(), "false");
							viewHolder.listViewToolTip.setVisibility(View.GONE);
							viewHolder.listViewToolTipExt.setVisibility(View.GONE);
						}
					} else if(groupPosition == 1) {
						RouteProfile routeProfile = favouriteUserRoutesArray.get(childPosition);
						if(routeProfile.getProfile_id().equalsIgnoreCase("-1")) {
							if(searchDestinationToolTip != null)
								searchDestinationToolTip.removeToolTip();

							// The route placeholder starts the same tutorial with the guide flags
							// swapped, marking it as a save-route guide.
							TAToolTip.setSaveRouteGuideOn(true);
							TAToolTip.setSaveDestinationGuideOn(false);
							searchDestinationToolTip = new TAToolTip(context, toolTipRelativeLayout, searchDestinationAutoCompleteTextView, "TUTORIAL", "<b>Step 1</b>: Enter and select destination.", 100f);
						} else {
							addRouteToRecentlySearchedList(routeProfile);
							activateRoute(routeProfile);
						}
					} else if(groupPosition == 2) {
						DestinationProfile destinationProfile = favouriteCommunityDestinationsArray.get(childPosition);
						InputMethodManager imm = (InputMethodManager)getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchDestinationAutoCompleteTextView.getWindowToken(), 0);
						
						addDestinationToRecentlySearchedList(destinationProfile);
						searchDestination(destinationProfile);
					}
				}
			});

			return rowView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Groups outside 0 to 2 report no children.
			return (groupPosition == 0 ? favouriteUserDestinationsArray.size() : (groupPosition == 1 ? favouriteUserRoutesArray.size() : (groupPosition == 2 ? favouriteCommunityDestinationsArray.size() : 0)));
		}

		@Override
		public String getGroup(int groupPosition) {
			return groupArray.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groupArray.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Group positions serve directly as IDs; with three fixed groups they stay the same.
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			if(convertView == null) {
				// Group headers are recycled and only their title text is set.
				convertView = LayoutInflater.from(TAContext.getAppContext()).inflate(R.layout.favourites_groups, null);
			}
			
			TextView tv = (TextView) convertView.findViewById(R.id.tvGroup);
			tv.setText(groupArray.get(groupPosition).toString());
			
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// True tells the list that getGroupId and getChildId identify the same item across
			// data changes.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * Simple list adapter over the destination list passed in; it keeps its own reference, and
	 * getView fills the name and address of the recycled or newly inflated row.
	 */
	class FavouriteListAdapter extends ArrayAdapter<DestinationProfile> {
		List<DestinationProfile> items;

		public FavouriteListAdapter(Context context, int resource, List<DestinationProfile> items) {
			super(context, resource, items);
			this.items = items;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(getContext());
				v = vi.inflate(R.layout.favourites_children, null);   
			}

			DestinationProfile destinationProfile = items.get(position);

			TextView destinationNameTextView = (TextView) v.findViewById(R.id.tvChild);
			TextView destinationAddressTextView = (TextView) v.findViewById(R.id.tv_destination_address);

			destinationNameTextView.setText(destinationProfile.getName());
			destinationAddressTextView.setText(destinationProfile.getAddress());

			return v;
		}

	}

	/**
	 * Simple list adapter over a route list; each row shows only the route name.
	 */
	class RouteListAdapter extends ArrayAdapter<RouteProfile> {
		List<RouteProfile> items;

		public RouteListAdapter(Context context, int resource, List<RouteProfile> items) {
			super(context, resource, items);
			this.items = items;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(getContext());
				v = vi.inflate(R.layout.routes_children, null);   
			}

			RouteProfile routeProfile = items.get(position);

			TextView routeNameTextView = (TextView) v.findViewById(R.id.tvChild);
			routeNameTextView.setText(routeProfile.getName());

			return v;
		}
	}

	/**
	 * If TARoutes.activateProfile throws a TAException, the time is not stored and the
	 * live-traffic screen is not opened; the error is only printed. On success the activation time
	 * in milliseconds is stored under the profile ID as the config key.
	 */
	private void activateRoute(RouteProfile routeProfile) {
		try {	
			TARoutes.activateProfile(routeProfile);
			
			Date d = new Date();
			TAConfigurations.getConfigurations().setString(routeProfile.getProfile_id(), Long.toString(d.getTime()));
			
			Intent intent = new Intent(TAContext.getAppContext(), SeeLiveTrafficFragmentActivity.class);
			// The action is getPackageName() followed directly by "ACTIVATING_EXISTING_ROUTE",
			// with no separator.
			intent.setAction(TAContext.getAppContext().getPackageName() + "ACTIVATING_EXISTING_ROUTE");
			startActivity(intent);
		} catch (TAException e) {
			e.printStackTrace();
		}
	}
	
	private void renameRoute(final int childPos, final RouteProfile routeProfile) {
		try {
			// The recording check comes first: a recording route is also the running one, so the
			// second check alone would show the wrong message.
			if (TARoutes.isRouteRecording() && routeProfile.getProfile_id().equals(TARoutes.getRunningProfileID())) {
				GUIUtilities.showMessage("Cannot rename a recording route! Please stop recording first and try again.");
			} else if (routeProfile.getProfile_id().equals(TARoutes.getRunningProfileID())) {
				GUIUtilities.showMessage("Cannot rename an active route! Please deactivate the route first and try again.");
			} else {
				try {
					// The rename dialog opens pre-filled with the current name.
					doRename(childPos, routeProfile, routeProfile.getName(), null);
				} catch (Throwable tae) {
					GUIUtilities.showError("Error renaming route!", tae);
				}
			}
		} catch (Throwable t) {
			GUIUtilities.showError("Error renaming route!", t);
		}
		
		// This refresh runs as soon as the dialog opens; the OK handler in doRename refreshes
		// again once the name has actually changed.
		favouriteExpandableListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Removes the route locally, restores the placeholder if none remain, and asks the server to
	 * remove the profile on a worker thread.
	 */
	private void deleteRoute(final RouteProfile routeProfile) {
		favouriteUserRoutesArray.remove(routeProfile);
		
		if(favouriteUserRoutesArray.isEmpty()) {
			RouteProfile addRouteProfile = new RouteProfile();
			addRouteProfile.setProfile_id("-1");
			addRouteProfile.setName("Tap to add personal route...");
			
			favouriteUserRoutesArray.add(addRouteProfile);
		}
		
		new Thread(new Runnable() {
			public void run() {
				try {
					ServerDelegate.removeProfile(routeProfile.getProfile_id());
				} catch (TAException e) {
					// A failed server removal is only printed; the route is not put back in the
					// list.
					e.printStackTrace();
				}
			}
		}).start();
		
		Toast.makeText(TAContext.getAppContext(), "Route deleted.", Toast.LENGTH_SHORT).show();
		favouriteExpandableListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Shows a modal rename dialog on the current activity. A blank entry reopens it with an error
	 * line above the prompt, and a valid name is applied locally before the server is told on a
	 * worker thread.
	 */
	private void doRename(final int childPos, final RouteProfile routeProfile, final String _oldName, final String _errorMessage) {
		final EditText input = new EditText(TAContext.getCurrentActivity());
		input.setText(_oldName);
		AlertDialog.Builder builder = new AlertDialog.Builder(TAContext.getCurrentActivity());
		// Example: with the error "Error: Route name cannot be blank!" the message is that text, a
		// blank line, then "Enter new route name:".
		String message = (_errorMessage == null ? "" : _errorMessage+"\n\n") + "Enter new route name:";
		builder.setMessage(message)
		.setView(input)
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int _id) {
				try {
					final String newName = input.getText().toString();
					// getText().toString() never returns null here, so the empty-string test is
					// the check that matters.
					if (newName != null && !"".equals(newName)) {
						// The new name is applied to the profile through changeName before the
						// list slot is rewritten and redrawn.
						routeProfile.changeName(newName);
						
						favouriteUserRoutesArray.set(childPos, routeProfile);
						favouriteExpandableListAdapter.notifyDataSetChanged();
						Toast.makeText(TAContext.getAppContext(), "Route saved.", Toast.LENGTH_SHORT).show();
						
						new Thread(new Runnable() {
							public void run() {
								try {
									ServerDelegate.renameProfile(newName, routeProfile.getProfile_id());
								} catch (TAException e) {
									e.printStackTrace();
								}
							}
						}).start();
					} else {
						// A blank name reopens the dialog with an empty field and the error line;
						// this repeats until a name is entered or Cancel is pressed.
						doRename(childPos, routeProfile, "", "Error: Route name cannot be blank!");
					}
				} catch (Throwable t) {
					GUIUtilities.showError("Error renaming route!", t);
				}
			}
		})
		.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Shows the startup agreement dialog, with its text taken from config. It cannot be cancelled,
	 * so the user must agree, which dismisses it, or disagree, which exits the app.
	 */
	private void showStartupWarningDialog() {
		final Dialog dialog 				= new Dialog(TAContext.getCurrentActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_safety_prompt_dialog_layout);
		dialog.setCancelable(false);

		final TextView text = (TextView) dialog.findViewById(R.id.txtSafePromptText);
		text.setText(TAConfigurations.getConfigurations().getString("StartupWarningDialogText"));
		
		final CheckBox doNotShowMeAgainCheckBox = (CheckBox) dialog.findViewById(R.id.cb_do_not_show_again);
		
		final Button iAgreeButton = (Button) dialog.findViewById(R.id.btn_i_agree);
		iAgreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(doNotShowMeAgainCheckBox.isChecked()) {
					// The setting is stored as the text "false", and onActivityCreated reads it
					// back with getBoolean to skip the dialog on later starts.
					TAConfigurations.getConfigurations().setString("ShowStartupWarningDialogAgain", "false");
				}
				dialog.dismiss();
			}
		});
		
		final Button touButton = (Button) dialog.findViewById(R.id.btn_terms_of_use);
		touButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The terms and privacy buttons open their configured URLs in a browser and leave
				// the dialog open.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(TAConfigurations.getConfigurations().getString("terms_url")));
				startActivity(browserIntent);
			}
		});
		
		final Button privacyButton = (Button) dialog.findViewById(R.id.btn_privacy);
		privacyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(TAConfigurations.getConfigurations().getString("privacy_url")));
				startActivity(browserIntent);
			}
		});
		
		final Button disagreeButton = (Button) dialog.findViewById(R.id.btn_i_disagree);
		disagreeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GUIUtilities.exitApp();
			}
		});
		
		dialog.show();
	}
}
