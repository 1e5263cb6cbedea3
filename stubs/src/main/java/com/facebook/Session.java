// Stand-in for the Facebook SDK 3.x (com.facebook): the active sign-in session, which never opens since there is no Facebook sign-in here.
package com.facebook;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Session {

	private static Session activeSession;

	private final SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		public NewPermissionsRequest(Activity activity, List<String> permissions) {
		}
	}

	/**
	 * Creates a session when none is set, unlike the SDK, which returns null.
	 */
	public static Session getActiveSession() {
		if (activeSession == null)
			activeSession = new Session();
		return activeSession;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public List<String> getPermissions() {
		return permissions;
	}

	// As in the SDK, new permissions can be asked only of an open session.
	public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not currently open.");
	}

	@Override
	public String toString() {
		return "{Session state:" + state + ", permissions:" + permissions + "}";
	}
}
