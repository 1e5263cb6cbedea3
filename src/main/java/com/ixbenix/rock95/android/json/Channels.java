package com.ixbenix.rock95.android.json;

/**
 * A media channel: its name and its sections.
 */
public class Channels {
	private String name;
	/**
	 * Null, not an empty array, when the reply has no sections.
	 */
	private Sections[] sections;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Sections[] getSections() {
		return sections;
	}
}
