/*
 * Holds a request to add a route profile. Its one field, add_route_profile_request, wraps an Inner
 * object carrying the destination id, route id, profile name, phone id, app version and a hidden
 * flag. The wrapper builds its Inner eagerly, so callers can fill in values through
 * getAdd_route_profile_request() without constructing one.
 */
package com.ixbenix.rock95.android.json;

public class AddRouteProfileRequest {
	private Inner add_route_profile_request = new Inner();

	public Inner getAdd_route_profile_request() {
		return add_route_profile_request;
	}

	public void setAdd_route_profile_request(Inner add_route_profile_request) {
		this.add_route_profile_request = add_route_profile_request;
	}

	/**
	 * Inner is a non-static inner class, so each instance holds a reference to an outer
	 * AddRouteProfileRequest. A replacement must be built as outer.new Inner() before it is passed
	 * to the setter.
	 */
	public class Inner {
		String destination_id;
		String app_version;
		String phone_id;
		String name;
		String route_id;
		/**
		 * hidden is a primitive boolean, so it reads false unless setHidden(true) is called. Its
		 * getter uses the get prefix rather than is.
		 */
		boolean hidden;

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

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getRoute_id() {
			return route_id;
		}

		public void setRoute_id(String route_id) {
			this.route_id = route_id;
		}

		public boolean getHidden() {
			return hidden;
		}

		public void setHidden(boolean hidden) {
			this.hidden = hidden;
		}

	}
}
