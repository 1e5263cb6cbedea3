/*
 * Shows a station's media items as list rows and lets the user download an item's MP3 into the
 * public Podcasts folder through the system download manager. getView binds each recycled row
 * through a cached ViewHolder and sets a fresh click listener on every bind. A file name is built
 * from the item's title and creation time, both when enqueuing the download and when checking
 * whether the file already exists. Each download gets its own broadcast receiver, which hides the
 * row's controls when the download succeeds and then unregisters itself.
 */
package com.ixbenix.rock95.android.media;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixbenix.rock95.android.R;
import com.ixbenix.rock95.android.Utilities;
import com.ixbenix.rock95.android.json.Items;

import java.io.File;
import java.util.ArrayList;

public class ItemsArrayAdapter extends ArrayAdapter<Items> {
    private final Context context;
    private final ArrayList<Items> items;
    /**
     * Stays null below API 9; getView hides the download controls there so the click handler that
     * uses it cannot be reached.
     */
    private DownloadManager dm;
    /**
     * Id of the most recent enqueued download, overwritten by each click on any row.
     */
    private long enqueue;
    // Declare the preference manager, which will be initialized later
    SharedPreferences pref;
    
    public ItemsArrayAdapter(Context context, ArrayList<Items> items) {
        super(context, R.layout.list_layout_items, items);
        this.context = context;
        this.items = items;
        
        int sdkVersion = Build.VERSION.SDK_INT;
        // DownloadManager exists only from API 9, so the service is looked up only on those
        // versions.
        if (sdkVersion >= 9)
        	dm = (DownloadManager) context.
    			 getSystemService(Context.DOWNLOAD_SERVICE);
        
        // Initialize the preference manager variable
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	ViewHolder clickHolder = null;
        // A new row is inflated only when there is no view to recycle; its child views are looked
        // up once and kept in the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_layout_items, parent, false);
            
            ViewHolder holder = new ViewHolder();
            
            holder.downloadProgressBar = (ProgressBar) convertView.findViewById(R.id.pb_download);
            holder.downloadButton = (ImageButton) convertView.findViewById(R.id.btn_download);
            holder.isPlayingImageView = (ImageView) convertView.findViewById(R.id.iv_is_playing);
            holder.itemTitleTextView = (TextView) convertView.findViewById(R.id.tv_title);
            holder.itemCreatedAtTextView = (TextView) convertView.findViewById(R.id.tv_created_at);
            holder.itemDurationTextView = (TextView) convertView.findViewById(R.id.tv_duration);
                    
            convertView.setTag(holder);
            
            clickHolder = holder;
        } else {
        	clickHolder = (ViewHolder) convertView.getTag();
        }
        
        clickHolder.downloadButton.setFocusable(false);
        
        final ViewHolder finalHolder = (ViewHolder) convertView.getTag();
        
        // The listener is replaced on every bind because a recycled view may now show a different
        // position, and the listener captures that position.
        finalHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
				Log.d("DOWNLOAD", "item click = " + position);
				
				// Only URLs containing ".mp3" start a download; any other item ignores the click.
				if (items.get(position).getUrl().contains(".mp3")) {
					// The button is swapped for the progress bar until the completion broadcast
					// arrives.
					finalHolder.downloadButton.setVisibility(View.INVISIBLE);
					finalHolder.downloadProgressBar.setVisibility(View.VISIBLE);
					String resourceName = (items.get(position).getTitle()
							+ items.get(position).getCreatedAt());
					
					// Every run of non-alphanumeric characters is removed, so title "Ep 2!" with
					// created-at "123" becomes "Ep2123" and then "ta_Ep2123.mp3".
					resourceName = resourceName.replaceAll("[^a-zA-Z0-9]+", "");
					resourceName = resourceName.replaceAll("-","");
					resourceName = "ta_" + resourceName + ".mp3";
					
					Log.d("DOWNLOAD", "downloading...");
					Log.d("DOWNLOAD", "title - " + items.get(position).getTitle());
					Log.d("DOWNLOAD", position + " - " + items.get(position).getUrl());
					Log.d("DOWNLOAD", "resourceName - " + resourceName);
					
					DownloadManager.Request request = new DownloadManager.Request(
					        Uri.parse(items.get(position).getUrl()));
	
					request.setAllowedOverRoaming(false);
					
					request.setTitle(items.get(position).getTitle());
					
					// This directory and name must match the existence check further down, or a
					// finished download would still show its button.
					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PODCASTS, resourceName);
					
					enqueue = dm.enqueue(request);
	
					SharedPreferences.Editor PrefEdit = pref.edit();
					
