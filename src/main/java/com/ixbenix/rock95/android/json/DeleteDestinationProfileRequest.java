/*
 * Holds a delete-destination request. delete_destination_request wraps an Inner with the app
 * version, phone id and the destination id, and it is created eagerly so callers fill it in
 * through the getter.
 */
package com.ixbenix.rock95.android.json;

public class DeleteDestinationProfileRequest {
	private Inner delete_destination_request = new Inner();

	public void setDelete_destination_request(Inner delete_destination_request) {
		this.delete_destination_request = delete_destination_request;
	}

	public Inner getDelete_destination_request() {
		return delete_destination_request;
	}

	/**
	 * Non-static inner class, and all three of its String fields stay null until their setters
	 * run.
	 */
	public class Inner {
		private String app_version;
		private String phone_id;
		private String destination_id;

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

		public void setDestination_id(String destination_id) {
			this.destination_id = destination_id;
		}

		public String getDestination_id() {
			return destination_id;
		}

	}
}
