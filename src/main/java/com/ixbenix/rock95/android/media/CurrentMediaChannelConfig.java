/*
 * Holds the media channel tree (channels, their sections, stations and items) in one static array.
 * init first fills it from the JSON string stored in the local configurations, parsed with Gson.
 * It then starts a background thread that replaces the array with the server's copy; if the server
 * read throws TAException, the local copy stays. The getters walk the tree by index, so an
 * out-of-range index throws ArrayIndexOutOfBoundsException and an unset array throws
 * NullPointerException.
 */
package com.ixbenix.rock95.android.media;

import android.util.Log;

import com.google.gson.Gson;
import com.ixbenix.rock95.android.ServerDelegate;
import com.ixbenix.rock95.android.TAConfigurations;
import com.ixbenix.rock95.android.TAException;
import com.ixbenix.rock95.android.json.Channels;
import com.ixbenix.rock95.android.json.Items;
import com.ixbenix.rock95.android.json.ResponseMediaChannelConfig;
import com.ixbenix.rock95.android.json.Sections;
import com.ixbenix.rock95.android.json.Stations;

public class CurrentMediaChannelConfig {
	private static Channels[] channels;
	
	public static void init() {
		try {
			// read the locally stored configuration
			String responseString = TAConfigurations.getConfigurations().getString("MediaConfigChannels");
			Log.d("mediachannelconfigtag","local responseString = "+responseString);
			Gson gson = new Gson();
			Log.d("mediachannelconfigtag","1");
			ResponseMediaChannelConfig response  = gson.fromJson(responseString, ResponseMediaChannelConfig.class);
			Log.d("mediachannelconfigtag","2");
			setChannels( response.getChannels());
			Log.d("mediachannelconfigtag","3");
			
			
			// start thread to read from server
			Runnable r = new Runnable() {
				
				@Override
				public void run() {
					
					try {
						setChannels(ServerDelegate.readMediaChannelConfig());
					} catch (TAException e) {
						e.printStackTrace();
					}
					Log.d("mediachannelconfigtag","4");
				}
			};
			// The thread starts only after the local parse succeeds; any failure before this point
			// is caught below, so in that case neither copy is loaded.
			new Thread(r).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void setChannels(Channels[] channels) {
		CurrentMediaChannelConfig.channels = channels;
	}
	
	public static Channels[] getChannels() {
		return channels;
	}
	
	/**
	 * Returns whatever the channel holds, possibly null, which the channel list treats as the
	 * service being unavailable.
	 */
	public static Sections[] getSections(int channelIndex) {
		return channels[channelIndex].getSections();
	}
	public static Stations[] getStations(int channelIndex, int sectionIndex) {
		return channels[channelIndex].getSections()[sectionIndex].getStations();
	}
	public static Items[] getItems(int channelIndex, int sectionIndex, int stationIndex) {
		return channels[channelIndex].getSections()[sectionIndex].getStations()[stationIndex].getItems();
	}
}
