/*
 * Builds a request whose wrapper eagerly creates one Inner carrying a destination id, app version,
 * phone id and a favorites flag, all as strings. The wrapper field is named
 * get_route_profiles_request, the same name GetRouteProfilesRequest uses.
 */
package com.ixbenix.rock95.android.json;

public class GetPoisRequest {
	private Inner get_route_profiles_request = new Inner();

	public Inner getGet_route_profiles_request() {
		return get_route_profiles_request;
	}

	public void setGet_route_profiles_request(Inner get_route_profiles_request) {
		this.get_route_profiles_request = get_route_profiles_request;
	}

	public class Inner {
		/**
		 * These four fields have package access, so classes in this package can read them directly
		 * as well as through the accessors.
		 */
		String destination_id;
		String app_version;
		String phone_id;
		String only_favorites;

		public String getDestination_id() {
			return destination_id;
		}

		public void setDestination_id(String destination_id) {
			this.destination_id = destination_id;
		}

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

		public String getOnly_favorites() {
			return only_favorites;
		}

		public void setOnly_favorites(String only_favorites) {
			this.only_favorites = only_favorites;
		}
	}

}
