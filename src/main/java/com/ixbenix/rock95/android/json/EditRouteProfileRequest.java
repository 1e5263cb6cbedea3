/*
 * Holds a route-profile rename request. edit_route_profile_request wraps an Inner with the app
 * version, phone id, profile id and new name, and it is created eagerly so it can be filled in
 * through the getter.
 */
package com.ixbenix.rock95.android.json;

public class EditRouteProfileRequest {
	private Inner edit_route_profile_request = new Inner();

	public Inner getEdit_route_profile_request() {
		return edit_route_profile_request;
	}

	public void setEdit_route_profile_request(
			Inner edit_route_profile_request) {
		this.edit_route_profile_request = edit_route_profile_request;
	}

	/**
	 * Non-static inner class with package-private fields, so same-package code can bypass the
	 * accessors. All four fields are null until set.
	 */
	public class Inner {
		String app_version;
		String phone_id;
		String profile_id;
		String new_name;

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

		public String getNew_name() {
			return new_name;
		}

		public void setNew_name(String new_name) {
			this.new_name = new_name;
		}

	}
}
