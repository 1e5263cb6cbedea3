/*
 * Holds one mp3 string, and PromptResponse keeps an array of these for each prompt.
 */
package com.ixbenix.rock95.android.json;

public class PromptMp3 {
	private String mp3;

	public void setMp3(String mp3) {
		this.mp3 = mp3;
	}

	public String getMp3() {
		return mp3;
	}
}
