/*
 * Wraps an array of RouteProfile values, which stays null until setProfiles is called.
 */
package com.ixbenix.rock95.android.json;

import com.ixbenix.rock95.android.RouteProfile;

public class GetRouteProfilesResponse {
	private RouteProfile[] profiles;

	public RouteProfile[] getProfiles() {
		return profiles;
	}

	public void setProfiles(RouteProfile[] profiles) {
		this.profiles = profiles;
	}
}
