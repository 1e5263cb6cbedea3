package com.ixbenix.rock95.android.json;

/**
 * One clip to play, named under the key mp3.
 */
public class Mp3 {
	/**
	 * The field shares the class name because the reply key is also mp3.
	 */
	private String mp3;

	public void setMp3(String mp3) {
		this.mp3 = mp3;
	}

	public String getMp3() {
		return mp3;
	}
}
