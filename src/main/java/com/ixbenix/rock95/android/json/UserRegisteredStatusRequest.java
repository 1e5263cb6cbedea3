/*
 * Wraps one request for a user's registered status, carrying an app version and a phone id. The
 * inner request is created up front, so it can be filled in through the getter straight away.
 */
package com.ixbenix.rock95.android.json;

public class UserRegisteredStatusRequest {

	
	/**
	 * This becomes null only if null is passed to the setter.
	 */
	private GetUserRegisteredStatusRequest get_user_registered_status_request = new GetUserRegisteredStatusRequest();
	
	
	public void setGet_user_registered_status_request(
			GetUserRegisteredStatusRequest get_user_registered_status_request) {
		this.get_user_registered_status_request = get_user_registered_status_request;
	}


	public GetUserRegisteredStatusRequest getGet_user_registered_status_request() {
		return get_user_registered_status_request;
	}



	/**
	 * This is a non-static inner class, so each new instance needs an enclosing
	 * UserRegisteredStatusRequest, as in outer.new GetUserRegisteredStatusRequest().
	 */
	public class GetUserRegisteredStatusRequest
	{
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
		
	}
}
