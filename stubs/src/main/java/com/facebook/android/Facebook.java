// Stand-in for the Facebook Android SDK (com.facebook.android): holds the app id and the access token the app gives it; no sign-in here.
package com.facebook.android;

public class Facebook {

	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long timestampInMsec) {
		accessExpires = timestampInMsec;
	}
}
