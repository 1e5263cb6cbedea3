/*
 * Gathers the user's profile for sending. A caller fills the Inner returned by
 * getUser_profile_request() with the device id, current position, name, email, two social account
 * names and the picture's file name, and the outer object holds it under user_profile_request.
 */
package com.ixbenix.rock95.android.json;

/**
 * The user's profile, nested under user_profile_request and sent beside the picture upload.
 */
public class PostUserProfileRequest {
	/**
	 * Created together with the request, so the getter never returns null and repeated calls share
	 * one Inner.
	 */
	private Inner user_profile_request = new Inner();

	public Inner getUser_profile_request() {
		return user_profile_request;
	}

	public class Inner {
		private String app_version;
		private String device_id;
		private double lat;
		private double log;
		private String user_name;
		private String email;
		private String facebook_username;
		private String twitter_username;
		/**
		 * Holds only the picture's file name; the image bytes are not kept in this class.
		 */
		private String pic_file_name;

		public void setApp_version(String app_version) {
			this.app_version = app_version;
		}

		public void setDevice_id(String device_id) {
			this.device_id = device_id;
		}

		public void setLat(double lat) {
			this.lat = lat;
		}

		public void setLog(double log) {
			this.log = log;
		}

		public void setUser_name(String user_name) {
			this.user_name = user_name;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public void setFacebook_username(String facebook_username) {
			this.facebook_username = facebook_username;
		}

		public void setTwitter_username(String twitter_username) {
			this.twitter_username = twitter_username;
		}

		public void setPic_file_name(String pic_file_name) {
			this.pic_file_name = pic_file_name;
		}
	}
}
