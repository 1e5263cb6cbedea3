package com.ixbenix.rock95.android.json;

/**
 * Reply to add_destination; unlike the edit reply, the new id comes under the camelCase key
 * destinationId.
 */
public class AddDestinationProfileResponse {
	/**
	 * Left null when the reply has no destinationId key.
	 */
	private String destinationId;

	public String getDestinationId() {
		return destinationId;
	}
}
