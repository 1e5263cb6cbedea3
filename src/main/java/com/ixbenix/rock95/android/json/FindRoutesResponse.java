/*
 * Carries a route-search result: matched origin and destination addresses and points, candidate
 * origin and destination addresses each paired with a distances array, an error code and message,
 * a Routes array and a trafficLoaded flag. Each getter returns the stored reference, so arrays it
 * hands out can be changed in place by callers.
 */
package com.ixbenix.rock95.android.json;

public class FindRoutesResponse {

	/**
	 * Each candidate address array has a distances array beside it, but nothing in this class ties
	 * their lengths together. Code that reads them by a shared index must check both lengths
	 * first.
	 */
	private String[] candidateDestinationAddresses;
	private double[] candidateDestinationDistances;
	private String[] candidateOriginAddresses;
	private double[] candidateOriginDistances;
	private String errorCode;
	private String errorMessage;
	private String matchedDestinationAddress;
	private String matchedOriginAddress;
	private Routes[] routes;
	/**
	 * trafficLoaded is a primitive boolean that reads false when never set, and its getter uses
	 * the get prefix rather than is.
	 */
	private boolean trafficLoaded;
	/**
	 * Both matched-point fields, like every object field here, stay null until their setters run,
	 * so callers must check them for null before use.
	 */
	private MatchedDestinationPoint matchedDestinationPoint;
	private MatchedOriginPoint matchedOriginPoint;

	public String[] getCandidateDestinationAddresses() {
		return candidateDestinationAddresses;
	}

	public void setCandidateDestinationAddresses(
			String[] candidateDestinationAddresses) {
		this.candidateDestinationAddresses = candidateDestinationAddresses;
	}

	public void setCandidateDestinationDistances(
			double[] candidateDestinationDistances) {
		this.candidateDestinationDistances = candidateDestinationDistances;
	}

	public double[] getCandidateDestinationDistances() {
		return candidateDestinationDistances;
	}

	public String[] getCandidateOriginAddresses() {
		return candidateOriginAddresses;
	}

	public void setCandidateOriginAddresses(String[] candidateOriginAddresses) {
		this.candidateOriginAddresses = candidateOriginAddresses;
	}

	public void setCandidateOriginDistances(double[] candidateOriginDistances) {
		this.candidateOriginDistances = candidateOriginDistances;
	}

	public double[] getCandidateOriginDistances() {
		return candidateOriginDistances;
	}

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

	public String getMatchedDestinationAddress() {
		return matchedDestinationAddress;
	}

	public void setMatchedDestinationAddress(String matchedDestinationAddress) {
		this.matchedDestinationAddress = matchedDestinationAddress;
	}

	public String getMatchedOriginAddress() {
		return matchedOriginAddress;
	}

	public void setMatchedOriginAddress(String matchedOriginAddress) {
		this.matchedOriginAddress = matchedOriginAddress;
	}

	/**
	 * The elements have the same Routes type as FindAltRoutesResponse.getRoutes(), so code that
	 * handles routes can take the array from either response.
	 */
	public Routes[] getRoutes() {
		return routes;
	}

	public void setRoutes(Routes[] routes) {
		this.routes = routes;
	}

	public boolean getTrafficLoaded() {
		return trafficLoaded;
	}

	public void setTrafficLoaded(boolean trafficLoaded) {
		this.trafficLoaded = trafficLoaded;
	}

	public void setMatchedDestinationPoint(
			MatchedDestinationPoint matchedDestinationPoint) {
		this.matchedDestinationPoint = matchedDestinationPoint;
	}

	public MatchedDestinationPoint getMatchedDestinationPoint() {
		return matchedDestinationPoint;
	}

	public void setMatchedOriginPoint(MatchedOriginPoint matchedOriginPoint) {
		this.matchedOriginPoint = matchedOriginPoint;
	}

	public MatchedOriginPoint getMatchedOriginPoint() {
		return matchedOriginPoint;
	}

}
