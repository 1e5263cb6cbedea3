/*
 * Holds, in static fields shared by the whole app, the objects drawn on the map: traffic polylines
 * and their outlines, ground overlays, route path polylines and the options used to build them,
 * incident, point-of-interest and city-selection markers, waypoint marker options, and the start
 * and end route markers. init() must run first, because every list starts null and each clear,
 * show and hide method loops over its list without a null check. Callers fetch a list through its
 * getter and add to it directly, or put their own list in place through a setter. Clear methods
 * take each object off the map and then empty the list, while show and hide methods only switch
 * visibility.
 */
package com.ixbenix.rock95.android.fragments;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import pl.mg6.android.maps.extensions.GroundOverlay;
import pl.mg6.android.maps.extensions.Marker;
import pl.mg6.android.maps.extensions.MarkerOptions;
import pl.mg6.android.maps.extensions.Polyline;
import pl.mg6.android.maps.extensions.PolylineOptions;

public class CurrentMapObjects {
	
	//traffic overlays
	private static ArrayList<Polyline> trafficPolylines;
	private static ArrayList<GroundOverlay> groundOverlays;
	/**
	 * Kept apart from the highway lines below it, so the outlines can be shown, hidden or cleared
	 * on their own; hiding a highway fully takes calls on both lists.
	 */
	private static ArrayList<Polyline> majorHighwayTrafficPolylines;
	private static ArrayList<Polyline> majorHighwayTrafficOutlinePolylines;
	
	//route results
	private static ArrayList<PolylineOptions> routePathPolylineOptions;
	/**
	 * The drawn route lines, as opposed to the options list above, which can outlive them; see
	 * clearRoutePathPolylines. No setter exists for this list, so only init() replaces it.
	 */
	private static ArrayList<Polyline> routePathPolylines;
	
	//markers
	private static ArrayList<Marker> majorHighwayIncidentMarkers;
	private static ArrayList<Marker> majorIntransitIncidentMarkers;
	private static ArrayList<Marker> poisMarkers;
	/**
	 * Options only, not markers on the map, so clearWaypointMarkerOptions takes nothing off the
	 * map.
	 */
	private static ArrayList<MarkerOptions> waypointMarkerOptions;
	/**
	 * Single markers rather than lists; each stays null until its setter stores one, and the clear
	 * methods skip a null marker.
	 */
	private static Marker startRouteMarker;
	private static Marker endRouteMarker;
	private static ArrayList<Marker> citySelectionMarkers;
	
	/**
	 * Makes a fresh empty list for each list field and leaves the two route markers untouched. A
	 * second call drops the old lists without taking their objects off the map, so clear those
	 * lists first if they hold drawn objects.
	 */
	public static void init() {
		trafficPolylines = new ArrayList<Polyline>();
		groundOverlays = new ArrayList<GroundOverlay>();
		majorHighwayTrafficPolylines = new ArrayList<Polyline>();
		majorHighwayTrafficOutlinePolylines = new ArrayList<Polyline>();
		routePathPolylineOptions = new ArrayList<PolylineOptions>();
		routePathPolylines = new ArrayList<Polyline>();
		majorHighwayIncidentMarkers = new ArrayList<Marker>();
		majorIntransitIncidentMarkers = new ArrayList<Marker>();
		poisMarkers = new ArrayList<Marker>();
		waypointMarkerOptions = new ArrayList<MarkerOptions>();
		citySelectionMarkers = new ArrayList<Marker>();
	}
	
	/**
	 * Each marker is taken off the map before the list is emptied; emptying alone would leave the
	 * markers drawn with no reference to reach them. The other list-clearing methods keep the same
	 * order.
	 */
	public static void clearCitySelectionMarkers() {
		for(Marker marker: citySelectionMarkers)
			marker.remove();
		
		citySelectionMarkers.clear();
	}
	
	/**
	 * The drawn route lines are always removed. Passing false keeps the stored PolylineOptions, so
	 * getRoutePathPolylineOptions still returns them; true empties that list as well.
	 */
	public static void clearRoutePathPolylines(boolean clearOptions) {
		for(Polyline polyline: routePathPolylines)
			polyline.remove();
		
		routePathPolylines.clear();
		
		if(clearOptions)
		{
			Log.d("storeroutetag", "clearing clearRoutePathPolylines...");
			
			routePathPolylineOptions.clear();
		}
	}
	
	public static void clearTrafficPolylines() {
		for(Polyline polyline: trafficPolylines)
			polyline.remove();
		
		trafficPolylines.clear();
	}
	
