/*
 * Wraps a single mp3 string, set and read through a plain setter and getter.
 */
package com.ixbenix.rock95.android.json;

public class StatusMP3s {
	private String mp3;

	public void setMp3(String mp3) {
		this.mp3 = mp3;
	}

	public String getMp3() {
		return mp3;
	}
}
