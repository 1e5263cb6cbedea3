/*
 * Wraps an array of Channels, which stays null until setChannels is called.
 */
package com.ixbenix.rock95.android.json;

public class ResponseMediaChannelConfig {
	private Channels[] channels;

	public void setChannels(Channels[] channels) {
		this.channels = channels;
	}

	public Channels[] getChannels() {
		return channels;
	}
}