	public static void clearMajorTrafficPolylines() {
		for(Polyline polyline: majorHighwayTrafficPolylines)
			polyline.remove();
		
		majorHighwayTrafficPolylines.clear();
	}
	
	public static void clearMajorTrafficOutlinePolylines() {
		for(Polyline polyline: majorHighwayTrafficOutlinePolylines)
			polyline.remove();
		
		majorHighwayTrafficOutlinePolylines.clear();
	}
	
	public static void clearGroundOverlay() {
		for(GroundOverlay groundOverlay: groundOverlays)
			groundOverlay.remove();
		
		groundOverlays.clear();
	}
	
	public static void clearMajorHighwayIncidentMarkers() {
		for(Marker marker: majorHighwayIncidentMarkers)
			marker.remove();
		
		majorHighwayIncidentMarkers.clear();
	}

	public static void clearMajorIntransitIncidentMarkers() {
		for(Marker marker: majorIntransitIncidentMarkers)
			marker.remove();
		
		majorIntransitIncidentMarkers.clear();
	}
	
	public static void clearPoisMarkers() {
		for(Marker marker: poisMarkers)
			marker.remove();
		
		poisMarkers.clear();
	}
	
	public static void clearWaypointMarkerOptions() {
		waypointMarkerOptions.clear();
	}
	
	/**
	 * Takes the marker off the map but leaves the field set, so getStartRouteMarker keeps
	 * returning the removed marker until setStartRouteMarker replaces it.
	 */
	public static void clearStartMarker() {
		if (startRouteMarker != null)
			startRouteMarker.remove();
	}
	
	public static void clearEndMarker() {
		if (endRouteMarker != null)
			endRouteMarker.remove();
	}
	
	/**
	 * Only switches visibility: the markers stay in the list and on the map, unlike
	 * clearCitySelectionMarkers. Every other show and hide method works the same way on its own
	 * list.
	 */
	public static void showCitySelectionMarkers() {
		for(Marker marker: citySelectionMarkers)
			marker.setVisible(true);
	}
	
	public static void hideCitySelectionMarkers() {
		for(Marker marker: citySelectionMarkers)
			marker.setVisible(false);
	}
	
	public static void showMajorHighwayIncidentMarkers() {
		for(Marker marker: majorHighwayIncidentMarkers)
			marker.setVisible(true);
	}
	
	public static void hideMajorHighwayIncidentMarkers() {
		for(Marker marker: majorHighwayIncidentMarkers)
			marker.setVisible(false);
	}

	public static void showMajorIntransitIncidentMarkers() {
		for(Marker marker: majorIntransitIncidentMarkers)
			marker.setVisible(true);
	}
	
	public static void hideMajorIntransitIncidentMarkers() {
		for(Marker marker: majorIntransitIncidentMarkers)
			marker.setVisible(false);
	}
	
	public static void showPoisMarkers() {
		for(Marker marker: poisMarkers)
			marker.setVisible(true);
	}
	
	public static void hidePoisMarkers() {
		for(Marker marker: poisMarkers)
			marker.setVisible(false);
	}
	
	public static void showMajorTrafficPolylines() {
		for(Polyline polyline: majorHighwayTrafficPolylines)
			polyline.setVisible(true);
	}
	
	public static void hideMajorTrafficPolylines() {
		for(Polyline polyline: majorHighwayTrafficPolylines)
			polyline.setVisible(false);
	}
	
	public static void showGroundOverlays() {
		for(GroundOverlay groundOverlay: groundOverlays)
			groundOverlay.setVisible(true);
	}
	
	public static void hideGroundOverlays() {
		for(GroundOverlay groundOverlay: groundOverlays)
			groundOverlay.setVisible(false);
	}
	
	public static void showMajorTrafficOutlinePolylines() {
		for(Polyline polyline: majorHighwayTrafficOutlinePolylines)
			polyline.setVisible(true);
	}
	
	public static void hideMajorTrafficOutlinePolylines() {
		for(Polyline polyline: majorHighwayTrafficOutlinePolylines)
			polyline.setVisible(false);
	}
	
	//getters & setters
	public static ArrayList<Polyline> getTrafficPolylines() {
		// Returns the stored list itself, so adding to it changes what the clear, show and hide
		// methods act on; every getter in this class does the same.
		return trafficPolylines;
	}
	
	/**
	 * Swaps the list without taking the old list's objects off the map. A null argument makes
	 * later clear, show and hide calls on this list throw NullPointerException.
	 */
	public static void setTrafficPolylines(ArrayList<Polyline> trafficPolylines) {
		CurrentMapObjects.trafficPolylines = trafficPolylines;
	}
	
