/*
 * Holds the master options reply as two levels of static nested classes. The wrapper points to
 * Get_master_options_response, which holds an array of Options, each with an option id and a phone
 * string. None of these is created by default, so the wrapper, the array and its entries can each
 * be null.
 */
package com.ixbenix.rock95.android.json;

public class MasterOptionsResponse {
	private Get_master_options_response get_master_options_response;

	public void setGet_master_options_response(
			Get_master_options_response get_master_options_response) {
		this.get_master_options_response = get_master_options_response;

	}

	public Get_master_options_response getGet_master_options_response() {
		return get_master_options_response;
	}

	public static class Get_master_options_response {
		private Options[] options;

		public void setOptions(Options[] options) {
			this.options = options;
		}

		public Options[] getOptions() {
			return options;
		}

		public static class Options {

			private String optionid;
			private String phone;

			public void setOptionid(String optionid) {
				this.optionid = optionid;
			}

			public String getOptionid() {
				return optionid;
			}

			public void setPhone(String phone) {
				this.phone = phone;
			}

			public String getPhone() {
				return phone;
			}
		}
	}
}
