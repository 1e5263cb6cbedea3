/*
 * Turns incoming C2DM push messages into traffic-alert notifications. onReceive acts only on the
 * RECEIVE action and passes the "payload" extra, a JSON string, to createNotification. That method
 * parses the payload with Gson into a PushNotificationResponse and builds an Intent to
 * WelcomeActivity carrying the message; when a profile id is present, it also adds route details
 * and a formatted travel time. A notification is posted only while the current time is earlier
 * than the payload's timeout.
 */
package com.ixbenix.rock95.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.ixbenix.rock95.android.json.PushNotificationResponse;

public class C2DMMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.w("C2DM", "Message Receiver called");
		if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            Log.w("C2DM", "Received message");
            String notification = intent.getStringExtra("payload");
            Log.w("C2DM", notification);
            	createNotification(context, notification);
        }
	}
	
	
	private void createNotification(Context context, String notification) {
		Notification.Builder notificationBuilder = null;
    	Notification notif = null;
		// Used as the notify id: 1 on the Jelly Bean path, 0 on the older path, so each new alert
		// replaces the previous one shown on the same path.
		int notifcationCode = 0;
		Gson gson = new Gson();
		java.util.Date newDate = new java.util.Date();		
		PushNotificationResponse notificationResponse = gson.fromJson(notification, PushNotificationResponse.class);
		Log.d("C2DM", "JSON string = " + notification);		
		Intent intent = new Intent(context, WelcomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("notificationMessage", notificationResponse.getMessage());
		if (notificationResponse.getProfileId() != null) {
			try {
				intent.putExtra("notificationProfileId", notificationResponse.getProfileId());
				intent.putExtra("notificationRouteName", notificationResponse.getRouteName());
				intent.putExtra("notificationIsFavourite", notificationResponse.getIsFavourite());
				// Travel time is a whole number of minutes in a string. "135" gives 135/60=2 and
				// 2%24=2, so "2 hr 15 min"; "45" gives "45 min"; "1500" gives 25%24=1, so "1 hr 0
				// min"; 0 or less stores the literal "null". A non-numeric or null value throws
				// NumberFormatException, which is caught, leaving the extras already added in
				// place.
				if (Integer.parseInt(notificationResponse.getTravelTime()) >= 1) {
					if ((Integer.parseInt(notificationResponse.getTravelTime()) / 60) % 24 >= 1) {
						intent.putExtra("notificationTravelTime", ((Integer.parseInt(notificationResponse.getTravelTime()) / 60) % 24) + " hr " + (Integer.parseInt(notificationResponse.getTravelTime()) % 60) + " min");
					} else {
						intent.putExtra("notificationTravelTime", (Integer.parseInt(notificationResponse.getTravelTime()) % 60) + " min");					
					}
				} else {
					intent.putExtra("notificationTravelTime", "null");
				}
			} catch (NullPointerException npe) {
				
			} catch (NumberFormatException nfe) {
				
			}
		}

	    // Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier pending intent with that
	    // code, so tapping any shown alert delivers the latest extras.
	    PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    // The timeout is read as epoch milliseconds and compared with the current time; expired
	    // messages are dropped without notice, and a null or non-numeric timeout throws out of
	    // onReceive.
	    if (newDate.getTime() < Long.parseLong(notificationResponse.getTimeout())) {
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		    	notificationBuilder = new Notification.Builder(context);
			    notificationBuilder.setSmallIcon(R.drawable.icon);
			    notificationBuilder.setContentTitle("Traffic Alert!");
			    notificationBuilder.setContentText(notificationResponse.getMessage());
			    notificationBuilder.setAutoCancel(true);
			    notificationBuilder.setContentIntent(pendingNotificationIntent);
			    notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
			    notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			    notif = new Notification.BigTextStyle(notificationBuilder)
			    .bigText(notificationResponse.getMessage())
			    .build();
			    notifcationCode = 1;
		    } else {
		    	// The older path shows the short message, while the Jelly Bean path shows the full
		    	// message in big-text style.
		    	notif = new Notification(R.drawable.icon, notificationResponse.getShortMessage(), System.currentTimeMillis());
		    	notif.defaults = Notification.DEFAULT_SOUND;
		    	notif.flags |= Notification.FLAG_AUTO_CANCEL;
		    	notif.setLatestEventInfo(context, "Traffic Alert!", notificationResponse.getShortMessage(), pendingNotificationIntent);
		    }
			    	
		    NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		    nm.notify(notifcationCode, notif);
	    }
	}	
}