	public static ArrayList<Polyline> getMajorTrafficPolylines() {
		return majorHighwayTrafficPolylines;
	}
	
	public static void setMajorTrafficPolylines(ArrayList<Polyline> majorTrafficPolylines) {
		CurrentMapObjects.majorHighwayTrafficPolylines = majorTrafficPolylines;
	}
	
	public static ArrayList<GroundOverlay> getGroundOverlays() {
		return groundOverlays;
	}
	
	public static void setGroundOverlays(ArrayList<GroundOverlay> groundOverlay) {
		CurrentMapObjects.groundOverlays  = groundOverlay;
	}
	
	public static ArrayList<Polyline> getMajorTrafficOutlinePolylines() {
		return majorHighwayTrafficOutlinePolylines;
	}
	
	public static void setMajorTrafficOutlinePolylines(ArrayList<Polyline> majorTrafficOutlinePolylines) {
		CurrentMapObjects.majorHighwayTrafficOutlinePolylines = majorTrafficOutlinePolylines;
	}
	
	public static ArrayList<Marker> getMajorHighwayIncidentMarkers() {
		return majorHighwayIncidentMarkers;
	}

	public static void setMajorHighwayIncidentMarkers(
			ArrayList<Marker> majorHighwayIncidentMarkers) {
		CurrentMapObjects.majorHighwayIncidentMarkers = majorHighwayIncidentMarkers;
	}

	public static ArrayList<Marker> getCitySelectionMarkers() {
		return citySelectionMarkers;
	}

	public static void setCitySelectionMarkers(ArrayList<Marker> citySelectionMarkers) {
		CurrentMapObjects.citySelectionMarkers = citySelectionMarkers;
	}
	
	public static ArrayList<Marker> getMajorIntransitIncidentMarkers() {
		return majorIntransitIncidentMarkers;
	}

	public static void setMajorIntransitIncidentMarkers(
			ArrayList<Marker> majorIntransitIncidentMarkers) {
		CurrentMapObjects.majorIntransitIncidentMarkers = majorIntransitIncidentMarkers;
	}
	
	public static ArrayList<Marker> getPoisMarkers() {
		return poisMarkers;
	}

	public static void setPoisMarkers(ArrayList<Marker> poisMarkers) {
		CurrentMapObjects.poisMarkers = poisMarkers;
	}
	
	public static ArrayList<MarkerOptions> getWaypointMarkerOptions() {
		return waypointMarkerOptions;
	}

	public static void setWaypointMarkerOptions(ArrayList<MarkerOptions> waypointMarkerOptions) {
		CurrentMapObjects.waypointMarkerOptions = waypointMarkerOptions;
	}
	
	public static Marker getStartRouteMarker() {
		return startRouteMarker;
	}

	public static void setStartRouteMarker(Marker startRouteMarker) {
		CurrentMapObjects.startRouteMarker = startRouteMarker;
	}
	
	public static Marker getEndRouteMarker() {
		return endRouteMarker;
	}

	public static void setEndRouteMarker(Marker endRouteMarker) {
		CurrentMapObjects.endRouteMarker = endRouteMarker;
	}

	public static void setRoutePathPolylineOptions(
			ArrayList<PolylineOptions> routePathPolylineOptions) {
		CurrentMapObjects.routePathPolylineOptions = routePathPolylineOptions;
	}

	public static ArrayList<PolylineOptions> getRoutePathPolylineOptions() {
		return routePathPolylineOptions;
	}
	
	public static ArrayList<Polyline> getRoutePathPolylines() {
		return routePathPolylines;
	}
	
	// a polyline stays visible only if at least one of its points lies inside the bounds
	public static void showVisiblePolylines(LatLngBounds bounds) {
		
		// Only the major highway lines are filtered; every other list keeps its current
		// visibility.
		for(Polyline poly : majorHighwayTrafficPolylines) {
			List<LatLng> points = poly.getPoints();
			
			// Starting at true keeps a polyline that has no points visible.
			boolean visible = true;
			for(LatLng point : points) {
				// The flag follows the last point checked, and the loop stops at the first point
				// inside, so the result is true exactly when some point lies in the bounds. For
				// example, points outside, outside, inside give false, false, then true and stop;
				// all points outside leave false.
				if(bounds.contains(point)) {
					visible = true;
					break;
				}
				else {
					visible = false;
				}
			}
			
			poly.setVisible(visible);
		}
	}
}
