package com.ixbenix.rock95.android.json;

/**
 * Server configuration as a list of name/value pairs under configs.
 */
public class AppConfigResponse {
	/**
	 * Null, not an empty array, when the reply has no configs key, so check before looping.
	 */
	private NameValuePair[] configs;

	public NameValuePair[] getConfigs() {
		return configs;
	}

	public static class NameValuePair {
		private String name;
		private String value;

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}
}
