/*
 * Wraps an array of Pois that is null until setPois is called.
 */
package com.ixbenix.rock95.android.json;

public class PoisResponse {
	private Pois[] pois;

	public void setPois(Pois[] pois) {
		this.pois = pois;
	}

	public Pois[] getPois() {
		return pois;
	}
}
