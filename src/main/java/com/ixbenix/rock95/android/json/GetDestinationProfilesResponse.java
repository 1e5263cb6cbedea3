/*
 * Carries two arrays of DestinationProfile, one for user destinations and one for community
 * destinations. Both stay null until their setters run, so readers should check for null before
 * iterating.
 */
package com.ixbenix.rock95.android.json;

public class GetDestinationProfilesResponse {

	private DestinationProfile[] user_destinations;

	private DestinationProfile[] community_destinations;

	public void setUser_destinations(DestinationProfile[] user_destinations) {
		this.user_destinations = user_destinations;
	}

	public DestinationProfile[] getUser_destinations() {
		return user_destinations;
	}

	public void setCommunity_destinations(
			DestinationProfile[] community_destinations) {
		this.community_destinations = community_destinations;
	}

	public DestinationProfile[] getCommunity_destinations() {
		return community_destinations;
	}

}
