package com.ixbenix.rock95.android.json;

/**
 * Reply to a route profile rename; a null or empty error_msg means success.
 */
public class EditRouteProfileResponse {
	/**
	 * Check both null and empty, since either means success.
	 */
	private String error_msg;

	public String getError_msg() {
		return error_msg;
	}
}
