/*
 * Holds a delete-route-profile request. Its delete_route_profiles_request field wraps an Inner
 * with the profile id, app version and phone id, and it is created eagerly.
 */
package com.ixbenix.rock95.android.json;

public class DeleteRouteProfileRequest {

	private Inner delete_route_profiles_request = new Inner();

	public Inner getDelete_route_profiles_request() {
		return delete_route_profiles_request;
	}

	public void setDelete_route_profiles_request(Inner delete_route_profiles_request) {
		this.delete_route_profiles_request = delete_route_profiles_request;
	}

	/**
	 * Non-static inner class with package-private fields, so code in this package can read or
	 * write them directly as well as through the accessors.
	 */
	public class Inner {

		String profile_id;
		String app_version;
		String phone_id;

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

		public String getProfile_id() {
			return profile_id;
		}

		public void setProfile_id(String profile_id) {
			this.profile_id = profile_id;
		}
	}

}
