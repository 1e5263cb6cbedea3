/*
 * Runs a setup page where the user names a favourite destination and either types an address or
 * leaves it empty to use the current position. Saving checks the form and resolves coordinates. It
 * then appends the profile at once to the shared user favourites list behind the list view and
 * sends it to the server on a worker thread. That thread may register enter and exit geofences, or
 * on failure posts a rollback to the main thread. The address field gets suggestions from a Places
 * autocomplete adapter, whose filter calls autocomplete(). After a save, the form is swapped for a
 * panel that offers another entry or a jump to MainActivity.
 */
package com.ixbenix.rock95.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;
import com.ixbenix.rock95.android.ClickStreamV2;
import com.ixbenix.rock95.android.CurrentPosition;
import com.ixbenix.rock95.android.GUIUtilities;
import com.ixbenix.rock95.android.MainActivity;
import com.ixbenix.rock95.android.R;
import com.ixbenix.rock95.android.ServerDelegate;
import com.ixbenix.rock95.android.TAConfigurations;
import com.ixbenix.rock95.android.TAContext;
import com.ixbenix.rock95.android.TAException;
import com.ixbenix.rock95.android.Utilities;
import com.ixbenix.rock95.android.geofence.GeofenceRequester;
import com.ixbenix.rock95.android.geofence.SimpleGeofence;
import com.ixbenix.rock95.android.json.AddDestinationProfileResponse;
import com.ixbenix.rock95.android.json.DestinationProfile;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDestinationFragment extends Fragment {

    private ListView favouritesListView;
    private TextView skipThisTextView;
    private Button saveAsFavouriteButton;
    private AutoCompleteTextView favouriteAddressTextView;
    private TextView favouriteLabelTextView;
    private TextView favouriteNameTextView;
    private LinearLayout addDestinationLayout;
    private RelativeLayout addAnotherDestinationLayout;
    private Button addAnotherFavouriteButton;
    private Button beginUsingTrafficAlertButton;
    private TextView pageNoTextView;
    /**
     * The same list object that CurrentDestinationsList holds, so adds and removes here change the
     * app-wide favourites and the list view's data together.
     */
    private ArrayList<DestinationProfile> favouriteUserDestinationsArray;
    private FavouriteListAdapter favouriteListAdapter;
    private PlacesAutoCompleteAdapter placesAutoCompleteAdapter;
    private Context context;

    private static final String LOG_TAG = "ExampleApp";

    private static String placesApiBase() { return TAConfigurations.getConfigurations().getString("PlacesApiBase"); }
    private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
    private static final String OUT_JSON = "/json";

    private static final String API_KEY = "YOUR_API_KEY";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // All view lookups run here rather than in onCreateView, because getView() only returns
        // the inflated layout once onCreateView has returned.
        context = getView().getContext();

        favouriteNameTextView = (TextView) getView().findViewById(R.id.txt_favourite_name);
        favouriteAddressTextView = (AutoCompleteTextView) getView().findViewById(R.id.txt_favourite_address);
        skipThisTextView = (TextView) getView().findViewById(R.id.txt_skip_this);
        saveAsFavouriteButton = (Button) getView().findViewById(R.id.btn_save_as_favourite);
        favouriteLabelTextView = (TextView) getView().findViewById(R.id.tv_favourite_label);
        // The "Current location" hint doubles as state: while it is shown, an empty address means
        // "use the device position" in the save handler below.
        favouriteAddressTextView.setHint("Current location");
        favouriteAddressTextView.setHintTextColor(Color.BLUE);
        addAnotherFavouriteButton = (Button) getView().findViewById(R.id.btn_add_another_favourite);
        beginUsingTrafficAlertButton = (Button) getView().findViewById(R.id.btn_begin_using_ta);
        favouritesListView = (ListView) getView().findViewById(R.id.lv_favourites);
        addDestinationLayout = (LinearLayout) getView().findViewById(R.id.layout_add_destination);
        addAnotherDestinationLayout = (RelativeLayout) getView().findViewById(R.id.layout_add_another_destination);
        // Precondition: CurrentDestinationsList.init() or its setter must have run first,
        // otherwise this is null and the adapter has no list to show or add to.
        favouriteUserDestinationsArray = CurrentDestinationsList.getUserFavouriteDestinations();
        favouriteListAdapter = new FavouriteListAdapter(getView().getContext(), 0, favouriteUserDestinationsArray);
        favouritesListView.setAdapter(favouriteListAdapter);

        pageNoTextView = (TextView) getView().findViewById(R.id.txt_page_no);
        // A pageNo of 0 leaves the page counter text as laid out. Otherwise it reads, for example,
        // "2 of 4" with a four-page pager. getArguments() must be non-null here.
        if (getArguments().getInt("pageNo") != 0)
            pageNoTextView.setText(getArguments().getInt("pageNo") + " of " + SetupWizardActivity.mPagerAdapter.getCount());

        addAnotherFavouriteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showAddDestinationLayout();
            }
        });

        beginUsingTrafficAlertButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                goToMainActivity();
            }
        });

        // Picking a suggestion only closes the keyboard; the chosen text is read from the field at
        // save time.
        favouriteAddressTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                InputMethodManager imm = (InputMethodManager) getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(favouriteAddressTextView.getWindowToken(), 0);
            }
        });
        favouriteAddressTextView.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(favouriteAddressTextView.getWindowToken(), 0);
                }
                // Returning false lets the field still handle Enter itself after the keyboard is
                // hidden.
                return false;
            }
        });
        // The adapter's filter replaces the field's default filtering, so every change in the
        // typed text leads to a Places request.
        placesAutoCompleteAdapter = new PlacesAutoCompleteAdapter(getView().getContext(), R.layout.list_item);
        favouriteAddressTextView.setAdapter(placesAutoCompleteAdapter);
        favouriteAddressTextView.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        skipThisTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // The same view reads "Cancel" or "Skip this" depending on the layout state; the
                // label only picks which click-stream event is logged before leaving.
                if (skipThisTextView.getText().toString().equalsIgnoreCase("Cancel"))
                    ClickStreamV2.logEvent("Onboard Dialog - [Cancel]");
                else
                    ClickStreamV2.logEvent("Onboard Dialog - [Skip this]");
                goToMainActivity();
            }
        });

        saveAsFavouriteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Validation order: the name is checked first; an empty address is refused only
                // when the hint is no longer "Current location". After the first save the hint
                // becomes "123 Fakey St", so later saves must give an address.
                if (favouriteNameTextView.getText().toString().isEmpty())
                    Toast.makeText(TAContext.getAppContext(), "Please enter a destination name before saving.", Toast.LENGTH_LONG).show();
                else if (favouriteAddressTextView.getText().toString().isEmpty() && !favouriteAddressTextView.getHint().toString().equalsIgnoreCase("Current location"))
                    Toast.makeText(TAContext.getAppContext(), "Please enter the destination address before saving.", Toast.LENGTH_LONG).show();
                else {
                    // The label of skipThisTextView decides which click-stream event is logged;
                    // the save itself is the same either way.
                    if (skipThisTextView.getText().toString().equalsIgnoreCase("Add Another Favourite Destination"))
                        ClickStreamV2.logEvent("Onboard Dialog - [Add another favourite]");
                    else
                        ClickStreamV2.logEvent("Onboard Dialog - [Save as favourite]");
                    final DestinationProfile destinationProfile = new DestinationProfile();
                    // Empty until the server gives the id, which the lists compare.
                    destinationProfile.setDestination_id("");
                    destinationProfile.setName(favouriteNameTextView.getText().toString());
                    // Empty field with the "Current location" hint: coordinates come from the
                    // current position and the address is reverse-geocoded from them. Otherwise
                    // the typed text is stored as the address and geocoded forward to get
                    // lat/long.
                    if (favouriteAddressTextView.getText().toString().isEmpty() && favouriteAddressTextView.getHint().toString().equalsIgnoreCase("Current location")) {
                        Location location = CurrentPosition.getCurrentPosition();
                        destinationProfile.setLat(location.getLatitude());
                        destinationProfile.setLog(location.getLongitude());
                        destinationProfile.setAddress(Utilities.getAddressFromLatLong(location.getLatitude(), location.getLongitude()));
                    } else {
                        destinationProfile.setAddress(favouriteAddressTextView.getText().toString());
                        LatLng latLng = Utilities.getLatLongFromAddress(favouriteAddressTextView.getText().toString());
                        destinationProfile.setLat(latLng.latitude);
                        destinationProfile.setLog(latLng.longitude);
                    }
                    Toast.makeText(context, "Destination saved.", Toast.LENGTH_SHORT).show();
                    // The item is added locally before the server call, which runs on a worker
                    // thread; a failed call takes it out of the list again.
                    favouriteUserDestinationsArray.add(destinationProfile);
                    // The activity is captured on the UI thread, so the worker uses the activity
                    // that started this save for the geofence requester.
                    final Activity activity = getActivity();
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {

                                // A TAException here skips the rest of the try, so no geofence is
                                // added for a destination the server did not accept.
                                AddDestinationProfileResponse addDestinationProfileResponse = ServerDelegate.addDestination(destinationProfile);

                                // The server id is written into the same object already in the
                                // list, so the list entry gains its id without being replaced.
                                destinationProfile.setDestination_id(addDestinationProfileResponse.getDestinationId());

                                // Geofences are added only when both configuration flags are true.
                                if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureGeofence") && TAConfigurations.getConfigurations().getBoolean("isGeofenceEnabled")) {
                                    // Each destination gets two fences at the same point, told
                                    // apart by suffix: for name "Home" and server id "42" the ids
                                    // are "Home|42eN" (dwell, enter radius and delay) and
                                    // "Home|42eX" (exit, exit radius and delay).
                                    SimpleGeofence simpleGeofence = new SimpleGeofence(
                                            destinationProfile.getName() + "|" + destinationProfile.getDestination_id() + "eN",
                                            destinationProfile.getLat(),
                                            destinationProfile.getLog(),
                                            TAConfigurations.getConfigurations().getInt("EnterGeofenceRadius"),
                                            Geofence.NEVER_EXPIRE,
                                            Geofence.GEOFENCE_TRANSITION_DWELL,
                                            TAConfigurations.getConfigurations().getInt("EnterGeofenceNotificationDelay"));

                                    SimpleGeofence exitgeofence = new SimpleGeofence(
                                            destinationProfile.getName() + "|" + destinationProfile.getDestination_id() + "eX",
                                            destinationProfile.getLat(),
                                            destinationProfile.getLog(),
                                            TAConfigurations.getConfigurations().getInt("ExitGeofenceRadius"),
                                            Geofence.NEVER_EXPIRE,
                                            Geofence.GEOFENCE_TRANSITION_EXIT,
                                            TAConfigurations.getConfigurations().getInt("ExitGeofenceNotificationDelay"));
                                    List<Geofence> geofenceList = new ArrayList<Geofence>();
                                    geofenceList.add(simpleGeofence.toGeofence());
                                    geofenceList.add(exitgeofence.toGeofence());
                                    try {
                                        GeofenceRequester geofenceRequester = new GeofenceRequester(activity);
                                        geofenceRequester.addGeofences(geofenceList);
                                        Log.d("Geofence Detection", "geofence added...");
                                    } catch (UnsupportedOperationException e) {
                                        Log.d("Geofence Detection", getString(R.string.add_geofences_already_requested_error));
                                    }
                                }

                            } catch (final TAException e) {
                                e.printStackTrace();
                                // The rollback is posted to the main looper because the list and
                                // adapter are also changed on the UI thread; it removes this very
                                // profile object and refreshes the list.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {

                                    @Override
                                    public void run() {
                                        favouriteUserDestinationsArray.remove(destinationProfile);
                                        favouriteListAdapter.notifyDataSetChanged();
                                        GUIUtilities.showError("Error saving destination!", e);
                                    }
                                });
                            }
                        }
                    }).start();
                    // Runs right after the worker starts, so the new entry shows at once, before
                    // the server answers.
                    favouriteListAdapter.notifyDataSetChanged();
                    favouriteNameTextView.setText("");
                    favouriteNameTextView.requestFocus();
                    favouriteAddressTextView.setText("");
                    // Switching the hint away from "Current location" also turns off the
                    // current-position fallback for the next save (see the validation above).
                    favouriteAddressTextView.setHint("123 Fakey St");
                    favouriteAddressTextView.setHintTextColor(Color.GRAY);
                    TAConfigurations.getConfigurations().setString("expandListView0", "true");
                    showDestinationAddedLayout();
                }
            }
        });
    }

    /**
     * Opposite of showAddDestinationLayout: together they toggle the same four views between the
     * entry form and the "added" panel.
     */
    private void showDestinationAddedLayout() {
        addDestinationLayout.setVisibility(View.GONE);
        saveAsFavouriteButton.setVisibility(View.GONE);
        addAnotherDestinationLayout.setVisibility(View.VISIBLE);
        beginUsingTrafficAlertButton.setVisibility(View.VISIBLE);
    }

    private void showAddDestinationLayout() {
        addDestinationLayout.setVisibility(View.VISIBLE);
        saveAsFavouriteButton.setVisibility(View.VISIBLE);
        addAnotherDestinationLayout.setVisibility(View.GONE);
        beginUsingTrafficAlertButton.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_add_first_destination, container, false);
    }

    private void goToMainActivity() {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity in the task to the front and
        // drops the activities above it, instead of stacking a new copy. Finishing the hosting
        // activity then removes the wizard itself.
        Intent mapIntent = new Intent(TAContext.getCurrentActivity(), MainActivity.class);
        mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(mapIntent);
        getActivity().finish();
    }

    /**
     * Builds a Places autocomplete request of the form base +
     * "/autocomplete/json?sensor=false&key=…&bounds=minLat,minLog|maxLat,maxLog&components=country:CC&input=…"
     * and returns the prediction descriptions. It returns null when the URL or connection fails.
     */
    private ArrayList<String> autocomplete(String input) {
        ArrayList<String> resultList = null;

        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            StringBuilder sb = new StringBuilder(placesApiBase() + TYPE_AUTOCOMPLETE + OUT_JSON);
            sb.append("?sensor=false&key=" + API_KEY);
            // If reading the coverage values throws NumberFormatException, the bounds fall back to
            // the "Local-Coverage-" keys.
            try {
                sb.append("&bounds=" + TAConfigurations.getConfigurations().getString("Coverage-MinLat")
                        + "," + TAConfigurations.getConfigurations().getString("Coverage-MinLog") + "|"
                        + TAConfigurations.getConfigurations().getString("Coverage-MaxLat")
                        + "," + TAConfigurations.getConfigurations().getString("Coverage-MaxLog"));
            } catch (NumberFormatException e) {
                sb.append("&bounds=" + TAConfigurations.getConfigurations().getString("Local-Coverage-MinLat")
                        + "," + TAConfigurations.getConfigurations().getString("Local-Coverage-MinLog") + "|"
                        + TAConfigurations.getConfigurations().getString("Local-Coverage-MaxLat")
                        + "," + TAConfigurations.getConfigurations().getString("Local-Coverage-MaxLog"));
            }
            sb.append("&components=country:" + TAConfigurations.getConfigurations().getString("CountryCode"));
            // Only the user input is URL-encoded; the bounds' '|' is escaped when the URL is made.
            sb.append("&input=" + URLEncoder.encode(input, "utf8"));
            // Keep the API key out of the log
            Log.d("maptag", sb.toString().replace(API_KEY, "<key>"));
            // Replacing every '|' with %7C only reaches the bounds separator, since URLEncoder has
            // already turned any '|' in the input into %7C.
            URL url = new URL(sb.toString().replace("|", "%7C"));
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            // Reads the whole response into jsonResults in 1024-char chunks until end of stream
            // (-1).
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
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Parsing runs only after a complete read, because both network failures return early
        // above.
        try {
            // Create a JSON object hierarchy from the results
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

            // Extract the Place descriptions from the results
            resultList = new ArrayList<String>(predsJsonArray.length());
            for (int i = 0; i < predsJsonArray.length(); i++) {
                // The first ", " + Country is removed from each description. For example, with
                // Country "Canada", "Main St, Springfield, Canada" becomes "Main St, Springfield".
                resultList.add(predsJsonArray.getJSONObject(i).getString("description")
                        .replaceFirst(", " + TAConfigurations.getConfigurations().getString("Country"), ""));
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Cannot process JSON results", e);
        }

        return resultList;
    }

    /**
     * Serves suggestions from its own resultList instead of the ArrayAdapter's storage; getCount
     * and getItem both read that field.
     */
    private class PlacesAutoCompleteAdapter extends ArrayAdapter<String>
            implements Filterable {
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
                    if (constraint != null) {
                        // Retrieve the autocomplete results; publishResults hands them to the adapter.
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
                    // results.values may be null when nothing came back, which makes getCount()
                    // report 0.
                    if (constraint != null) {
                        resultList = (ArrayList<String>) results.values;
                    }
                    // With results, the dropdown is refreshed; with none, the adapter is marked
                    // invalid so the dropdown clears.
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
            return filter;
        }
    }

    /**
     * Displays a name and address for each destination in the shared favourites list. items is the
     * same list passed to the superclass, so the fragment's adds and removes show after
     * notifyDataSetChanged.
     */
    class FavouriteListAdapter extends ArrayAdapter<DestinationProfile> {

        List<DestinationProfile> items;

        public FavouriteListAdapter(Context context, int textViewResourceId,
                                    List<DestinationProfile> objects) {
            super(context, textViewResourceId, objects);
            items = objects;

        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A recycled row is reused as is; a new one is inflated only when no convertView is
            // given.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.favourites_children, null);
            }

            DestinationProfile item = items.get(position);

            TextView favDestinationName = (TextView) view.findViewById(R.id.tvChild);
            TextView favDestinationAddress = (TextView) view.findViewById(R.id.tv_destination_address);

            favDestinationName.setText(item.getName());
            favDestinationAddress.setText(item.getAddress());

            return view;
        }
    }
}
