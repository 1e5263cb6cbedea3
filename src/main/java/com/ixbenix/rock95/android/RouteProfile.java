/*
 * Serializable route record that also carries whether its points must be fetched and a recency
 * stamp used for sorting. Both constructors set recentTime to -1, so an unstamped profile sorts
 * after any profile stamped with a non-negative time.
 */
package com.ixbenix.rock95.android;

import java.io.Serializable;

/**
 * A user route with the fields profile_id, name and is_favorite, along with
 * getters and setters. Profiles are ordered by most recent time first.
 */
public class RouteProfile implements Serializable, Comparable<RouteProfile> {
	private String profile_id;
	private String name;
	private boolean is_favorite;
	private boolean need_points;
	private long recentTime;

	public RouteProfile() {
		setRecentTime(-1);
	}

	public void changeName(String _name) {
		name = _name;
	}

	/**
	 * Constructor for full profile
	 */
	public RouteProfile(String profileID, String _name, boolean isFavorite) {
		profile_id = profileID;
		name = _name;
		is_favorite = isFavorite;
		// need_points is the inverse of the favourite flag at construction; the no-argument
		// constructor leaves it false.
		if (!isFavorite) {
			need_points = true;
		} else {
			need_points = false;
		}
		setRecentTime(-1);
	}

	
	/**
	 * User profile as string
	 */
	@Override
	public String toString() {
		// Pipe-separated form, e.g. "p1|Home|true"; need_points and recentTime are left out.
		return profile_id + "|" + name + "|" + (is_favorite ? "true" : "false");
	}

	public String getProfile_id() {
		return profile_id;
	}

	public void setProfile_id(String profile_id) {
		this.profile_id = profile_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isIs_favorite() {
		return is_favorite;
	}

	public void setIs_favorite(boolean is_favorite) {
		this.is_favorite = is_favorite;
	}

	public long getRecentTime() {
		return recentTime;
	}

	public void setRecentTime(long datetime) {
		this.recentTime = datetime;
	}

	@Override
	public int compareTo(RouteProfile o) {
		// Larger recentTime sorts first: 200 against 100 gives -1, 100 against 200 gives 1, equal
		// times give 0.
		int ret = 0;
		if (getRecentTime() != o.getRecentTime()) {
			if (getRecentTime() < o.getRecentTime()) {
				ret = 1;
			} else if (getRecentTime() > o.getRecentTime()) {
				ret = -1;
			}

		}
		return ret;
	}

	public void setNeed_points(boolean need_points) {
		this.need_points = need_points;
	}

	public boolean isNeed_points() {
		return need_points;
	}

}
