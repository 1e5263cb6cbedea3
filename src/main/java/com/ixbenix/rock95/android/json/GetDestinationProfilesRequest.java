/*
 * Builds a destination profiles request: the wrapper eagerly creates one Inner holding app
 * version, phone id and the only_community_destinations flag, all as strings. Because of this, the
 * getter returns a usable Inner until a setter replaces it.
 */
package com.ixbenix.rock95.android.json;

public class GetDestinationProfilesRequest {

	private Inner get_destinations_request = new Inner();

	public void setGet_destinations_request(Inner get_destination_profiles) {
		this.get_destinations_request = get_destination_profiles;
	}

	public Inner getGet_destinations_request() {
		return get_destinations_request;
	}

	public class Inner {

		private String app_version;

		private String phone_id;

		/**
		 * The flag is a string, not a boolean, so any text the caller sets, including null, is
		 * kept as is.
		 */
		private String only_community_destinations;

		public String getApp_version() {
			return app_version;
		}

		public void setApp_version(String app_version) {
			this.app_version = app_version;
		}

		public String getPhone_id() {
			return phone_id;
		}

		public void setPhone_id(String phone_id) {
			this.phone_id = phone_id;
		}
		public void setOnly_community_destinations(
				String only_community_destinations) {
			this.only_community_destinations = only_community_destinations;
		}

		public String getOnly_community_destinations() {
			return only_community_destinations;
		}

	}

}
