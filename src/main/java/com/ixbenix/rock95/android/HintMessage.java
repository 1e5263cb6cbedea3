package com.ixbenix.rock95.android;

/**
 * The one hint waiting to be shown on the home screen. An empty type ("") means the hint has been
 * dismissed and nothing is pending.
 */
public class HintMessage {

	public static final String TYPE_SETUP_NOTIFICATION = "setup_notification";
	public static final String TYPE_EXPLAIN_TUTORIAL = "explain_tutorial";
	public static final String TYPE_WHATS_NEW = "whats_new";

	// A new session starts with the notification set-up hint pending.
	private static String currentHintMessageType = TYPE_SETUP_NOTIFICATION;

	public static boolean isEmpty() {
		// Null counts as empty as well as "".
		return currentHintMessageType == null || currentHintMessageType.length() == 0;
	}

	public static String getCurrentHintMessageType() {
		return currentHintMessageType;
	}

	/**
	 * Passing "" dismisses the pending hint; the value is static, so it lasts until the process
	 * ends.
	 */
	public static void setCurrentHintMessageType(String type) {
		currentHintMessageType = type;
	}
}
