/*
 * Holds an edit-destination request. edit_destination_request wraps an Inner that names the
 * destination by id and carries a new name, new address and new_lat/new_log pair, along with the
 * app version and phone id. The Inner is created eagerly so callers fill it in through the getter.
 */
package com.ixbenix.rock95.android.json;

public class EditDestinationProfileRequest {
	private Inner edit_destination_request = new Inner();

	public void setEdit_destination_request(Inner edit_destination_request) {
		this.edit_destination_request = edit_destination_request;
	}

	public Inner getEdit_destination_request() {
		return edit_destination_request;
	}

	/**
	 * Non-static inner class. Unset Strings stay null and unset new_lat/new_log stay 0.0, so
	 * nothing here separates a value left unchanged from one deliberately set to null or 0.0.
	 */
	public class Inner {
		private String app_version;
		private String phone_id;
		private String destination_id;
		private String new_name;
		private String new_address;
		private double new_lat;
		private double new_log;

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

		public String getDestination_id() {
			return destination_id;
		}

		public void setDestination_id(String destination_id) {
			this.destination_id = destination_id;
		}

		public String getNew_name() {
			return new_name;
		}

		public void setNew_name(String new_name) {
			this.new_name = new_name;
		}

		public String getNew_address() {
			return new_address;
		}

		public void setNew_address(String new_address) {
			this.new_address = new_address;
		}

		public double getNew_lat() {
			return new_lat;
		}

		public void setNew_lat(double new_lat) {
			this.new_lat = new_lat;
		}

		public double getNew_log() {
			return new_log;
		}

		public void setNew_log(double new_log) {
			this.new_log = new_log;
		}

	}

}
