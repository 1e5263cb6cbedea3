/*
 * Posts a status bar notification that announces a newer app version with default sound, vibration
 * and lights, and opens the configured download address in a viewing activity when tapped. The
 * texts combine the BrandName configuration entry with the version passed in.
 */
package com.ixbenix.rock95.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TANotifications {

	private static final int NEW_NOTIFICATION_ID = 1547;

	/**
	 * Every call posts under this fixed id, so a later announcement replaces the earlier one
	 * instead of stacking.
	 */
	private static final int NEW_VERSION_ID = 1;
	private static NotificationManager notificationManager;

	public static void notifyRunningApp(Activity runningActivity, Class<?> activityClass) {
	}
	
	public static void removeNotifyRunningApp() {
	}
	
	public static void notifyNewVersionNotification(String latestAppVersion) {
	    Context context = TAContext.getAppContext();
	    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    int icon = R.drawable.icon;        // icon from resources
	    CharSequence tickerText = "New " + TAConfigurations.getConfigurations().getString("BrandName") + " version available!";              // ticker-text
	    long when = System.currentTimeMillis();         // notification time
	
	    Notification notification = new Notification(icon, tickerText, when);
	        // the next two lines initialize the Notification, using the configurations above
	    notification.defaults |= Notification.DEFAULT_SOUND|
	    				Notification.DEFAULT_VIBRATE|
	    				Notification.DEFAULT_LIGHTS;
	    
	    // The notification is dismissed once the user taps it.
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	
	    CharSequence contentTitle = "New " + TAConfigurations.getConfigurations().getString("BrandName") + " version found: " + latestAppVersion;  // message title
	    CharSequence contentText = "Go to download site?";      // message text
	
	    String downloadURL = TAConfigurations.getConfigurations().getString("Latest_App_Version_Url");
	    
	    // An empty Latest_App_Version_Url entry falls back to a fixed address, so the intent
	    // always has a URI to open.
	    if ("".equals(downloadURL))
	    	downloadURL = "http://download.example";
	    
	    Intent notificationIntent = new Intent(Intent.ACTION_VIEW, 
		            Uri.parse(downloadURL));
	    // Required because the activity is started from the application context, which has no task
	    // of its own.
	    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    // Request code and flags are both 0, so the system may hand back an existing PendingIntent
	    // for an equal intent.
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	
	    
	    // the next two lines set the extended Notification parameters
	    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
	        // send the notification to the OS
	    notificationManager.notify(NEW_VERSION_ID, notification);
	
	}
}
