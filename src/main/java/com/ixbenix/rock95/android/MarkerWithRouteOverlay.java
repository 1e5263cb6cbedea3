/*
 * Map overlay holding the markers for one route option, where opening or tapping a balloon records
 * this route's index in RouteFinderActivity.selectedRoute and redraws the map. Markers are added
 * through addOverlay, and the base class reads them back through size and createItem. A tap shows
 * a dialog with the marker's title and snippet. Its Start Route button runs a background task that
 * builds a route name from the start and end addresses, replaces any stored route of that name and
 * asks the server to add the profile. Back on the UI thread, the task stores the route points,
 * activates the profile and opens MapActivity.
 */
package com.ixbenix.rock95.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.ixbenix.rock95.android.json.AddRouteProfileResponse;
import com.ixbenix.rock95.android.json.Routes;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.util.ArrayList;

public class MarkerWithRouteOverlay extends BalloonItemizedOverlay<OverlayItem> {

	private Routes mRoute;
	private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();
	private String startAddress;
	private String endAddress;
	private MapView mapView;
	private boolean isSwapOn;
	private int selectedRoute;
	private Context c;
	private String address;
	
	public MarkerWithRouteOverlay(Drawable defaultMarker, MapView mapView,
			Routes route, String startAddress, String endAddress,
			boolean isSwapOn, int routeIndex) {
		super(boundCenter(defaultMarker), mapView);
		c = mapView.getContext();
		this.mRoute = route;
		this.startAddress = startAddress;
		this.endAddress = endAddress;
		this.mapView = mapView;
		this.isSwapOn = isSwapOn;
		// routeIndex is one-based and is stored zero-based, so routeIndex 2 gives selectedRoute 1.
		this.selectedRoute = routeIndex - 1;
	}

	@Override
	protected void onBalloonOpen(int index) {
		super.onBalloonOpen(index);
		// This writes a static field shared with RouteFinderActivity, and a tap sets it again
		// before showing the dialog.
		RouteFinderActivity.selectedRoute = selectedRoute;
		Log.d("balloontag", "index=" + selectedRoute);
		mapView.invalidate();
	}

	public void addOverlay(OverlayItem overlay) {
		m_overlays.add(overlay);
		// populate must run after each add so the itemized overlay rebuilds its items from size
		// and createItem.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return m_overlays.get(i);
	}

	@Override
	public int size() {
		return m_overlays.size();
	}