					// Only the latest id is kept under this key; a second download overwrites the
					// first.
					PrefEdit.putLong("DOWNLOAD_ID", enqueue);
	
					// Commit the edits!
					PrefEdit.commit();
					
					// A local copy is captured because the enqueue field changes with later
					// clicks, and the receiver must keep matching its own download.
					final long downloadId = enqueue;
					BroadcastReceiver receiver = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							Log.d("DOWNLOAD", "onReceive()...");
							String action = intent.getAction();
							
							// Each row's receiver answers only its own download's completion.
							if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)
									&& intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0) == downloadId) {
								Log.d("DOWNLOAD", "download completed...");
	
							    DownloadManager.Query query = new DownloadManager.Query();
							    query.setFilterById(downloadId);
							    Cursor c = dm.query(query);
							    
							    // If the download row is missing or its status is not successful,
							    // the progress bar stays visible, but the receiver is still
							    // unregistered.
							    if (c.moveToFirst()) {
							        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
							        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
							        	finalHolder.downloadButton.setVisibility(View.GONE);
										finalHolder.downloadProgressBar.setVisibility(View.GONE);
							        }
							    }
							    // Unregistering removes the receiver for both filters it was
							    // registered with.
							    ItemsArrayAdapter.this.context.unregisterReceiver(this);
							} else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
								Log.d("DOWNLOAD", "notification clicked...");
								Intent i = new Intent();
						        i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
						        // The receiver's context need not be an Activity, so the downloads
						        // screen is started in a new task.
						        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						        context.startActivity(i);
							}
						}
					};
					// One receiver is registered for each of the two actions; it is unregistered
					// once its download completes.
					ItemsArrayAdapter.this.context.registerReceiver(receiver, new IntentFilter(
							DownloadManager.ACTION_DOWNLOAD_COMPLETE));
					ItemsArrayAdapter.this.context.registerReceiver(receiver, new IntentFilter(
							DownloadManager.ACTION_NOTIFICATION_CLICKED));
				}
			}
        });
                
        // The file name is rebuilt the same way as in the click handler, so a row whose MP3 is
        // already on disk shows no download controls.
        String resourceName = (items.get(position).getTitle()
				+ items.get(position).getCreatedAt());
				
		resourceName = resourceName.replaceAll("[^a-zA-Z0-9]+", "");
		resourceName = resourceName.replaceAll("-","");
		resourceName = "ta_" + resourceName + ".mp3";
		
		File file = new File(Environment.getExternalStoragePublicDirectory(
	              Environment.DIRECTORY_PODCASTS), resourceName);
		
		if (file.exists()) {
			finalHolder.downloadProgressBar.setVisibility(View.GONE);
        	finalHolder.downloadButton.setVisibility(View.GONE);
		} else {
			// INVISIBLE keeps the progress bar's space in the layout while only the button is
			// shown.
			finalHolder.downloadProgressBar.setVisibility(View.INVISIBLE);
        	finalHolder.downloadButton.setVisibility(View.VISIBLE);
		}
		
		// The playing indicator is shown when the item's title matches the current media title,
		// ignoring case.
		if (items.get(position).getTitle().equalsIgnoreCase(CurrentMediaPlayer.getMediaTitle()))
			finalHolder.isPlayingImageView.setVisibility(View.VISIBLE);
		else
			finalHolder.isPlayingImageView.setVisibility(View.GONE);

        finalHolder.itemTitleTextView.setText(items.get(position).getTitle());
        finalHolder.itemCreatedAtTextView.setText(Utilities.getDate(items
        		.get(position).getCreatedAt(), "MMM dd, yyyy 'at' hh:mma zzz"));
        // A duration of zero or less clears the text, so a recycled row does not keep the previous
        // item's duration.
        if (items.get(position).getDuration() > 0)
        	finalHolder.itemDurationTextView.setText(Utilities.formatIntoHHMMSS(items
        		.get(position).getDuration()));
        else
        	finalHolder.itemDurationTextView.setText("");
        
        
        int sdkVersion = Build.VERSION.SDK_INT;
        // Applied last, so it overrides the file check above on devices without DownloadManager.
        if (sdkVersion < 9) {
        	finalHolder.downloadProgressBar.setVisibility(View.GONE);
        	finalHolder.downloadButton.setVisibility(View.GONE);
        }
        
        return convertView;
    }
	
	/**
	 * Caches one row's child views in the view's tag so a recycled row skips findViewById.
	 */
	static class ViewHolder {
        TextView itemTitleTextView;
        TextView itemCreatedAtTextView;
        TextView itemDurationTextView;
        ProgressBar downloadProgressBar;
        ImageButton downloadButton;
        ImageView isPlayingImageView;
    }
}
