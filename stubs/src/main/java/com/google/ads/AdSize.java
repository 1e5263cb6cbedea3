// Stand-in for AdMob (com.google.ads): the size of an ad.
package com.google.ads;

public final class AdSize {

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
