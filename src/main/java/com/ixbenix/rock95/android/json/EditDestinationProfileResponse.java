/*
 * Carries the result of a destination edit: the destination id and an error message. Unlike
 * AddRouteProfileResponse it has no hasError helper, so callers test error_msg themselves.
 */
package com.ixbenix.rock95.android.json;

public class EditDestinationProfileResponse {
	private String destination_id;
	private String error_msg;

	public String getDestination_id() {
		return destination_id;
	}

	public void setDestination_id(String destination_id) {
		this.destination_id = destination_id;
	}

	public String getError_msg() {
		return error_msg;
	}

	public void setError_msg(String error_msg) {
		this.error_msg = error_msg;
	}

}
