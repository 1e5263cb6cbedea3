/*
 * Holds a single mp3 string, the same shape as CallMp3, and it is null until set.
 */
package com.ixbenix.rock95.android.json;

public class Description_Mp3s {
	private String mp3;

	public void setMp3(String mp3) {
		this.mp3 = mp3;
	}

	public String getMp3() {
		return mp3;
	}
}
