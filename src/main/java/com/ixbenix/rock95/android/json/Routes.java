/*
 * Describes one route: its polylines, incidents, alerts, length, travel times with and without
 * traffic, audio clip lists and a point array. Fields are set and read through plain accessors.
 * Only getLengthMI computes anything, and it derives miles from the stored kilometres.
 */
package com.ixbenix.rock95.android.json;

import com.ixbenix.rock95.android.Point;

public class Routes {
	private Polylines[] polylines;
	private String alerts;
	private AnnotationGeoPoint annotationGeoPoint;
	private String id;
	private Incidents[] incidents;
	/**
	 * Kilometres are the only stored length and the source for getLengthMI.
	 */
	private double lengthKM;
	/**
	 * Both travel times are ints that default to 0, so an unset time reads the same as a
	 * zero-minute route.
	 */
	private int travelTimeMins;
	private int travelTimeMinsNoTraffic;
	private String avoidReason;
	private Description_Mp3s[] description_mp3s;
	private Time_Saving_Mp3s[] time_saving_mp3s;
	/**
	 * The array is stored exactly as passed to setSortedPoints, and nothing here sorts it, so the
	 * order is whatever the caller supplied.
	 */
	private Point[] sortedPoints;
	
	public String getAlerts() {
		return alerts;
	}
	public void setAlerts(String alerts) {
		this.alerts = alerts;
	}
	public AnnotationGeoPoint getAnnotationGeoPoint() {
		return annotationGeoPoint;
	}
	public void setAnnotationGeoPoint(AnnotationGeoPoint annotationGeoPoint) {
		this.annotationGeoPoint = annotationGeoPoint;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public Incidents[] getIncidents() {
		return incidents;
	}
	public void setIncidents(Incidents[] incidents) {
		this.incidents = incidents;
	}
	public double getLengthKM() {
		return lengthKM;
	}
	public void setLengthKM(double lengthKM) {
		this.lengthKM = lengthKM;
	}
	/**
	 * Converts on every call rather than storing a second field, so it always follows the last
	 * setLengthKM. For example, 10 km gives 10 × 0.621371 = 6.21371 miles.
	 */
	public double getLengthMI() {
		return lengthKM * 0.621371;
	}
	public Polylines[] getPolylines() {
		return polylines;
	}
	public void setPolylines(Polylines[] polylines) {
		this.polylines = polylines;
	}
	public int getTravelTimeMins() {
		return travelTimeMins;
	}
	public void setTravelTimeMins(int travelTimeMins) {
		this.travelTimeMins = travelTimeMins;
	}
	public void setTravelTimeMinsNoTraffic(int travelTimeMinsNoTraffic) {
		this.travelTimeMinsNoTraffic = travelTimeMinsNoTraffic;
	}
	public int getTravelTimeMinsNoTraffic() {
		return travelTimeMinsNoTraffic;
	}
	public void setAvoidReason(String avoidReason) {
		this.avoidReason = avoidReason;
	}
	public String getAvoidReason() {
		return avoidReason;
	}
	public void setDescription_mp3s(Description_Mp3s[] description_mp3s) {
		this.description_mp3s = description_mp3s;
	}
	public Description_Mp3s[] getDescription_mp3s() {
		return description_mp3s;
	}
	public void setTime_saving_mp3s(Time_Saving_Mp3s[] time_saving_mp3s) {
		this.time_saving_mp3s = time_saving_mp3s;
	}
	public Time_Saving_Mp3s[] getTime_saving_mp3s() {
		return time_saving_mp3s;
	}
	public void setSortedPoints(Point[] sortedPoints) {
		this.sortedPoints = sortedPoints;
	}
	public Point[] getSortedPoints() {
		return sortedPoints;
	}
}
