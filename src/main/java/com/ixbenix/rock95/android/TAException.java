package com.ixbenix.rock95.android;

import android.util.Log;

/**
 * Exception thrown by the TrafficAdvisor Application. 
 * All TrafficAdvisor Application exception/errors thrown 
 * as a TAException and traced by TrafficAdvisor Logger.
 */
public class TAException extends Exception {

	/**
	 * Every constructor logs immediately, so creating the exception writes an error log even if it
	 * is never thrown.
	 */
	public TAException() {
		super();
		log();
	}
	
	public TAException(String detailMessage) {
		super(detailMessage);
		log();
	}

	public TAException(Throwable throwable) {
		super(throwable);
		log();
	}
	
	public TAException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		log();
	}
	
	
	/**
	 * Uses TAContext.LOG_TAG, which is null until TAContext.init has loaded the configuration.
	 */
	private void log() {
		Log.e(TAContext.LOG_TAG, getMessage(), this);
	}
	
	

}
