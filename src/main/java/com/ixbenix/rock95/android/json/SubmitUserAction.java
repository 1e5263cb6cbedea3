/*
 * Wraps one submit-user-action request that carries app version, phone id, button name and a
 * not-interested reason, all plain strings with accessors.
 */
package com.ixbenix.rock95.android.json;

public class SubmitUserAction {

	/**
	 * Created when the object is, so the getter returns a usable request before any setter call.
	 * It becomes null only if null is passed to the setter.
	 */
	private SubmitUserActionRequest submit_user_action_request = new SubmitUserActionRequest();
	
	
	public void setSubmit_user_action_request(
			SubmitUserActionRequest submit_user_action_request) {
		this.submit_user_action_request = submit_user_action_request;
	}


	public SubmitUserActionRequest getSubmit_user_action_request() {
		return submit_user_action_request;
	}



	/**
	 * This is a non-static inner class, so each instance is bound to an enclosing
	 * SubmitUserAction, and code outside must write outer.new SubmitUserActionRequest() to create
	 * one.
	 */
	public class SubmitUserActionRequest
	{
		String app_version;
		String phone_id;
		String buttonname;
		String notinterestedreason;
		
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
		public String getButtonname() {
			return buttonname;
		}
		public void setButtonname(String buttonname) {
			this.buttonname = buttonname;
		}
		public void setNotinterestedreason(String notinterestedreason) {
			this.notinterestedreason = notinterestedreason;
		}
		public String getNotinterestedreason() {
			return notinterestedreason;
		}
		
	}
}
