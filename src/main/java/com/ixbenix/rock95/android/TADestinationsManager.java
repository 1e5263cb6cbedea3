package com.ixbenix.rock95.android;

/**
 * Manages destinations (traffic points of interest).
 */
public class TADestinationsManager {

	/**
	 * Holds no state.
	 */
	public TADestinationsManager() {
		super();
		
	}
}
