/*
 * Builds a master options request: the wrapper eagerly creates one GetMasterOptionsRequest holding
 * app version, phone id and an option type, all as strings.
 */
package com.ixbenix.rock95.android.json;

public class MasterOptionsRequest {
	private GetMasterOptionsRequest get_master_options_request = new GetMasterOptionsRequest();

	public void setGet_master_options_request(
			GetMasterOptionsRequest get_master_options_request) {
		this.get_master_options_request = get_master_options_request;
	}

	public GetMasterOptionsRequest getGet_master_options_request() {
		return get_master_options_request;
	}

	public class GetMasterOptionsRequest {
		String app_version;
		String phone_id;
		/**
		 * No allowed values are checked for optiontype, so any string, including null, is
		 * accepted.
		 */
		String optiontype;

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

		public String getOptiontype() {
			return optiontype;
		}

		public void setOptiontype(String optiontype) {
			this.optiontype = optiontype;
		}

	}
}
