/*
 * Carries the result of adding a route profile: the new profile id, an error message, and a Vector
 * of Point values stored as given.
 */
package com.ixbenix.rock95.android.json;

import com.ixbenix.rock95.android.Point;

import java.util.Vector;

public class AddRouteProfileResponse {
	private String profile_Id;
	private String error_msg;

	private Vector<Point> sortedPoints;
	
	public String getProfile_Id() {
		return profile_Id;
	}
	public void setProfile_Id(String profile_Id) {
		this.profile_Id = profile_Id;
	}
	public String getError_msg() {
		return error_msg;
	}
	public void setError_msg(String error_msg) {
		this.error_msg = error_msg;
	}
	
	/**
	 * Only a message that is both non-null and non-empty counts as an error. For example, null
	 * gives false, "" gives false and "Route not found" gives true.
	 */
	public boolean hasError() {
		return (error_msg != null && !"".equals(error_msg));
	}

	public void setSortedPoints(Vector<Point> sortedPoints) {
		this.sortedPoints = sortedPoints;
	}

	public Vector<Point> getSortedPoints() {
		return sortedPoints;
	}
}
