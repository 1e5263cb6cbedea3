/*
 * Carries an alternative-routes result: an error code and message, a numeric status code with a
 * status message, an array of Routes, an array of StatusMP3s and an adjusted latitude/longitude
 * pair. The routes and statusMP3s arrays stay null until set, so callers must check for null
 * before iterating.
 */
package com.ixbenix.rock95.android.json;

public class FindAltRoutesResponse {

	private String errorCode;
	private String errorMessage;
	private Routes[] routes;
	/**
	 * statusCode is a primitive int and reads 0 when never set, whereas errorCode is a String and
	 * reads null.
	 */
	private int statusCode;
	private StatusMP3s[] statusMP3s;
	private String statusMessage;
	private double adjustedLatitude;
	private double adjustedLongitude;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Returns the stored array itself, so element changes a caller makes are seen by every later
	 * getRoutes() call.
	 */
	public Routes[] getRoutes() {
		return routes;
	}

	public void setRoutes(Routes[] routes) {
		this.routes = routes;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public StatusMP3s[] getStatusMP3s() {
		return statusMP3s;
	}

	public void setStatusMP3s(StatusMP3s[] statusMP3s) {
		this.statusMP3s = statusMP3s;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setAdjustedLatitude(double adjustedLatitude) {
		this.adjustedLatitude = adjustedLatitude;
	}

	public double getAdjustedLatitude() {
		return adjustedLatitude;
	}

	public void setAdjustedLongitude(double adjustedLongitude) {
		this.adjustedLongitude = adjustedLongitude;
	}

	public double getAdjustedLongitude() {
		return adjustedLongitude;
	}

}