	@Override
	protected boolean onBalloonTap(int index, OverlayItem item) {
		RouteFinderActivity.selectedRoute = selectedRoute;
		Log.d("balloontag", "index=" + selectedRoute);
		mapView.invalidate();
		OverlayItem item1 = m_overlays.get(index);
		AlertDialog.Builder dialog = new AlertDialog.Builder(c);
		dialog.setTitle(item1.getTitle());
		dialog.setMessage(item1.getSnippet());
		dialog.setCancelable(true);
		dialog.setNeutralButton("Start Route", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						
						new AsyncTask<Object,Object,AddRouteProfileResponse>(){

							@Override
							protected AddRouteProfileResponse doInBackground(Object... params) {
								AddRouteProfileResponse response = null;
								Log.d("routefindertag", "startAddress, mRoute.getId() = " + startAddress + ", " + mRoute.getId());
								Log.d("routefindertag", "endAddress, mRoute.getId() = " + endAddress + ", " + mRoute.getId());
								
								// address is a field because onPostExecute reads the name built
								// here, and it is reset on every run.
								address = "";
								
								//If route string is just numbers then don't include into route name
								if (startAddress.contains(",")  && Utilities.isNumeric(startAddress.split(",")[0]) && Utilities.isNumeric(startAddress.split(",")[1])){
									// For example "43.6,-79.4" is cleared when both parts pass
									// Utilities.isNumeric. The assignment changes the field
									// itself, so later runs start from the trimmed value.
									startAddress = "";
								}
								//If route string is just numbers then don't include into route name
								if (endAddress.contains(",")  && Utilities.isNumeric(endAddress.split(",")[0]) && Utilities.isNumeric(endAddress.split(",")[1])){
									endAddress = "";
								}
								//If route string has comma to separate with ending details then only include start address up to comma, otherwise don't change
								if (startAddress.contains(",")){
									// For example "12 King St, Toronto" becomes "12 King St".
									startAddress = startAddress.split(",")[0];
								}
								//If route string has comma to separate with ending details then only include end address up to comma, otherwise don't change
								if (endAddress.contains(",")){
									endAddress = endAddress.split(",")[0];
								}
								
								// With swap on, an empty end gives "From start", and otherwise
								// "start to end". With swap off, an empty start gives "To end", so
								// a cleared coordinate start and an end of "Union Station" give
								// "To Union Station".
								if(isSwapOn) {
									if(endAddress.equalsIgnoreCase(""))
										address = "From " + startAddress;
									else
										address = startAddress + " to " + endAddress;
								}else {
									if(startAddress.equalsIgnoreCase(""))
										address = "To " + endAddress;
									else
										address = startAddress + " to " + endAddress;
								}
								// Any stored route with the same name is removed first, so
								// re-adding the route does not leave two entries under one name. A
								// failed removal is ignored and the add still goes ahead.
								StoredRouteType srt = TARoutes.getStoredRouteFromList(address);
								if(srt!=null && TARoutes.isInsideStoredRouteVector(srt)) {
									try {
										TARoutes.removeRouteFromStoredRouteVector(srt);
									} catch (TAException e) {
									}
								}
								// Every branch of onPostExecute stops this dialog: the success
								// path, the catch path and the else path.
								GUIUtilities.startProgressDialog("");
								try {
									//Call server to add our route.
									response = TARoutes.addProfile(address, mRoute.getId(), true, true);
								} catch (Throwable t) {
									// On any failure the response stays null, so onPostExecute
									// takes its error branch.
									GUIUtilities.showError("Error loading route.", t);
								}
								return response;
							}
							protected void onPostExecute(AddRouteProfileResponse response) {

								if (response!=null && !response.hasError()){

									try {
										// This fills the selected route's points and its min/max
										// latitude and longitude, which both createStoredRoute
										// calls read.
										TARoutes.populateSelectedRoutePoints(mRoute);
										
										// The server's sorted points are preferred, and the
										// locally populated points are used when they are null or
										// empty.
										if (response!=null && response.getSortedPoints()!=null && response.getSortedPoints().size() > 0) {
											TARoutes.createStoredRoute(address, response.getSortedPoints(),
													TARoutes.getSelectedRouteMaxLat(), TARoutes.getSelectedRouteMaxLog(),
													TARoutes.getSelectedRouteMinLat(), TARoutes.getSelectedRouteMinLog());
										}else {
											TARoutes.createStoredRoute(address, TARoutes.getSelectedRoutePoints(),
													TARoutes.getSelectedRouteMaxLat(), TARoutes.getSelectedRouteMaxLog(),
													TARoutes.getSelectedRouteMinLat(), TARoutes.getSelectedRouteMinLog());
										}

										GUIUtilities.stopProgressDialog();

										//Construct route profile key
										RouteProfile profile = new RouteProfile(response.getProfile_Id(), address, false);
										Log.d("activateroute", profile.toString());
										//Activate the new route profile
										Log.d("activateroute", "activating route...");
										TARoutes.activateProfile(profile);
										Log.d("activateroute", "route activated...");
										//Go to the map activity
										Intent intent = new Intent(c, MapActivity.class);
										// CLEAR_TOP with SINGLE_TOP brings an existing MapActivity
										// to the front and clears activities above it, instead of
										// stacking a new one. The package-qualified action tells
										// it to activate the route.
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
										intent.setAction(TAContext.getAppContext().getPackageName() + ".ACTIVATE_ROUTE");

										c.startActivity(intent);  

										Log.d("activateroute", "c.startActivity()");
									}catch (Throwable tae){
										GUIUtilities.stopProgressDialog();
										GUIUtilities.showError("Error processing save alternative route response!", tae);
										Log.d("activateroute", "GUIUtilities.showError()");
									}
								}else{
									GUIUtilities.stopProgressDialog();
									GUIUtilities.showError("Error activating route!");
								}
							}

						}.execute();
					}
				});

		dialog.show();

		// A travel time of zero together with a non-empty avoid reason is treated as a closed
		// route. The warning appears after the dialog is shown.
		if(mRoute.getTravelTimeMins() == 0 && !mRoute.getAvoidReason().equalsIgnoreCase("")) {
			GUIUtilities.showMessage("Warning: Your selected route is closed so ETA cannot be computed, please select a different route for travel time.");
		}
		// Returning true marks the tap as handled.
		return true;
	}
}
