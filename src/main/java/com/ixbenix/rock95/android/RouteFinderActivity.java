/*
 * Lets the user plan a drive on a map and shows the routes a server sends back. Start and end
 * addresses can come from typed text with Places API suggestions (plus locally cached addresses),
 * from a contact's postal address, or from the current GPS position. One waypoint can be placed
 * with a long press. Pressing find validates the inputs and snapshots them into fields, then runs
 * a chain of worker threads. The first request may return candidate addresses for a dialog. The
 * second request may report traffic as not yet loaded, which starts a CountDownTimer that polls
 * again until it is. Every map change is posted back to the UI thread through drawMarkers and
 * showLoading. PathOverlay draws highway and route polylines on each map draw; the
 * createAllHwyPaths and createAllAltRoutePaths flags are set whenever the view moves.
 */
package com.ixbenix.rock95.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.ixbenix.rock95.android.json.FindRoutesResponse;
import com.ixbenix.rock95.android.json.Incidents;
import com.ixbenix.rock95.android.json.Mp3;
import com.ixbenix.rock95.android.json.Polylines;
import com.ixbenix.rock95.android.json.Routes;
import com.ixbenix.rock95.android.json.WayPoints;
import com.readystatesoftware.maps.OnSingleTapListener;
import com.readystatesoftware.maps.TapControlledMapView;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteFinderActivity extends MapActivity {

	TapControlledMapView mapView;
	List<Overlay> mapOverlays;
	Drawable drawable;
	MarkerWithRouteOverlay routeOverlay;
	private PathOverlay pathOverlay;
	protected MarkerOverlay startOverlay = null;
	protected MarkerOverlay endOverlay = null;
	protected MarkerOverlay waypointOverlay = null;
	private Button routeSettingsButton;
	private ToggleButton addWaypointButton;
	private AutoCompleteTextView startTextView;
	private AutoCompleteTextView endTextView;
	private static final String LOG_TAG = "ExampleApp";
	/**
	 * Read from configuration on every call; autocomplete appends TYPE_AUTOCOMPLETE and OUT_JSON
	 * to it to form the request path.
	 */
	private static String placesApiBase() { return TAConfigurations.getConfigurations().getString("PlacesApiBase"); }
	private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
	private static final String OUT_JSON = "/json";
	/**
	 * Index into findRoutesResponse.getRoutes() of the highlighted route;
	 * PathOverlay.drawAltRouteLines draws that route fully opaque and every other route at alpha
	 * 136.
	 */
	public static int selectedRoute = 0;
	protected LinearLayout showLoading;
	protected TextView loadingTextView;
	
	private static final int CONTACT_PICKER_RESULT_FOR_START_ADDRESS = 1001;
	private static final int CONTACT_PICKER_RESULT_FOR_END_ADDRESS = 1002;
	private static final String API_KEY = "YOUR_API_KEY";
	protected boolean isFindButtonPressed = false;
	/**
	 * Reset to false on each find and set true when the user picks from the candidate dialog;
	 * routeFinderThread then draws routes and start/end pins itself, because the first request
	 * drew nothing in that case.
	 */
	protected boolean isFromCandidateAddressList;
	/**
	 * Set on find so PathOverlay.draw stops drawing highway lines while routes are shown.
	 */
	protected boolean hideHwyLines = false;
	/**
	 * When true, the next drawHwyLines rebuilds the highway paths from the current viewport and
	 * clears the flag; every place that moves or zooms the map sets this and
	 * createAllAltRoutePaths together.
	 */
	protected boolean createAllHwyPaths = true;
	protected boolean createAllAltRoutePaths = true;
	private SharedPreferences sharedPrefs;
	InputMethodManager imm;
	private Button startClearButton;
	private Button endClearButton;
	/**
	 * swapToggle follows the swap button; isSwapOn copies it when find is pressed, so the request,
	 * validation and route overlays use the value from that moment. When on, the start field is
	 * required and an empty end field means the current location.
	 */
	protected boolean swapToggle;
	protected boolean isSwapOn;
	protected boolean noTolls;
	protected boolean noHwys;
	/**
	 * Request parameters captured on find and reused unchanged by the first request, the second
	 * request and every traffic poll.
	 */
	protected String startAddress;
	protected String endAddress;
	protected String startLat;
	protected String startLog;
	protected String routeId;
	/**
	 * waypointsList is the copy sent to the server; waypointsListTemp collects the long-pressed
	 * waypoint and holds at most one entry, because onLongPress clears it before adding.
	 */
	protected List<WayPoints> waypointsList;
	List<WayPoints> waypointsListTemp;
	protected Thread initialRouteFinderSearchThread;
	protected Thread routeFinderThread;
	protected Thread loadTrafficThread;
	protected int shortestRouteTime;
	private CountDownTimer loadTrafficTimer;
	/**
	 * Entries of the colon-separated CachedAddresses setting; autocomplete lists those starting
	 * with the typed text ahead of the Places predictions.
	 */
	private String[] cachedAddresses;
	
	protected FindRoutesResponse findRoutesResponse;
	
	private final String ADD_START_ADDRESS = "Add start address";
	private final String ADD_END_ADDRESS = "Add end address";
	private final String ADD_WAYPOINT = "Add waypoint";
	private final String CLEAR_WAYPOINT = "Clear waypoint(s)";

	/**
	 * Runs on the filter's background thread. It builds a Places autocomplete URL limited to the
	 * configured coverage box and country, reads the whole body, then returns cached matches
	 * followed by prediction descriptions. It returns null on a URL or I/O failure. On a JSON
	 * failure it returns null if parsing failed before the list was created, otherwise the entries
	 * gathered so far.
	 */
	private ArrayList<String> autocomplete(String input) {
	    ArrayList<String> resultList = null;

	    HttpURLConnection conn = null;
	    StringBuilder jsonResults = new StringBuilder();
	    try {
	        StringBuilder sb = new StringBuilder(placesApiBase() + TYPE_AUTOCOMPLETE + OUT_JSON);
	        sb.append("?sensor=false&key=" + API_KEY);
	        try
	        {
	        	// If reading the Coverage keys throws NumberFormatException, the Local-Coverage
	        	// keys are used instead. The bounds value has the form
	        	// minLat,minLog|maxLat,maxLog.
	        	sb.append("&bounds=" + TAConfigurations.getConfigurations().getString("Coverage-MinLat") + "," + TAConfigurations.getConfigurations().getString("Coverage-MinLog") +
	        			"|" + TAConfigurations.getConfigurations().getString("Coverage-MaxLat") + "," + TAConfigurations.getConfigurations().getString("Coverage-MaxLog"));
	        }
	        catch (NumberFormatException e)
	        {
	        	sb.append("&bounds=" + TAConfigurations.getConfigurations().getString("Local-Coverage-MinLat") + "," + TAConfigurations.getConfigurations().getString("Local-Coverage-MinLog") +
	        			"|" + TAConfigurations.getConfigurations().getString("Local-Coverage-MaxLat") + "," + TAConfigurations.getConfigurations().getString("Local-Coverage-MaxLog"));
	        }
	        sb.append("&components=country:" + TAConfigurations.getConfigurations().getString("CountryCode"));
	        sb.append("&input=" + URLEncoder.encode(input, "utf8"));

	        // The bounds separator is percent-encoded here. The input was already URL-encoded, so
	        // any pipe it contained is already escaped and is not touched.
	        URL url = new URL(sb.toString().replace("|", "%7C"));
	        conn = (HttpURLConnection) url.openConnection();
	        InputStreamReader in = new InputStreamReader(conn.getInputStream());

	        // Load the results into a StringBuilder
	        int read;
	        // Reads 1024 characters at a time until the stream reports -1, appending only the
	        // count actually read.
	        char[] buff = new char[1024];
	        while ((read = in.read(buff)) != -1) {
	            jsonResults.append(buff, 0, read);
	        }
	    } catch (MalformedURLException e) {
	        Log.e(LOG_TAG, "Error processing Places API URL", e);
	        // Returning null leaves the filter's results empty, so the dropdown shows nothing
	        // rather than failing.
	        return resultList;
	    } catch (IOException e) {
	        Log.e(LOG_TAG, "Error connecting to Places API", e);
	        return resultList;
	    } finally {
	        // The finally block disconnects after both a full read and an early return from either
	        // catch.
	        if (conn != null) {
	            conn.disconnect();
	        }
	    }

	    try {
	        // Create a JSON object hierarchy from the results
	        JSONObject jsonObj = new JSONObject(jsonResults.toString());
	        JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");
	        
	        // Capacity covers every prediction plus every cached entry; cached matches are added
	        // first, so they appear at the top of the dropdown.
	        resultList = new ArrayList<String>(predsJsonArray.length() + cachedAddresses.length);
	        for (String cachedAddress : cachedAddresses)
	        {
	        	// Prefix match is case-sensitive: with "12 Main St" cached, typing "12 Ma" lists
	        	// it but "12 ma" does not.
	        	if (cachedAddress.startsWith(input))
	        	{
	        		resultList.add(cachedAddress);
	        	}
	        }

	        // Extract the Place descriptions from the results
	        for (int i = 0; i < predsJsonArray.length(); i++) {
	            // Drops the first match of ", " plus the configured Country from each description;
	            // for example "10 Main St, Town, Land" with Country "Land" becomes "10 Main St,
	            // Town".
	            resultList.add(predsJsonArray.getJSONObject(i).getString("description").replaceFirst(", " + TAConfigurations.getConfigurations().getString("Country"), ""));
	        }
	    } catch (JSONException e) {
	        Log.e(LOG_TAG, "Cannot process JSON results", e);
	    }

	    return resultList;
	}
	
	/**
	 * Holds the latest results in a field that is written on the UI thread when they are
	 * published. getCount treats a null list as empty.
	 */
	private class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
	    /**
	     * Replaced whole on each publish; null whenever the last filter produced no result list.
	     */
	    private ArrayList<String> resultList;

	    public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
	        super(context, textViewResourceId);
	    }

	    @Override
	    public int getCount() {
	        return resultList == null ? 0 : resultList.size();
	    }

	    @Override
	    public String getItem(int index) {
	        return resultList.get(index);
	    }

	    @Override
	    public Filter getFilter() {
	        Filter filter = new Filter() {
	            @Override
	            protected FilterResults performFiltering(CharSequence constraint) {
	                FilterResults filterResults = new FilterResults();
	                // A null constraint or a null list from autocomplete yields empty
	                // FilterResults with count 0.
	                if (constraint != null) {
	                    // Retrieve the autocomplete results.
	                    ArrayList<String> resultList = autocomplete(constraint.toString());

	                    // Assign the data to the FilterResults
	                    if (resultList != null) {
	                        filterResults.values = resultList;
	                        filterResults.count = resultList.size();
	                    }
	                }
	                return filterResults;
	            }

	            @Override
	            protected void publishResults(CharSequence constraint, FilterResults results) {
	                // Runs on the UI thread; a count above zero refreshes the dropdown, otherwise
	                // the data set is marked invalid so the list is hidden.
	                resultList = (ArrayList<String>) results.values;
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
	
	@Override
	protected void onStop()
	{
		// Pairs with the ClickStreamV2.onStartSession call in onResume, so each visible period is
		// one session.
		super.onStop();
	    ClickStreamV2.onEndSession(this);
	}

	@Override
    public void onResume()
    {
		// Registered before super.onResume; showCandidateAddressList builds its dialog from
		// TAContext.getCurrentActivity(), so this must be current when candidates arrive.
		TAContext.setCurrentActivity(this);
        super.onResume();
        
        ClickStreamV2.onStartSession(this);
    }
	
	@Override
	public void finish() {
		// Cancelling stops a scheduled traffic poll from starting after the activity closes; live
		// worker threads are then asked to stop via interrupt.
		loadTrafficTimer.cancel();
		if (initialRouteFinderSearchThread != null && initialRouteFinderSearchThread.isAlive())
		{
			initialRouteFinderSearchThread.interrupt();
		}
		if (routeFinderThread != null && routeFinderThread.isAlive())
		{
			routeFinderThread.interrupt();
		}
		if (loadTrafficThread != null && loadTrafficThread.isAlive())
		{
			loadTrafficThread.interrupt();
		}
		
		super.finish();
	}
	
	@Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as backing out of the picker, leaves both address
        // fields unchanged.
        if (resultCode == Activity.RESULT_OK) {
            Cursor cursor = null;
            String address = "";
            
            try {
            	// Get the URI that points to the selected contact
            	Uri contactData = data.getData();
            	Log.v("contacttag", "Got a contact result: " + contactData.toString());
                // The last segment of the picked contact's URI is used as its CONTACT_ID to look
                // up postal rows; only the first row's formatted address is taken.
                String id = contactData.getLastPathSegment();

                // Query the postal addresses of the selected contact
                cursor = getContentResolver()
                        .query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID +"=?", new String[]{id}, null);
                int addressIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
                
     
                // Verify that the cursor actually contains data, and move to the first row
                if (cursor.moveToFirst()) {
                    address = cursor.getString(addressIdx);
                    Log.v("contacttag", "Got address: " + address);
                } else {
                	Log.w("contacttag", "No results");
                }
            } catch (Exception e) {
                Log.e("contacttag", "Failed to get address data", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
     
                // Runs in finally, so even after a failed lookup (for example a null URI, which
                // throws and is logged) the chosen field is set to the empty address and the toast
                // below is shown.
                switch (reqCode) {
                case CONTACT_PICKER_RESULT_FOR_START_ADDRESS:
                	startTextView.setText(address);
                    break;
                case CONTACT_PICKER_RESULT_FOR_END_ADDRESS:
                	endTextView.setText(address);
                    break;
                }
                if (address.length() == 0) {
                    Toast.makeText(this, "No address found for contact.",
                            Toast.LENGTH_LONG).show();
                }
            }
     
        } else {
        	Log.w("contacttag", "Warning: activity result not ok");
        }
    }

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       	// Volume keys adjust the DTMF stream while this screen is up; the window flags keep the
       	// screen on and show it over the lock screen.
       	this.setVolumeControlStream(AudioManager.STREAM_DTMF);
       	requestWindowFeature(Window.FEATURE_NO_TITLE);
       	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.layout_route_finder);
        
        // Passing false applies the XML defaults only if they were never applied, so saved user
        // choices survive.
        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.routesettings, false);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read again on every find, so changes made in RouteSettingsActivity apply to the next
        // search.
        noTolls = sharedPrefs.getBoolean("avoid_toll_routes", false);
        noHwys = sharedPrefs.getBoolean("avoid_highways", false);
        
        
        showLoading = (LinearLayout) findViewById(R.id.loading);
	    loadingTextView = (TextView)findViewById(R.id.txt_loading);
	    imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        mapView = (TapControlledMapView) findViewById(R.id.mapView); 
	    mapView.setBuiltInZoomControls(false);
	    
	    waypointsListTemp = new ArrayList<WayPoints>();
	    
	    // A plain tap on the map closes the balloons of routeOverlay, which after drawMarkers is
	    // the overlay of the last route drawn.
	    mapView.setOnSingleTapListener(new OnSingleTapListener() {  
		      @Override  
		      public boolean onSingleTap(MotionEvent e) {   
		    	  Log.d("routefindertag", "...single tap");
		    	  if (routeOverlay != null)
		  	    	{
		    		  routeOverlay.hideAllBalloons();
		  	    	}
			      return true;  
		      }  
		    });

	    
	    mapView.getController().setZoom(TAConfigurations.getConfigurations().getInt("Zoom-Android"));
	    // Configured degrees are scaled to integer microdegrees; for example 43.65 becomes
	    // 43650000.
	    mapView.getController().setCenter(new GeoPoint((int)(TAConfigurations.getConfigurations().getDouble("CityLat") * 1000000), (int)(TAConfigurations.getConfigurations().getDouble("CityLon") * 1000000)));
	    
	    // This is the map's live overlay list, so adding or removing entries changes what is drawn
	    // on the next invalidate.
	    mapOverlays = mapView.getOverlays();   
	    pathOverlay = new PathOverlay(mapView, mapView.getProjection());
	    
	    routeSettingsButton = (Button)findViewById(R.id.btn_route_settings);
	    
	    addWaypointButton = (ToggleButton)findViewById(R.id.btn_add_waypoint);
	    // The toggle only shows a hint when turned on; placing the waypoint happens in
	    // PathOverlay's onLongPress, which checks isChecked.
	    addWaypointButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    	
	    	@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    		if (isChecked) {
	    			String msg = "Tap and hold to insert waypoint.";
	    			GUIUtilities.showText(msg, Toast.LENGTH_LONG);
	    		}
	    	}
	    });
	    
	    // Each cached address is one colon-separated entry of the CachedAddresses setting.
	    cachedAddresses = TAConfigurations.getConfigurations().getString("CachedAddresses").split(":");
	    startTextView = (AutoCompleteTextView)findViewById(R.id.txt_start);
	    // Each field has its own adapter, so the two dropdowns keep separate result lists.
	    startTextView.setAdapter(new PlacesAutoCompleteAdapter(this, R.layout.list_item));
	    
	    endTextView = (AutoCompleteTextView)findViewById(R.id.txt_end);
	    endTextView.setAdapter(new PlacesAutoCompleteAdapter(this, R.layout.list_item));
	    
	    startTextView.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
		endTextView.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
	    
	    startClearButton = (Button)findViewById(R.id.btn_start_clear);
		endClearButton = (Button)findViewById(R.id.btn_end_clear);
		startClearButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				startTextView.setText("");		
			}
		});
		
		endClearButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				endTextView.setText("");		
			}
		});
		
		startTextView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!startTextView.getText().toString().equalsIgnoreCase("")) {
					startClearButton.setVisibility(View.VISIBLE);
					// Right padding becomes the clear button's width plus 15 so typed text does
					// not run under the button; emptying the field restores right padding equal to
					// left padding and takes the start pin off the map.
					startTextView.setPadding(startTextView.getPaddingLeft(), startTextView.getPaddingTop(), startClearButton.getWidth() + 15, startTextView.getPaddingBottom());
				} else {
					startClearButton.setVisibility(View.GONE);
					startTextView.setPadding(startTextView.getPaddingLeft(), startTextView.getPaddingTop(), startTextView.getPaddingLeft(), startTextView.getPaddingBottom());
					
					if(startOverlay != null) {
						mapOverlays.remove(startOverlay);
						mapView.invalidate();
					}
				}		
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		endTextView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!endTextView.getText().toString().equalsIgnoreCase("")) {
					endClearButton.setVisibility(View.VISIBLE);
					// Mirror of the start field's watcher: shows or hides the end clear button,
					// adjusts padding and removes the end pin when the text is emptied.
					endTextView.setPadding(endTextView.getPaddingLeft(), endTextView.getPaddingTop(), endClearButton.getWidth() + 15, endTextView.getPaddingBottom());
				} else {
					endClearButton.setVisibility(View.GONE);
					endTextView.setPadding(endTextView.getPaddingLeft(), endTextView.getPaddingTop(), endTextView.getPaddingLeft(), endTextView.getPaddingBottom());
					
					if(endOverlay != null) {
						mapOverlays.remove(endOverlay);
						mapView.invalidate();
					}
				}		
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
	    startTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	
			// Geocodes the chosen suggestion and drops a start pin. A suggestion the geocoder
			// cannot place drops none.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long    id){
				  String str = (String) parent.getItemAtPosition(position);
				  
				  Geocoder coder = new Geocoder(getBaseContext(), Locale.getDefault());

				  try {
					  
					  List<Address> address = coder.getFromLocationName(
					   str,1);
					if (address == null || address.isEmpty()) {
						return;
					}

					double lat = address.get(0).getLatitude();
					double lng = address.get(0).getLongitude();
					drawable = getResources().getDrawable(R.drawable.startpin);
				    startOverlay = new MarkerOverlay(drawable, RouteFinderActivity.this, mapView, "start pin");
				    // The cast truncates toward zero; for example 43.6512345 gives 43651234
				    // microdegrees.
				    GeoPoint point = new GeoPoint((int)(lat * 1E6), (int)(lng * 1E6));
				    OverlayItem overlayitem = new OverlayItem(point, null, null);
					startOverlay.addOverlay(overlayitem);
					mapOverlays.add(startOverlay);
					
					String msg = "Start address added.";
	    			GUIUtilities.showText(msg, Toast.LENGTH_SHORT);					
					// The callback runs when the pan ends; pixel positions change after the pan,
					// so both path flags are set before redrawing.
					mapView.getController().animateTo(point, new Runnable() {
				         public void run() {
				        	 createAllHwyPaths = true;
				     		 createAllAltRoutePaths = true;
				        	 mapView.invalidate();
				         }
					});

				  } catch (IOException e) {
				   e.printStackTrace();
			  }

			}
			});
	    
	    // Same as the start handler but drops an endpin into endOverlay; a suggestion that cannot
	    // be geocoded drops no pin.
	    endTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long    id){
				  String str = (String) parent.getItemAtPosition(position);
				  
				  Geocoder coder = new Geocoder(getBaseContext(), Locale.getDefault());

				  try {
					  
					  List<Address> address = coder.getFromLocationName(
					   str,1);
					if (address == null || address.isEmpty()) {
						return;
					}

					double lat = address.get(0).getLatitude();
					double lng = address.get(0).getLongitude();
					drawable = getResources().getDrawable(R.drawable.endpin);
				    endOverlay = new MarkerOverlay(drawable, RouteFinderActivity.this, mapView, "end pin");
				    GeoPoint point = new GeoPoint((int)(lat * 1E6), (int)(lng * 1E6));
				    OverlayItem overlayitem = new OverlayItem(point, null, null);
					endOverlay.addOverlay(overlayitem);
					mapOverlays.add(endOverlay);
					
					String msg = "End address added.";
	    			GUIUtilities.showText(msg, Toast.LENGTH_SHORT);					
					mapView.getController().animateTo(point, new Runnable() {
				         public void run() {
				        	 createAllHwyPaths = true;
				     		 createAllAltRoutePaths = true;
				        	 mapView.invalidate();
				         }
					});

				  } catch (IOException e) {
				   e.printStackTrace();
			  }

			}
			});
	    
	    // PathOverlay is added once here; clearMapOverlays may remove it, and drawMarkers adds it
	    // back.
	    if (!mapOverlays.contains(pathOverlay)) {  
	    	mapOverlays.add(pathOverlay);  
	    }
	    
	    //Periodically check if traffic is loaded
	 		int timerDuration;
	 		// Uses 10000 ms when the setting is absent, otherwise the setting in seconds; for
	 		// example 15 gives 15000 ms.
	 		if (TAConfigurations.getConfigurations().getString("RouteFinderLoadTrafficDelay") == null)
	 		{
	 			timerDuration = 10000;
	 		}
	 		else
	 		{
	 			timerDuration = TAConfigurations.getConfigurations().getInt("RouteFinderLoadTrafficDelay") * 1000;
	 		}
	 		// Ticks do nothing; each expiry starts one poll thread. The timer is started only by
	 		// routeFinderThread or by a poll, both after findRoutesResponse has been set, so the
	 		// poll can read it.
	 		loadTrafficTimer = new CountDownTimer(timerDuration, 1000) {
	 		     public void onTick(long millisUntilFinished) {
	 		     }

	 		     public void onFinish() {
	 		    	 loadTrafficThread = new Thread() {
	    				  public void run() {			  
	    					  try
	    					  {
	    						  // A fetch is skipped when the stored response already has
	    						  // traffic; otherwise the request is repeated with the parameters
	    						  // captured on find.
	    						  if (!findRoutesResponse.getTrafficLoaded()) {
		    						  findRoutesResponse = ServerDelegate.getRouteFinderResponseFromServer(routeId, startAddress, isSwapOn, startLat, startLog, endAddress, noTolls, noHwys, waypointsList);
	    		    				   if (!findRoutesResponse.getErrorCode().equalsIgnoreCase("")) {     
	    		    					    showLoading(false, "");
	    		            				GUIUtilities.showError(findRoutesResponse.getErrorMessage());				       				       				
	    		            				return;
	    		            			}
	    						  }
	    		    			  
	    		    			  // With traffic loaded, the spinner is hidden and only incident
	    		    			  // and route markers are redrawn; start/end pins and the viewport
	    		    			  // stay as they are.
	    		    			  if (findRoutesResponse.getTrafficLoaded()) {
	    		    					String msg = "Traffic loaded.";
	    		    	    			GUIUtilities.showText(msg, Toast.LENGTH_SHORT);
	    		    	    			showLoading(false, "");
	    		    				    drawMarkers(false, true, true, false);
	    		    					mapView.postInvalidate();
	    		    			  } else {
	    		    				    // Without traffic yet, markers are refreshed and the timer
	    		    				    // restarted, so polling repeats every timerDuration until
	    		    				    // traffic loads, the server returns an error, or a
	    		    				    // TAException cancels the timer.
	    		    				    drawMarkers(false, true, true, false);
	    		    					mapView.postInvalidate();
	    		    					loadTrafficTimer.start();
	    		    			  }
	    					  }
	    					  catch (TAException e) {
	    						  loadTrafficTimer.cancel();
	    					  }
	    				  }
	    			  };
	    		      loadTrafficThread.start();
	 		     }
	 		  };
			  
	    
	    // The back image goes through finish, which also cancels the timer and interrupts workers.
	    ImageView menuImageView = (ImageView)findViewById(R.id.btn_back);
	    menuImageView.setOnClickListener(new View.OnClickListener() {
	 		
	 		@Override
	 		public void onClick(View v) {
	 			finish();   			
	 		}
	    });
	    
	    routeSettingsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(getBaseContext(), RouteSettingsActivity.class);
				startActivity(myIntent);
			}
		});
	    
	    //Handler for contact picker buttons
        findViewById(R.id.btn_contact_picker_start).setOnClickListener(new View.OnClickListener() {
 			 
            @Override
            public void onClick(View v) {
            	// The request code tells onActivityResult which field receives the contact's
            	// address.
            	RouteFinderActivity.this.doLaunchContactPicker(v, CONTACT_PICKER_RESULT_FOR_START_ADDRESS);
            }
        });
        
      //Handler for contact picker buttons
        findViewById(R.id.btn_contact_picker_end).setOnClickListener(new View.OnClickListener() {
 			 
            @Override
            public void onClick(View v) {
            	RouteFinderActivity.this.doLaunchContactPicker(v, CONTACT_PICKER_RESULT_FOR_END_ADDRESS);
            }
        });
        
        swapToggle = false;
        // Swaps the two texts and hints and flips swapToggle; the route request only sees the new
        // direction at the next find, through isSwapOn.
        findViewById(R.id.btn_swap).setOnClickListener(new View.OnClickListener() {			
 			
            @Override
            public void onClick(View v) {
            	String tempStartAddress = startTextView.getText().toString();
            	String tempEndAddress = endTextView.getText().toString();
            	startTextView.setText(tempEndAddress);
            	endTextView.setText(tempStartAddress);
            	if (swapToggle) {
            		swapToggle = false;
            		startTextView.setHint("Start: Current Location");
    				endTextView.setHint("End: Street, City");
            	} else {
            		swapToggle = true;
            		startTextView.setHint("Start: Street, City");
    				endTextView.setHint("End: Current Location");
            	}
            }
        });
       
        isSwapOn = false;
        //Handler for the find button
        findViewById(R.id.btn_find).setOnClickListener(new View.OnClickListener()
        {         
            @Override
            public void onClick(View v)
            {
            	// Any search or poll still running from an earlier press is interrupted before new
            	// request threads are built.
            	if (initialRouteFinderSearchThread != null && initialRouteFinderSearchThread.isAlive())
        		{
        			initialRouteFinderSearchThread.interrupt();
        		}
        		if (routeFinderThread != null && routeFinderThread.isAlive())
        		{
        			routeFinderThread.interrupt();
        		}
        		if (loadTrafficThread != null && loadTrafficThread.isAlive())
        		{
        			loadTrafficThread.interrupt();
        		}
        		
        		// performClick on a checked toggle unchecks it, so later long presses stop placing
        		// waypoints.
        		if(addWaypointButton.isChecked()) {
        			addWaypointButton.performClick();
    			}
        		
            	// Copied before clearMapOverlays, which empties waypointsListTemp; without the
            	// copy the request would be sent with no waypoint.
            	waypointsList = new ArrayList<WayPoints>(waypointsListTemp);
            	clearMapOverlays();
            	
            	isSwapOn = swapToggle;
            	isFindButtonPressed = true;
            	
            	imm.hideSoftInputFromWindow(startTextView.getWindowToken(), 0);
            	imm.hideSoftInputFromWindow(endTextView.getWindowToken(), 0);
            	
            	// The route id is the hashed device id and the route time joined by a pipe, and is
            	// the same for every request and poll of this search.
            	routeId = new StringBuilder().append(TAContext.getHashedDeviceID()).append("|").append(TAContext.getRouteTime()).toString();
            	noTolls = sharedPrefs.getBoolean("avoid_toll_routes", false);
            	noHwys = sharedPrefs.getBoolean("avoid_highways", false);
        		startAddress = startTextView.getText().toString();
        		endAddress = endTextView.getText().toString();
        		startTextView.clearFocus();
        		endTextView.clearFocus();
        		// startLat and startLog are null without a current fix. In that case, if the
        		// activity was opened with isFromGoogleMaps, the coordinates passed in the intent
        		// are used instead.
        		startLat = (CurrentPosition.getCurrentPoint() == null ? null : Double.toString(CurrentPosition.getCurrentPoint().getLat()));
   			 	startLog = (CurrentPosition.getCurrentPoint() == null ? null : Double.toString(CurrentPosition.getCurrentPoint().getLog()));
        		if((startLat == null || startLog == null) && getIntent().getBooleanExtra("isFromGoogleMaps", false)) {
        			startLat = getIntent().getStringExtra("latFromGoogleMaps");
   				 	startLog = getIntent().getStringExtra("logFromGoogleMaps");
        		}
        		
        		// Stops a poll scheduled by the previous search before the inputs are checked.
        		loadTrafficTimer.cancel();
        		// With swap on, a typed start is required and an empty end needs a known position
        		// inside the coverage area. With swap off, the same rules apply with start and end
        		// exchanged. Each early return hides any spinner still showing.
        		if (isSwapOn) {
        			if (startAddress.equalsIgnoreCase("")) {
        				showLoading(false, "");
        				String msg = "Please enter a starting address.";
        				GUIUtilities.showError(msg);
        				return;
        			} else if (endAddress.equalsIgnoreCase("")) {
        				if (startLat == null || startLog == null){
        					showLoading(false, "");
        					String msg = "Your current location cannot be found, please input a destination address for now or wait for a GPS fix";
        					GUIUtilities.showError(msg);
        					return;
    				    } else if (CurrentPosition.isOutOfCoverageArea()) {
    				    	showLoading(false, "");
    						String msg = "You are currently outside the coverage area: " + TAConfigurations.getConfigurations().getString("CoverageArea");
    						GUIUtilities.showMessage(msg);
    						return;
    					}
        			}
        		} else {
        			if (startAddress.equalsIgnoreCase("")) {
        				if (startLat == null || startLog == null){
        					showLoading(false, "");
        					String msg = "Your current location cannot be found, please input a starting address for now or wait for a GPS fix";
        					GUIUtilities.showError(msg);
        					return;
    				    } else if (CurrentPosition.isOutOfCoverageArea()) {
    				    	showLoading(false, "");
        					String msg = "You are currently outside the coverage area: " + TAConfigurations.getConfigurations().getString("CoverageArea");
        					GUIUtilities.showMessage(msg);
        					return;
        				}
        			}
        			if (endAddress.equalsIgnoreCase("")) {
        				showLoading(false, "");
        				String msg = "Please enter a destination address.";
        				GUIUtilities.showError(msg);
        				return;
        			}
        		}
        		
        		hideHwyLines = true;
        		mapView.invalidate();
        		isFromCandidateAddressList = false;
        		
        		// First request, sent with false. An error shows its message. Candidate origin
        		// and/or destination lists open the "Did you mean?" dialog, which later starts
        		// routeFinderThread. Otherwise every marker and pin is drawn and routeFinderThread
        		// is started here. A Thread can start only once, and each find builds a fresh
        		// routeFinderThread, so exactly one of these paths starts it.
        		initialRouteFinderSearchThread = new Thread() {
      			  public void run() {
      				  
      				try
      				{
      					// Runs before the request, so both addresses are cached even if the server
      					// then rejects them.
      					cacheAddresses(startAddress, endAddress);
      					showLoading(true, "Loading routes...");
          		    	findRoutesResponse = ServerDelegate.getRouteFinderResponseFromServer(routeId, startAddress, isSwapOn, startLat, startLog, endAddress, noTolls, noHwys, waypointsList, false);
          		    	
          		    	if (!findRoutesResponse.getErrorCode().equalsIgnoreCase("")) {     
          		    		showLoading(false, "");
          				    GUIUtilities.showError(findRoutesResponse.getErrorMessage());		   
          				}  else if (findRoutesResponse.getCandidateOriginAddresses().length > 0 && findRoutesResponse.getCandidateDestinationAddresses().length > 0) {
         		    		// Origin candidates are offered first; the dialog then reopens with
         		    		// the destination list if there is one.
         		    		showCandidateAddressList(findRoutesResponse.getCandidateOriginAddresses(), findRoutesResponse.getCandidateDestinationAddresses());
          		    	} else if (findRoutesResponse.getCandidateOriginAddresses().length > 0) {
         		    		showCandidateAddressList(findRoutesResponse.getCandidateOriginAddresses(), null);
          		    	} else if (findRoutesResponse.getCandidateDestinationAddresses().length > 0) {
         		    		showCandidateAddressList(null, findRoutesResponse.getCandidateDestinationAddresses());
          		    	} else {
          		    		// Routes are drawn without traffic first, and the second request then
          		    		// fetches travel times.
          		    		showLoading(true, "Select routes or wait for travel time...");
          		    		drawMarkers(true, true, true, true);
          		    		mapView.postInvalidate();
          		    		routeFinderThread.start();
          		    	}
      				}
      				catch (TAException e) {
      					showLoading(false, "");
          		    	GUIUtilities.showError("Oops. We had an issue getting a response from our server. Please try again later.");
          		    }
      			  }
      		      };
      		      
      		  // Assigned before initialRouteFinderSearchThread starts below, so that thread and
      		  // the candidate dialog always find it set. It sends the second request with true. On
      		  // an error it shows the message. When traffic is loaded it draws markers. Otherwise
      		  // it keeps the spinner and starts the polling timer.
      		  routeFinderThread = new Thread() {
      			  public void run() {

      				try {
      					
      					findRoutesResponse = ServerDelegate.getRouteFinderResponseFromServer(routeId, startAddress, isSwapOn, startLat, startLog, endAddress, noTolls, noHwys, waypointsList, true);
	    				   
	    				   if (!findRoutesResponse.getErrorCode().equalsIgnoreCase("")) {    
	    					   	showLoading(false, "");
	            				GUIUtilities.showError(findRoutesResponse.getErrorMessage());				       				       				
	            			}  
	    				   else if (findRoutesResponse.getTrafficLoaded()) {
	    					   	// A full redraw with pins and viewport is needed only after a
	    					   	// candidate pick, since the first request drew nothing in that
	    					   	// case; otherwise only incident and route markers are refreshed.
	    					   	showLoading(false, "");
	    					    String msg = "Traffic loaded.";
	    		    			GUIUtilities.showText(msg, Toast.LENGTH_SHORT);
	    		    			if (isFromCandidateAddressList) {
	    		    				drawMarkers(true, true, true, true);
	    		    			} else {
	    		    				drawMarkers(false, true, true, false);
	    		    			}
	            			    mapView.postInvalidate();
	        			  } else {
	        				    showLoading(true, "Select routes or wait for travel time...");
	        				    if (isFromCandidateAddressList) {
		    		    			drawMarkers(true, true, true, true);
		    		    			mapView.postInvalidate();
		    		    		}
	        					loadTrafficTimer.start();
	        			  }
      				}
      				catch (Throwable e) {
      					// Catches Throwable, so any failure in this request, not just TAException,
      					// ends in the generic server error.
      					showLoading(false, "");
	    				GUIUtilities.showError("Oops. We had an issue getting a response from our server. Please try again later.");
      				}
      			  }
      		      };
        		      
        		initialRouteFinderSearchThread.start();
        		
            }            
        });
        
        // performClick runs the find listener at once, so the search starts with the destination
        // passed in the intent and a start taken from GPS or the intent coordinates.
        if (getIntent().getBooleanExtra("isFromGoogleMaps", false)) {
        	endTextView.setText(getIntent().getStringExtra("destFromGoogleMaps"));
        	findViewById(R.id.btn_find).performClick();
        }
        
        // A hotspot address fills the end field and the destination label, then starts a search
        // the same way.
        if (getIntent().hasExtra("hotspotAddress")) {
        	endTextView.setText(getIntent().getStringExtra("hotspotAddress"));
        	TextView destinationNameTextView = (TextView)findViewById(R.id.txt_destinationName);
        	destinationNameTextView.setText(getIntent().getStringExtra("hotspotAddress"));
        	findViewById(R.id.btn_find).performClick();
        }
    }
	
	/**
	 * Posts to the UI thread, so the worker threads and the poll can call it directly.
	 */
	private void showLoading(final boolean isShown, final String text) {
		
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (isShown) {
					loadingTextView.setText(text);
			    	showLoading.setVisibility(View.VISIBLE);
				} else {
					showLoading.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Required by MapActivity; reports that no route is shown.
	 */
	protected boolean isRouteDisplayed()
	{
		return false;
	}
	
	/**
	 * Once routes have been drawn, the whole overlay list is cleared, which also removes
	 * pathOverlay until drawMarkers adds it back. Then the typed pins and the waypoint pin are
	 * removed one by one. That second step matters when the list was not cleared, such as before
	 * the first search.
	 */
	private void clearMapOverlays() {
		if (!mapOverlays.isEmpty() && routeOverlay != null) {
			routeOverlay.hideAllBalloons();	
			mapOverlays.clear();
		}
		if (startOverlay != null) {
			mapOverlays.remove(startOverlay);
		}	
		if (endOverlay != null) {
			mapOverlays.remove(endOverlay);
		}	
		if (waypointOverlay != null) {
			mapOverlays.remove(waypointOverlay);
		}
		// Emptied only after find has copied it into waypointsList.
		waypointsListTemp.clear();
	}
	
	private Drawable getIncidentImage(String pngName) {
		// Strips the file extension to get the drawable resource name
		Drawable image;
		String resourceName = pngName;
		// Requiring dotIndex above 0 strips "accident.png" to "accident" but keeps a name with no
		// dot, or one starting with a dot, as it is.
		int dotIndex = pngName.indexOf('.');
		if (dotIndex > 0) {
			resourceName = resourceName.substring(0, dotIndex);
		}
		
		// getIdentifier returns 0 when no drawable of that name exists, and the generic
		// otherissues_icon is used instead.
		int pngNameResourceId = getResources().getIdentifier(resourceName, "drawable", getPackageName());
		
		if (pngNameResourceId != 0) {
			image = getResources().getDrawable(getResources().getIdentifier(resourceName, "drawable", getPackageName()));
		} else {
			image = getResources().getDrawable(R.drawable.otherissues_icon);
		}
		
		return image;
	}
	
	/**
	 * All overlay changes are posted to the UI thread because the callers are worker threads. The
	 * flags decide which kinds of markers to add. The route and incident markers of an earlier
	 * draw are replaced; their balloons close as this draw opens its own, or at the end.
	 */
	private void drawMarkers(final boolean isInitialButtonPress, final boolean isDrawIncidentMarker, final boolean isDrawRouteMarker, final boolean isDrawStartEndPins)
	{
		
		this.runOnUiThread(new Runnable() {
			public void run() {
				// Snapshot of the overlays before this draw; the old route or incident overlays
				// listed in it are removed only after the new ones are added.
				List<Overlay> earlier = new ArrayList<Overlay>(mapOverlays);
				
				if (!mapOverlays.contains(pathOverlay)) {  
					mapOverlays.add(pathOverlay);  
				}
				
				boolean isFirstRouteAfterTrafficLoaded = true;
				boolean isFirstRouteBeforeTrafficLoaded = true;
				// A local value, separate from the shortestRouteTime field.
				int shortestRouteTime = 0;
				double shortestRouteDistance = 0;
				// Routes are numbered from 1 in response order; the same number titles each
				// balloon "Route N".
				int index = 1;
		
				for (Routes route : findRoutesResponse.getRoutes()) {
					// Each incident gets its own overlay carrying its audio clips, placed at its
					// location converted to microdegrees.
					if (isDrawIncidentMarker) {
						Incidents[] incidents = route.getIncidents();
						for (Incidents incident : incidents) {
							drawable = getIncidentImage(incident.getIcon());
							Mp3[] mp3s = incident.getMp3();
							MarkerWithAudioOverlay incidentOverlay = new MarkerWithAudioOverlay(drawable, RouteFinderActivity.this, mp3s);
							GeoPoint point = new GeoPoint((int)(incident.getLocation().getLat() * 1E6), (int)(incident.getLocation().getLog() * 1E6));
							OverlayItem overlayitem = new OverlayItem(point, null, null);
							incidentOverlay.addOverlay(overlayitem);
							mapOverlays.add(incidentOverlay);   
						}
					}
					
					if (isDrawRouteMarker) {
						// marker2 marks routes once traffic is loaded and marker before, so the
						// pin image shows whether travel times are final.
						if (findRoutesResponse.getTrafficLoaded()) {
							drawable = getResources().getDrawable(R.drawable.marker2);
						}
						else {
							drawable = getResources().getDrawable(R.drawable.marker);
						}
						// One overlay per route; after the loop the routeOverlay field refers to
						// the last route's overlay, which is what tap and clear handlers close.
						routeOverlay = new MarkerWithRouteOverlay(drawable, mapView, route, findRoutesResponse.getMatchedOriginAddress(), findRoutesResponse.getMatchedDestinationAddress(),isSwapOn,index);
						routeOverlay.setShowClose(true);
						routeOverlay.setShowDisclosure(true);
						routeOverlay.setSnapToCenter(false);
						
						GeoPoint point = new GeoPoint((int)(route.getAnnotationGeoPoint().getLat() * 1E6), (int)(route.getAnnotationGeoPoint().getLog() * 1E6));	
						String timeString;
						// An avoid reason replaces the time. From 1 to 59 minutes shows "N min".
						// 60 or more splits into hours and minutes, for example 135 gives "2 hr 15
						// min". Below 1 shows "--".
						if (!route.getAvoidReason().equalsIgnoreCase(""))
						{
							timeString = route.getAvoidReason();
						}
						else if (route.getTravelTimeMins() >= 1 && route.getTravelTimeMins() < 60) {
							timeString = new StringBuilder().append(Integer.toString(route.getTravelTimeMins())).append(" min").toString();
						}
						else if (route.getTravelTimeMins() >= 60) {
							timeString = new StringBuilder().append(Integer.toString(route.getTravelTimeMins()/60)).append(" hr ").append(Integer.toString(route.getTravelTimeMins()%60)).append(" min").toString();
						}
						else {
							timeString = "--";
						}
						OverlayItem overlayitem;
						// Length is in km. In metric it is shown as is, or in metres below 1 km.
						// Otherwise km * 0.621371 gives miles, or feet below 1 mile. Example:
						// 3.0 km gives "1.86 mi".
						if(TAConfigurations.getConfigurations().getBoolean("MetricSystemEnabled")) {
							overlayitem = new OverlayItem(point, "Route " + Integer.toString(index++), "Travel time: " + timeString
							+ "\nDistance: " + (route.getLengthKM() >= 1.0 ? route.getLengthKM() + " km" : Math.round(route.getLengthKM() * 1000) + " m"));
						} else {
							// Example below one mile: 0.5 km is 0.31 mi, and round(0.31069 * 5280)
							// gives 1640 ft. In metric, 0.4 km gives 400 m.
							overlayitem = new OverlayItem(point, "Route " + Integer.toString(index++), "Travel time: " + timeString
							+ "\nDistance: " + (route.getLengthKM() * 0.621371 >= 1.0 ? String.format("%.2f", route.getLengthKM() * 0.621371) + " mi" : Math.round(route.getLengthKM() * 0.621371 * 5280) + " ft"));
						}
						routeOverlay.addOverlay(overlayitem);
					}
					
					// Before traffic, on the first draw, onTap(0) is called on the first route and
					// again on each route shorter than every earlier one, so the last call falls
					// on the shortest. For example, lengths 5, 3 and 4 km tap routes 1 and 2.
					if (isInitialButtonPress && !findRoutesResponse.getTrafficLoaded()) {
						if (isFirstRouteBeforeTrafficLoaded) {
							isFirstRouteBeforeTrafficLoaded = false;
							shortestRouteDistance = route.getLengthKM();
							routeOverlay.onTap(0);
						}
						if (route.getLengthKM() < shortestRouteDistance) {
							shortestRouteDistance = route.getLengthKM();
							routeOverlay.onTap(0);
						}
					}
					
					// Once traffic is loaded, the first route hides its overlay's balloons, and
					// then onTap(0) is called on each route's overlay in turn.
					if (findRoutesResponse.getTrafficLoaded()) {
						if (isFirstRouteAfterTrafficLoaded) {
							isFirstRouteAfterTrafficLoaded = false;
							shortestRouteTime = route.getTravelTimeMins();
							routeOverlay.hideAllBalloons();
						}
						shortestRouteTime = route.getTravelTimeMins();
						routeOverlay.onTap(0);
						if (route.getTravelTimeMins() < shortestRouteTime) {
							shortestRouteTime = route.getTravelTimeMins();
							routeOverlay.bringBalloonToFront();
						}
					}
					
					// Added after its item is set, so the overlay is complete when the map draws
					// it.
					mapOverlays.add(routeOverlay);   
				}
				
				// These pins sit at the points the server matched, not the geocoded ones. They are
				// not stored in startOverlay or endOverlay, so clearing a text field does not
				// remove them.
				if (isDrawStartEndPins) {
					// Set start pin
					drawable = getResources().getDrawable(R.drawable.startpin);
					MarkerOverlay startAndEndOverlay = new MarkerOverlay(drawable, RouteFinderActivity.this);
					GeoPoint point = new GeoPoint((int)(findRoutesResponse.getMatchedOriginPoint().getLat() * 1E6), (int)(findRoutesResponse.getMatchedOriginPoint().getLog() * 1E6));
					OverlayItem overlayitem = new OverlayItem(point, null, null);
					startAndEndOverlay.addOverlay(overlayitem);
					mapOverlays.add(startAndEndOverlay);
					
					// Set end pin
					drawable = getResources().getDrawable(R.drawable.endpin);
					MarkerOverlay endPinOverlay = new MarkerOverlay(drawable, RouteFinderActivity.this);
					point = new GeoPoint((int)(findRoutesResponse.getMatchedDestinationPoint().getLat() * 1E6), (int)(findRoutesResponse.getMatchedDestinationPoint().getLog() * 1E6));
					overlayitem = new OverlayItem(point, null, null);
					endPinOverlay.addOverlay(overlayitem);
					mapOverlays.add(endPinOverlay);
				}
				
				// Centres between the matched points and zooms to their span in microdegrees; for
				// example, a latitude difference of 0.05 gives 50000.
				if (isInitialButtonPress) {
					GeoPoint gp = Utilities.getCenterGeoPointForRoute(findRoutesResponse.getMatchedOriginPoint().getLat(), findRoutesResponse.getMatchedOriginPoint().getLog(), findRoutesResponse.getMatchedDestinationPoint().getLat(), findRoutesResponse.getMatchedDestinationPoint().getLog());
					mapView.getController().setCenter(gp);
					
					createAllHwyPaths = true;
					createAllAltRoutePaths = true;
					
					int spanLat = (int) (Math.abs(findRoutesResponse.getMatchedOriginPoint().getLat() - findRoutesResponse.getMatchedDestinationPoint().getLat()) * 1E6);
					int spanLog = (int) (Math.abs(findRoutesResponse.getMatchedOriginPoint().getLog() - findRoutesResponse.getMatchedDestinationPoint().getLog()) * 1E6);
					mapView.getController().zoomToSpan(spanLat, spanLog);
				}
				
				// Poll redraws before traffic is loaded close the balloons rather than reopening
				// them.
				if (!isInitialButtonPress && !findRoutesResponse.getTrafficLoaded() && routeOverlay != null) {
					routeOverlay.hideAllBalloons();
				}
				// Only earlier overlays of the kinds redrawn here are dropped; when a flag is
				// false, that kind from the earlier draw stays on the map.
				for (Overlay overlay : earlier) {
					if ((isDrawRouteMarker && overlay instanceof MarkerWithRouteOverlay) || (isDrawIncidentMarker && overlay instanceof MarkerWithAudioOverlay)) {
						mapOverlays.remove(overlay);
					}
				}
			}
    	});  
		
	}
	
	/**
	 * Built on the UI thread from the activity registered in onResume. Picking an origin stores it
	 * and either reopens the dialog with the destination list or starts routeFinderThread; picking
	 * a destination always starts it. The second request then uses the chosen text through
	 * startAddress or endAddress.
	 */
	private void showCandidateAddressList(final String[] originAddresses, final String[] destinationAddresses) {
		
		this.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(TAContext.getCurrentActivity());
				builder.setTitle("Did you mean?");	
				if(originAddresses != null)
			    {
					builder.setItems(originAddresses, new DialogInterface.OnClickListener() {
			    	    public void onClick(DialogInterface dialog, int item) {
			    	    	startAddress = originAddresses[item];
			    	    	startTextView.setText(startAddress);
			    	    	if (destinationAddresses != null)
			    	    	{
			    	    		showCandidateAddressList(null, destinationAddresses);
			    	    	}
			    	    	else
			    	    	{
			    	    		isFromCandidateAddressList = true;
			    	    		routeFinderThread.start();
			    	    	}
			    	    }
			    	});
			    }
			    else if (destinationAddresses != null)
			    {
			    	builder.setItems(destinationAddresses, new DialogInterface.OnClickListener() {
		    	    public void onClick(DialogInterface dialog, int item) {
		    	    	endAddress = destinationAddresses[item];
		    	    	endTextView.setText(endAddress);
		    	    	isFromCandidateAddressList = true;
		    	    	routeFinderThread.start();
		    	    }
		    	});
			    }
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}
	
	/**
	 * Appends each address not yet covered by a cached entry to the CachedAddresses setting with a
	 * colon, then re-splits it so autocomplete sees the new entries. It runs on the first search
	 * thread.
	 */
	private void cacheAddresses(String _startAddress, String _endAddress)
	{
		Log.d("debug", "========BEFORE========");
		Log.d("debug", "cachedAddresses = " + cachedAddresses);
		Log.d("debug", "TAConfigurations.getConfigurations().getString('CachedAddresses') = " + TAConfigurations.getConfigurations().getString("CachedAddresses"));
		if (_startAddress != "" && !isAddressCached(_startAddress))
		{
			TAConfigurations.getConfigurations().setString("CachedAddresses", TAConfigurations.getConfigurations().getString("CachedAddresses") + ":" + _startAddress);
		}
		if (_endAddress != "" && !isAddressCached(_endAddress))
		{
			TAConfigurations.getConfigurations().setString("CachedAddresses", TAConfigurations.getConfigurations().getString("CachedAddresses") + ":" + _endAddress);
		}
		
		cachedAddresses = TAConfigurations.getConfigurations().getString("CachedAddresses").split(":");
		Log.d("debug", "========AFTER========");
		Log.d("debug", "cachedAddresses = " + cachedAddresses);
		Log.d("debug", "TAConfigurations.getConfigurations().getString('CachedAddresses') = " + TAConfigurations.getConfigurations().getString("CachedAddresses"));
	}
	
	/**
	 * Uses startsWith, so an address counts as cached when it is a prefix of a cached entry; "12
	 * Main" counts if "12 Main St" is cached.
	 */
	private boolean isAddressCached(String _address)
	{
		boolean found = false;
		for (int i = 0; i < cachedAddresses.length; i++)
		{
			if (cachedAddresses[i].startsWith(_address))
			{
				found = true;
				break;
			}
		}
		
		return found;
	}
	
	 /**
	  * The picked contact comes back through onActivityResult with the same requestCode.
	  */
	 public void doLaunchContactPicker(View view, int requestCode) {
		    Intent contactPickerIntent =
		            new Intent(Intent.ACTION_PICK,
		                    ContactsContract.Contacts.CONTENT_URI);
		    startActivityForResult(contactPickerIntent, requestCode);
		}
	
	/**
	 * Draws polylines straight onto the map canvas: configured highway lines and, once a response
	 * exists, every route's lines. Each is shifted sideways from its geometry and clipped to the
	 * lines touching the current viewport. Geographic points are turned into pixel Paths on each
	 * draw, or for highways only when createAllHwyPaths is set. The gesture detector marks user
	 * interaction and handles waypoint long presses.
	 */
	class PathOverlay extends Overlay
	{

		/**
		 * Holds whichever paths were built last, highway or route; pathsMapCenter is the viewport
		 * centre that createPaths clips against.
		 */
		private Path[] paths;
		private  GeoPoint pathsMapCenter;
		Polylines [][] lines;
		/**
		 * Taken once when the overlay is built, so later highway data is not picked up by this
		 * instance.
		 */
		Polylines [] hwyLines = TrafficState.getCurrentMajorHighwayPolylines();
		/**
		 * Degrees per screen pixel, set by calculateDiffPerPixel and used to turn the configured
		 * pixel offset into degrees.
		 */
		double _latDiffPerPixel;
		double _lonDiffPerPixel;
		Bitmap carBitmap;
		Paint paint;
		MapView map;
		Projection projection;
		/**
		 * draw holds this lock for the whole build-and-draw step.
		 */
		Object drawLock = new Object();
		protected boolean isUserInteractingWithMap = false;
		
		/**
		 * Any message sent to this handler invalidates the map, and a failure is logged instead of
		 * thrown.
		 */
		Handler mapUpdaterHandler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		        try
		    	{
		    		map.invalidate();
		    	}
		    	catch(Throwable t)
		    	{
		    		Log.e(TAContext.LOG_TAG, "Error invalidating map.", t);
		    	}
		    }
		};
		
		/**
		 * The paint set here is only a default; each line sets its own width and colour before
		 * drawing.
		 */
		public PathOverlay(MapView _map, Projection _projection)
		{
			map = _map;
			projection = _projection;
			paint = new Paint();
			paint.setDither(true);
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(2);
		}
		
		/**
		 * Lifting a finger ends interaction and flags both path sets for rebuild. The event then
		 * goes to gDetector, whose result is returned; a failure is logged and the method returns
		 * false.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent e, MapView mapView)
		{
			boolean retValue = false;
			try
			{
				super.onTouchEvent(e, mapView);
				if(e.getAction() == MotionEvent.ACTION_UP)
				{
					createAllHwyPaths = true;
					createAllAltRoutePaths = true;
					isUserInteractingWithMap = false;
				}
				retValue = gDetector.onTouchEvent(e);
			}
			catch(Throwable t)
	    	{
	    		Log.e(TAContext.LOG_TAG, "Error handling touch event.", t);
	    	}
			return retValue;
		}
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow)
		{
			super.draw(canvas, mapView, shadow);
			// Only the non-shadow pass draws lines, so each path is drawn once per frame.
			if(!shadow)
			{
				try
				{
					synchronized(drawLock)
					{
						GeoPoint currentPosition = CurrentPosition.getCurrentPointAsGeoPoint();
						
						if(currentPosition != null)
						{
							pathsMapCenter = map.getMapCenter();
						}
						
						saveCurrentMapState();
						if (findRoutesResponse != null) {
							drawAltRouteLines(canvas);
						}
						// Highway lines are skipped while the user is double-tapping, scrolling or
						// flinging, since their cached pixel paths belong to the earlier view.
						if (!hideHwyLines && !isUserInteractingWithMap) {
							drawHwyLines(canvas);
						}
					}
				}
				catch(Throwable t)
		    	{
		    		Log.e(TAContext.LOG_TAG, "Error drawing the map.", t);
		    	}
			}
		}
		
		/**
		 * Cached paths are rebuilt only when the flag is set; otherwise the paths from the last
		 * build are redrawn.
		 */
		private void drawHwyLines(Canvas canvas) {
			if(createAllHwyPaths)
			{
				paths = createPaths(hwyLines);
				createAllHwyPaths = false;
			}
			if(paths!= null) {
				for(int i=0; i<paths.length; i++) {
					if((paths[i] != null))
					{
						Polylines line = hwyLines[i];
						line.setDisplay(line.getDisplay());
						paint.setStrokeWidth(line.getWidth());
						int color = line.getColor();
						// Transparency from 0 to 1 becomes the top colour byte; for example 0.5
						// gives (int)127.5 = 127, which is 0x7F shifted 24 bits and ORed into the
						// colour.
						int alpha = (int)(line.getTransparency() * 255);
						alpha = alpha << 24;
						color = alpha | color;
						paint.setColor(color);
						canvas.drawPath(paths[i], paint);
					}
				}
			}

		}

		/**
		 * Rebuilds every route's paths on each draw. get() blocks until the background task
		 * returns, and an interrupt or task failure is ignored, leaving paths as they were. Path j
		 * is drawn with polyline j's width and colour.
		 */
		private void drawAltRouteLines(Canvas canvas) {
			lines = new Polylines[findRoutesResponse.getRoutes().length][];
			
			for(int i=0; i<findRoutesResponse.getRoutes().length; i++) {
				lines[i] = findRoutesResponse.getRoutes()[i].getPolylines();
				try
		    	{
					paths = new CreateAltRoutePathsTask().execute(lines[i]).get();
		    	}
		    	catch(InterruptedException | ExecutionException e)
		    	{
		    	}
								
				if(paths!= null) {
					for(int j=0; j<paths.length; j++) {
						if((paths[j] != null))
						{
							Polylines line = lines[i][j];
							line.setDisplay(line.getDisplay());
							paint.setStrokeWidth(line.getWidth());
							int color = line.getColor();
							// 136 is 0x88, so routes other than selectedRoute draw at roughly half
							// opacity.
							int alpha = (i == selectedRoute ? 255: 136);
							alpha = alpha << 24;
							color = alpha | color;
							paint.setColor(color);
							canvas.drawPath(paths[j], paint);
						}
					}
				}
			}
		}
		
		private void drawCurrentLocation(Canvas canvas, GeoPoint currentPosition) throws TAException
		{	
		}
		
		private void saveCurrentMapState()
		{
			pathsMapCenter = map.getMapCenter();
		}
		
		/**
		 * Builds one Path per polyline; an entry is null when its polyline has fewer than two
		 * points or none strictly inside the viewport box. A null array gives an empty result.
		 * draw sets pathsMapCenter before this is reached.
		 */
		private Path[] createPaths(Polylines[] _lines)
		{
			Path[] _createdPath;
			int latSpan = map.getLatitudeSpan();
			int lonSpan = map.getLongitudeSpan();
			// The viewport box spans half the visible span on each side of pathsMapCenter, all in
			// microdegrees.
			GeoPoint minPoint = new GeoPoint(pathsMapCenter.getLatitudeE6() - (latSpan / 2), pathsMapCenter.getLongitudeE6() - (lonSpan / 2));
			GeoPoint maxPoint = new GeoPoint(pathsMapCenter.getLatitudeE6() + (latSpan / 2), pathsMapCenter.getLongitudeE6() + (lonSpan / 2));
			// Degrees per pixel are refreshed before any points are offset, so the offset tracks
			// the current zoom.
			if (_lines != null)
			{
				_createdPath = new Path[_lines.length];
				calculateDiffPerPixel();
				for(int i=0; i < _lines.length; i++)
				{
					Polylines line = _lines[i];

					GeoPoint[] points = line.getGeoPoints();
					Path path = createPath(points, minPoint, maxPoint, true);
					_createdPath[i] = path;
				}
			}
			else
			{
				_createdPath = new Path[0];
			}
			return _createdPath;
		}
		
		/**
		 * Points are shifted first when adjustPoints is set, then projected to pixels with moveTo
		 * for the first point and lineTo for each next one.
		 */
		private Path createPath(GeoPoint[] points, GeoPoint minPoint, GeoPoint maxPoint, boolean adjustPoints)
		{
			Path path = null;
            if(points!=null && points.length >= 2)
            {
            	if (arePointsInRect(points, minPoint, maxPoint)) {
		            	GeoPoint[] adjustedPoints = points;
		            	if (adjustPoints) {
		            		adjustedPoints = calculatePointsNewPosition(points);
		            	}
		                android.graphics.Point originP = new android.graphics.Point();
		                android.graphics.Point nextP = new android.graphics.Point();
		                path = new Path();
		                projection.toPixels(adjustedPoints[0], originP);
		                path.moveTo(originP.x,originP.y);
		                
		                for(int j = 1 ; j < adjustedPoints.length ; j++)
		                {
							projection.toPixels(adjustedPoints[j], nextP);
							path.lineTo(nextP.x, nextP.y);
		                }	                
            	}
            }
            return path;
		}
		
		/**
		 * True as soon as any one point is strictly inside the box; a point exactly on an edge
		 * does not count.
		 */
		private boolean arePointsInRect(GeoPoint[] _points, GeoPoint _minPoint, GeoPoint _maxPoint)
		{
			boolean inRect = false;
			if (_points != null)
			{
				for (int i = 0; i < _points.length; i++)
				{
					if (_points[i].getLatitudeE6() > _minPoint.getLatitudeE6() && _points[i].getLatitudeE6() < _maxPoint.getLatitudeE6() &&
						_points[i].getLongitudeE6() > _minPoint.getLongitudeE6() && _points[i].getLongitudeE6() < _maxPoint.getLongitudeE6())
					{
						inRect = true;
						break;
					}
				}
			}
			return inRect;
		}
		
		/**
		 * Builds the paths for one route's polylines on a background thread; drawAltRouteLines
		 * waits for the result with get().
		 */
		private class CreateAltRoutePathsTask extends AsyncTask<Polylines, Void, Path[]> {

		     @Override
		     protected Path[] doInBackground(Polylines... line) {
		         return createPaths(line);
		     }
		     
		 }
		
		/**
		 * Shifts each point sideways from the direction of the segment to the next point, so
		 * parallel lines drawn from the same road do not overlap. A steep segment moves one
		 * lonDiff across and two latDiffs along. A flat one moves one latDiff and two lonDiffs.
		 * The last point reuses the previous segment's offsets.
		 */
		public GeoPoint[] calculatePointsNewPosition(GeoPoint[] _points)
		{
			double offsetX = 0;
			double offsetY = 0;
			
			int coorSize = _points.length;
			
			GeoPoint[] polyPoint = new GeoPoint[coorSize];
			
			// Starting at 100 makes a first segment with no longitude change count as steep; later
			// such segments keep the previous slope. When a delta is zero, the matching offset
			// also keeps its previous value.
			double slope = 100;
	
			for (int i=0;i<coorSize;i++){
				if (i < coorSize -1) {
					double deltaX = (_points[i].getLongitudeE6() - _points[i+1].getLongitudeE6())/1e6;

					double deltaY = (_points[i].getLatitudeE6() - _points[i+1].getLatitudeE6())/1e6;

					if(deltaX != 0){
						slope = deltaY/deltaX;
					}

					//vertical road
					if(slope > 1 || slope < -1){	

						if(deltaY > 0){
							offsetX = -1*getLonDiff();
						}else if(deltaY< 0){
							offsetX = getLonDiff();
						}


						if(deltaX > 0){
							offsetY = 2*getLatDiff();
						}else if(deltaX < 0){
							offsetY = -2*getLatDiff();
						}

					}else{

						if(deltaX >0){
							offsetY = getLatDiff();
						}else if(deltaX< 0){
							offsetY = -1*getLatDiff();
						}

						if(deltaY > 0){
							offsetX = -2*getLonDiff();
						}else if(deltaY< 0){
							offsetX = 2*getLonDiff();
						}
					}
				} 
				// Offsets in degrees become microdegrees; for example, lineOffset 3 at 0.0001
				// degrees per pixel gives 0.0003, or 300 microdegrees.
				polyPoint[i] = new GeoPoint(_points[i].getLatitudeE6() + ((int)(offsetY * 1E6)), _points[i].getLongitudeE6() + ((int)(offsetX * 1E6)));
			}
			return polyPoint;
		}
		
		/**
		 * For example, a longitude span of 100000 microdegrees across 500 pixels gives 0.0002
		 * degrees per pixel.
		 */
		private void calculateDiffPerPixel()
		{
			_lonDiffPerPixel = Math.abs(map.getLongitudeSpan() / 1E6 / map.getWidth());
			_latDiffPerPixel = Math.abs(map.getLatitudeSpan() / 1E6 / map.getHeight());
		}
		
		/**
		 * The configured lineOffset is taken as a pixel count, and its absolute value is used, so
		 * the side of the shift comes only from the segment direction.
		 */
		private double getLatDiff()
		{
			return _latDiffPerPixel * Math.abs(TAConfigurations.getConfigurations().getDouble("lineOffset"));
		}
		
		private double getLonDiff()
		{
			return _lonDiffPerPixel * Math.abs(TAConfigurations.getConfigurations().getDouble("lineOffset"));
		}
		
		/**
		 * Built before the constructor body runs; every handler marks interaction or flags
		 * rebuilds, and logs its own failures instead of throwing them.
		 */
		private GestureDetector gDetector = new GestureDetector(RouteFinderActivity.this, new GestureDetector.SimpleOnGestureListener() {
			// Zooms in keeping the tapped pixel fixed, and marks interaction so highway lines
			// pause until the finger lifts.
			@Override
			public boolean onDoubleTap(MotionEvent event) {
				boolean consumed = false;
				try
				{
					isUserInteractingWithMap = true;
					map.getController().zoomInFixing((int)event.getX(), (int)event.getY());
					if(event.getAction() == MotionEvent.ACTION_UP)
					{
						createAllHwyPaths = true;
						createAllAltRoutePaths = true;
					}
					consumed = super.onDoubleTap(event);
				}
				catch(Throwable t)
				{
					Log.e(TAContext.LOG_TAG, "Error handling double taps.", t);
				}
				return consumed;
			}
			
			// Marks interaction so highway lines pause; the paths are flagged for rebuild on the
			// touch-up that onTouchEvent handles.
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				boolean consumed = false;
				try
				{
					isUserInteractingWithMap = true;
					
					if(e1.getAction() == MotionEvent.ACTION_UP)
					{
						createAllHwyPaths = true;
						createAllAltRoutePaths = true;
					}
					consumed = super.onScroll(e1, e2, distanceX, distanceY);
				}
				catch(Throwable t)
				{
					Log.e(TAContext.LOG_TAG, "Error handling scrolling.", t);
				}
				return consumed;
			}
			
			// Same handling as onScroll for a fling.
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				boolean consumed = false;
				try
				{
					isUserInteractingWithMap = true;
					if(e1.getAction() == MotionEvent.ACTION_UP)
					{
						createAllHwyPaths = true;
						createAllAltRoutePaths = true;
					}
					consumed = super.onFling(e1, e2, velocityX, velocityY);
				}
				catch(Throwable t)
				{
					Log.e(TAContext.LOG_TAG, "Error handling scrolling.", t);
				}
				return consumed;
			}
			
			// Converts the press position to a map point. When waypoint mode is on, that point
			// becomes the only waypoint and its pin replaces any earlier one, then the map zooms
			// to two levels below maximum and pans there. Otherwise nothing is added.
			@Override
			  public void onLongPress(MotionEvent e) {
				  GeoPoint p = mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
				  Log.d("routefindertag", "...long click");
			      
			      Geocoder geocoder = new Geocoder(getBaseContext(), Locale.getDefault());
			      
			      // Stored in degrees; for example 43650000 microdegrees becomes 43.65.
			      if(addWaypointButton.isChecked()) {
			    	  	WayPoints waypoint = new WayPoints();
						waypoint.setLat(p.getLatitudeE6() / 1E6);
						waypoint.setLog(p.getLongitudeE6() / 1E6);
						waypointsListTemp.clear();
						
						if(waypointOverlay != null) {
							mapOverlays.remove(waypointOverlay);
						}
						
						waypointsListTemp.add(waypoint);
						
						drawable = getResources().getDrawable(R.drawable.waypointpin);
					    waypointOverlay = new MarkerOverlay(drawable, RouteFinderActivity.this, mapView, "waypoint");
					    GeoPoint point = new GeoPoint(p.getLatitudeE6(), p.getLongitudeE6());
					    OverlayItem overlayitem = new OverlayItem(point, null, null);
						waypointOverlay.addOverlay(overlayitem);
						mapOverlays.add(waypointOverlay);
						
						String msg = "Waypoint added.";
		    			GUIUtilities.showText(msg, Toast.LENGTH_SHORT);						
						// A zoom change and pan move every pixel, so the completion callback flags
						// both path sets before redrawing.
						mapView.getController().setZoom(mapView.getMaxZoomLevel() - 2);
						mapView.getController().animateTo(point, new Runnable() {
					         public void run() {
					        	 createAllHwyPaths = true;
					     		 createAllAltRoutePaths = true;
					        	 mapView.invalidate();
					         }
						});
				 }
			      super.onLongPress(e);
			  }
			
		});
	}
}
