// Stand-in for the Facebook SDK 3.x (com.facebook): a Graph API request; the session is never open here, so it ends with an error response.
package com.facebook;

import android.os.Bundle;

public class Request {

	final Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	/**
	 * Keeps only the callback; the SDK uses the other arguments.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.callback = callback;
	}

	Response execute() {
		return new Response(null, new FacebookRequestError("Session provided to a Request in un-opened state."));
	}
}
