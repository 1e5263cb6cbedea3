package com.ixbenix.rock95.android.json;

/**
 * The survey status (NEW_USER, LATER_USER, REGISTERED) sits one level down, under
 * get_user_registered_status_response.
 */
public class UserRegisteredStatusResponse {
	/**
	 * Null when the reply lacks this wrapper, so check it before reading user_status.
	 */
	private Get_user_registered_status_response get_user_registered_status_response;

	public Get_user_registered_status_response getGet_user_registered_status_response() {
		return get_user_registered_status_response;
	}

	public static class Get_user_registered_status_response {
		private String user_status;

		public String getUser_status() {
			return user_status;
		}
	}
}
