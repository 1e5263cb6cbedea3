/*
 * Holds the result of a route selection: candidate and matched origin and destination addresses
 * and points, the routes found, an error code and message, and whether traffic was loaded. Every
 * member is a plain getter or setter with no checks. Array setters store the array they are given,
 * and getters return that same reference, so changing a returned array changes this object.
 */
package com.ixbenix.rock95.android.json;

public class ResponseRouteSelection {
	/**
	 * The candidate address arrays and distance arrays are set separately, and nothing here checks
	 * that they line up or have equal lengths.
	 */
	private String[] candidateDestinationAddresses;
	private double[] candidateDestinationDistances;
	private String[] candidateOriginAddresses;
	private double[] candidateOriginDistances;
	/**
	 * errorCode and errorMessage are only stored, and no method here acts on them, so callers must
	 * check them before using the routes.
	 */
	private String errorCode;
	private String errorMessage;
	private String matchedDestinationAddress;
	private String matchedOriginAddress;
	/**
	 * This stays null until setRoutes is called, so check it before iterating.
	 */
	private Routes[] routes;
	/**
	 * This is a primitive, so an object never given a value reads false, the same as an explicit
	 * false.
	 */
	private boolean trafficLoaded;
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
		return this.candidateOriginDistances;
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
	public Routes[] getRoutes() {
		return routes;
	}
	public void setRoutes(Routes[] routes) {
		this.routes = routes;
	}
	public boolean getTrafficLoaded() {
		return this.trafficLoaded;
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
