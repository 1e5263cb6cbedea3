// Stand-in for the Facebook SDK 3.x (com.facebook): the states of a sign-in session.
package com.facebook;

/**
 * Fewer states than the SDK, which also has opening and failed ones.
 */
public enum SessionState {
	CREATED, OPENED, OPENED_TOKEN_UPDATED, CLOSED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
