/*
 * Renders one list row per NotificationData from the array given at construction, reusing inflated
 * rows through a NotificationHolder kept as the view tag. Each row shows an active checkbox, the
 * route name, the enabled days and the start time converted by Utilities.convertArmyTime. The
 * checkbox flips the active flag and sends the update on a new thread. A long press offers toggle,
 * edit or delete, and a plain click opens NotificationCentreAddOrEditActivity with the
 * notification as an extra, using request code 1 so NotificationCentreActivity refetches on
 * success.
 */
package com.ixbenix.rock95.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbenix.rock95.android.json.NotificationData;

@SuppressWarnings("deprecation")
public class NotificationAdapter extends ArrayAdapter<NotificationData> {

	Context context;
	int layoutResourceId;
	NotificationData data[] = null;
	/**
	 * getView overwrites this on every call, so it refers to the most recently bound row.
	 */
	public NotificationHolder holder = null;

	public NotificationAdapter(Context context, int layoutResourceId,
			NotificationData[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;

		holder = null;

		// A null convertView means a new row, which is inflated and has its child views looked up
		// once. A recycled row gets them from its tag.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new NotificationHolder();
			
			holder.notificationEnabled = (CheckBox)row.findViewById(R.id.cb_notification_enabled);
			holder.notificationRouteName = (TextView)row.findViewById(R.id.tv_notification_route_name);
			holder.notificationDaysEnabled = (TextView)row.findViewById(R.id.tv_notification_days_enabled);
			holder.notificationTime = (TextView)row.findViewById(R.id.tv_notification_time_enabled);
			holder.notificationContent = (LinearLayout)row.findViewById(R.id.notification_content);
			row.setTag(holder);
			
		} else {

			holder = (NotificationHolder) row.getTag();
		}

		// Row listeners below are reattached on every bind and capture this notification, so a
		// recycled row acts on its current item.
		final NotificationData notification = data[position];
		
		final String time = Utilities.convertArmyTime(notification.getStartTime());
		
		holder.notificationEnabled.setChecked(notification.getActive());
		holder.notificationRouteName.setText(notification.getRouteName());
		
		String daysEnabled = "";
		
		if(notification.getMonday())
			daysEnabled += "Mon, ";
		if(notification.getTuesday())
			daysEnabled += "Tue, ";
		if(notification.getWednesday())
			daysEnabled += "Wed, ";
		if(notification.getThursday())
			daysEnabled += "Thu, ";
		if(notification.getFriday())
			daysEnabled += "Fri, ";
		if(notification.getSaturday())
			daysEnabled += "Sat, ";
		if(notification.getSunday())
			daysEnabled += "Sun";
		
		// The trailing "." removes the last separator. Mon and Fri give "Mon, Fri, ." and then
		// "Mon, Fri". Sunday alone gives "Sun." and then "Sun". No days gives "." and then an
		// empty string.
		daysEnabled+=".";
		daysEnabled = daysEnabled.replace(", .", "");
		daysEnabled = daysEnabled.replace(".", "");
		
		holder.notificationDaysEnabled.setText(daysEnabled);
		holder.notificationTime.setText(time);
		
		holder.notificationEnabled.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) { 
				// The local flag is flipped before the server call. On TAException the error is
				// only printed and the flipped state stays.
				notification.setActive(!notification.getActive());
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							ServerDelegate.updateNotificationRequest(notification);
						} catch (TAException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});
		
		
		
		// On long click - show popup
		holder.notificationContent.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(TAContext.getCurrentActivity());
				// The first label reflects the current state, and item indices 0, 1 and 2 select
				// the switch cases below.
				builder.setTitle(notification.getRouteName()+" (" + time + ")").setItems(new String[] {
						"Turn Notification " + (notification.getActive() ? "Off" : "On"),
						"Edit Notification", "Delete Notification" }, new DialogInterface.OnClickListener() {
							 
							   public void onClick(DialogInterface dialog, int item) {

								   switch(item){
								   	case 0: {
								   		notification.setActive(!notification.getActive());
								   		new Thread(new Runnable() {
											
											@Override
											public void run() {
												try {
													ServerDelegate.updateNotificationRequest(notification);
													// After the update, the list is refetched so the
													// displayed rows match the server.
													new NotificationCentreActivity.ReadNotificationTask().execute();
												} catch (TAException e) {
													e.printStackTrace();
												}
											}
										}).start();
								   		break;
								   	}	
								   	case 1: {
								   		//Intent to addoredit
								   		Intent intent = new Intent(TAContext.getAppContext(), NotificationCentreAddOrEditActivity.class);
										intent.putExtra("notificationObject", notification);
										((NotificationCentreActivity)TAContext.getCurrentActivity()).startActivityForResult(intent, 1);
								   		break;
								   	}
								   	case 2: {
									   	new Thread(new Runnable() {
											
											@Override
											public void run() {
												try {
													ServerDelegate.deleteNotificationRequest(notification);
													new NotificationCentreActivity.ReadNotificationTask().execute();
													// The toast runs after the delete call returns
													// without a TAException.
													GUIUtilities.showText("Deleting notification setting...", Toast.LENGTH_SHORT);
												} catch (TAException e) {
													e.printStackTrace();
												}
												
											}
										}).start();
								   		break;
								   	}
								   }
							   }
						});
				
				builder.create().show();
				return true;
			}
		});
		
		// On click on main content - go to edit
		holder.notificationContent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Intent to AddOrEdit
				Intent intent = new Intent(TAContext.getAppContext(), NotificationCentreAddOrEditActivity.class);
				intent.putExtra("notificationObject", notification);
				((NotificationCentreActivity)TAContext.getCurrentActivity()).startActivityForResult(intent, 1);
			}
		});

		
		return row;
	}

	/**
	 * Caches a row's child views so recycled rows skip findViewById.
	 */
	static class NotificationHolder {
		CheckBox notificationEnabled;
		TextView notificationRouteName;
		TextView notificationDaysEnabled;
		TextView notificationTime;
		LinearLayout notificationContent;
	}
}
