/*
 * Holds a user-info request. Its add_user_info_request field wraps an AUIR object holding a device
 * id, an email, a set of social-profile strings and a twitter username. The wrapper builds its
 * AUIR at construction, so callers fill it in through getAdd_user_info_request(). Every String
 * field in AUIR starts as null except facebook_email, which the field initializer sets when the
 * object is built.
 */
package com.ixbenix.rock95.android.json;

public class AddUserInfoRequest {
	private AUIR add_user_info_request = new AUIR();

	public AUIR getAdd_user_info_request() {
		return add_user_info_request;
	}

	public void setAdd_user_info_request(AUIR add_user_info_request) {
		this.add_user_info_request = add_user_info_request;
	}

	/**
	 * AUIR is a non-static inner class, so it keeps a reference to its outer request. A
	 * replacement must be created as outer.new AUIR().
	 */
	public class AUIR {
		private String device_id;
		private String email;

		private String facebook_id;
		private String facebook_name;
		private String facebook_first_name;
		private String facebook_last_name;
		 private String facebook_link;
		 private String facebook_username;
		
		 private String facebook_gender;
		 private String facebook_locale;
		 
		 private String twitter_username;

		 // Built at construction time, before any username is set
		 private String facebook_email = facebook_username + "@facebook.com";

		
		
		public String getFacebook_first_name() {
			return facebook_first_name;
		}

		public void setFacebook_first_name(String facebook_first_name) {
			this.facebook_first_name = facebook_first_name;
		}

		public String getFacebook_link() {
			return facebook_link;
		}

		public void setFacebook_link(String facebook_link) {
			this.facebook_link = facebook_link;
		}

		public String getFacebook_username() {
			return facebook_username;
		}

		/**
		 * Setting the username does not recompute facebook_email. That value was fixed when AUIR
		 * was constructed, and only setFacebook_email changes it.
		 */
		public void setFacebook_username(String facebook_username) {
			this.facebook_username = facebook_username;
		}
		
		public String getFacebook_gender() {
			return facebook_gender;
		}

		public void setFacebook_gender(String facebook_gender) {
			this.facebook_gender = facebook_gender;
		}

		public String getFacebook_locale() {
			return facebook_locale;
		}

		public void setFacebook_locale(String facebook_locale) {
			this.facebook_locale = facebook_locale;
		}
		
		

		/**
		 * Returns the construction-time value until setFacebook_email is called, even if
		 * facebook_username was set afterwards.
		 */
		public String getFacebook_email() {
			return facebook_email;
		}

		public void setFacebook_email(String facebook_email) {
			this.facebook_email = facebook_email;
		}

	
		public String getTwitter_username() {
			return twitter_username;
		}

		public void setTwitter_username(String twitter_username) {
			this.twitter_username = twitter_username;
		}

		public String getDevice_id() {
			return device_id;
		}

		public void setDevice_id(String device_id) {
			this.device_id = device_id;
		}

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public void setFacebook_id(String facebook_id) {
			this.facebook_id = facebook_id;
		}

		public String getFacebook_id() {
			return facebook_id;
		}

		public void setFacebook_name(String facebook_name) {
			this.facebook_name = facebook_name;
		}

		public String getFacebook_name() {
			return facebook_name;
		}

		public void setFacebook_last_name(String facebook_last_name) {
			this.facebook_last_name = facebook_last_name;
		}

		public String getFacebook_last_name() {
			return facebook_last_name;
		}

	}
}
