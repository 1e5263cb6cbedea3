/*
 * Queues audio clips and plays them one at a time through one shared MediaPlayer, pausing or
 * muting other music while they play and restoring it once the queue runs dry. Callers pass lists
 * of mp3 names to processAlerts, the processMp3s overloads or processErrorAlerts; getAlert turns
 * each name into a bundled asset descriptor or a downloaded private-file stream, and
 * addClipsToClipsStack appends the results and calls playNext. The completion listener set up by
 * initPlayer keeps draining the queue, so initPlayer must run before anything plays or stops. All
 * state is static: throttling keeps per-id play times, and played ids and cookies collect in lists
 * that callers fetch later.
 */
package com.ixbenix.rock95.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.ixbenix.rock95.android.fragments.DriveModeFragmentActivity;
import com.ixbenix.rock95.android.fragments.SeeLiveTrafficFragmentActivity;
import com.ixbenix.rock95.android.json.CallMp3;
import com.ixbenix.rock95.android.json.Description_Mp3s;
import com.ixbenix.rock95.android.json.Mp3;
import com.ixbenix.rock95.android.json.PromptMp3;
import com.ixbenix.rock95.android.json.StatusMP3s;
import com.ixbenix.rock95.android.json.Time_Saving_Mp3s;
import com.ixbenix.rock95.android.media.CurrentMediaPlayer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

public class TAAlerts {
	/**
	 * One player serves every clip; it stays null until initPlayer runs.
	 */
	private static MediaPlayer player = null;
	private static AudioManager am;
	/**
	 * FIFO of clips, each an Integer raw resource id, AssetFileDescriptor, FileInputStream, String
	 * path or TrafficState.Alert popup marker; null entries are polled and skipped. The queue also
	 * serves as its own lock.
	 */
	private static Queue<Object> filesToPlay = new LinkedList<Object>();

	/**
	 * Alert id to last play time in ms; the extra key "globalPlayTime" holds the latest play of
	 * any alert.
	 */
	private static Hashtable<String, Long> _idTimeHash = new Hashtable<String, Long>();
	/**
	 * Cookie to the time in ms when it last arrived with an alert list; read by
	 * getAllPlayedAlerts.
	 */
	private static Hashtable<String, Long> _cookieTimeHash = new Hashtable<String, Long>();
	
	/**
	 * Created lazily by addPlayedAdIdentifier and swapped for a fresh list by
	 * getAndClearPlayedAdIdentifiers.
	 */
	private static ArrayList<String> playedAdIdentifiers;
	private static Object playedAdIdenetifiersLock = new Object();

	private static ArrayList<String> playedIds;
	private static Object playedIdsLock = new Object();

	/**
	 * pauseMusicIfPlaying sets at most one of these three flags per pause, and
	 * continueMusicIfPaused undoes them in the same priority order.
	 */
	private static boolean isCurrentMediaPlayerPaused = false;
	private static boolean isMusicPaused = false;
	private static boolean isMusicMuted = false;
	
	private static TrafficState.Alerts _lastAlerts;
	private static Object _lock = new Object(); 
	
	/**
	 * Last non-empty street name seen by processAlerts.
	 */
	private static String previousStreet = "";

	/**
	 * The queue is emptied before stopping so nothing further starts, then any music paused for
	 * the clips is restored; initPlayer must have run first.
	 */
	public static void stopAndClearPlayer() {
		clearFilesToPlay();
		player.stop();
		continueMusicIfPaused();
	}
	
	/**
	 * Clips play on the DTMF stream, whose volume is scaled from the ringer volume: with a factor
	 * of 1 and ring volume 5, the DTMF volume becomes ceil(5 + 0.5) = 6.
	 */
	public static void initPlayer(){
		am = (AudioManager) TAContext.getAppContext().getSystemService(Context.AUDIO_SERVICE);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_DTMF);
		double dVolFactor = am.getStreamMaxVolume(AudioManager.STREAM_DTMF) / am.getStreamMaxVolume(AudioManager.STREAM_RING);
		am.setStreamVolume(AudioManager.STREAM_DTMF, (int)Math.ceil((dVolFactor * am.getStreamVolume(AudioManager.STREAM_RING)) + .5), 0);

		// Runs after each clip; it either starts the next queued clip or, with the queue empty,
		// restores the music. It holds the queue lock so adders cannot interleave with this check.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			public void onCompletion(MediaPlayer mp) {
				synchronized(filesToPlay){
					if(!filesToPlay.isEmpty()) {
						playNext();
					} else {
						continueMusicIfPaused();
					}
				}
			}
		});
	}
	

	/**
	 * Restores music using whichever single strategy pauseMusicIfPlaying recorded, and clears that
	 * flag so a second call does nothing.
	 */
	private static void continueMusicIfPaused() {
		if (isCurrentMediaPlayerPaused) {
			isCurrentMediaPlayerPaused = false;
			CurrentMediaPlayer.startMedia();
			Log.d("musictag", "current media player unpaused");
		} else if (isMusicPaused) {
			isMusicPaused = false;
			// The stock music service only gets a toggle command here, which resumes it because it
			// was paused by the earlier pause broadcast.
			Intent musicIntent = new Intent("com.android.music.musicservicecommand");
			musicIntent.putExtra("command", "togglepause");
			TAContext.getAppContext().sendBroadcast(musicIntent);
			Log.d("musictag", "music unpaused");
		} else if (isMusicMuted) {
			isMusicMuted = false;
			am.setStreamMute(AudioManager.STREAM_MUSIC, false);
			Log.d("musictag", "music unmuted");
		}
	}

	/**
	 * Acts only while some music is active and it has not already been muted or paused. It
	 * broadcasts a pause, waits one second for players to react, then records what worked: the
	 * app's own player is paused directly; if music is still active the music stream is muted;
	 * otherwise the broadcast succeeded.
	 */
	private static void pauseMusicIfPlaying() {
		if (am.isMusicActive() && !isMusicMuted && !isMusicPaused) {
			Intent musicIntent = new Intent("com.android.music.musicservicecommand");
			musicIntent.putExtra("command", "pause");
			TAContext.getAppContext().sendBroadcast(musicIntent);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (CurrentMediaPlayer.getInstance().isPlaying()) {
				isCurrentMediaPlayerPaused = true;
				Log.d("musictag", "current media player paused");
				CurrentMediaPlayer.pauseMedia();
			} else if (am.isMusicActive()) {
				isMusicMuted = true;
				am.setStreamMute(AudioManager.STREAM_MUSIC, false);
				am.setStreamMute(AudioManager.STREAM_MUSIC, true);
				Log.d("musictag", "music muted");
			} else {
				isMusicPaused = true;
				Log.d("musictag", "music paused");
			}
		}
	}

	/**
	 * Starts the next clip only when the player is idle; while a clip plays it sleeps 500 ms and
	 * retries recursively, holding the queue lock the whole time, so callers adding clips block
	 * until the player frees up. A clip that throws is logged and dropped, and the rest continue.
	 */
	private static void playNext() {
		try {
			synchronized(filesToPlay){
				if(!filesToPlay.isEmpty()) {
					if (! player.isPlaying()){
						Object object = filesToPlay.poll();
						if(object != null) {
							play(object);
						} else {
							playNext();
						}
					} else {
						try{
							Thread.sleep(500);
						}catch (Throwable e) {
						}// do nothing
						playNext();
					}
				}
			}
		} catch (Throwable t) {
			// OK no response - we just don't play this one and go on with the rest
			Log.e(TAContext.LOG_TAG, "Error playing next media file.", t);
			playNext();
		}
	}

	/**
	 * Any music is paused before the first clip starts, and reset returns the player to its idle
	 * state, which setDataSource requires. Each audio branch closes its descriptor or stream right
	 * after handing it to the player.
	 */
	private static void play(Object _toPlay) throws IOException {
		pauseMusicIfPlaying();

		player.reset();

		if(_toPlay instanceof Integer){
			int resid = (Integer) _toPlay;
			AssetFileDescriptor afd = TAContext.getAppContext().getResources().openRawResourceFd(resid);
			if(afd != null) {													
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				player.prepare();
				player.start();
			}
		} else if (_toPlay instanceof AssetFileDescriptor){
			AssetFileDescriptor afd = (AssetFileDescriptor) _toPlay;
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			player.prepare();
			player.start();
		} else if(_toPlay instanceof FileInputStream){
			FileInputStream fis = (FileInputStream) _toPlay;
			player.setDataSource(fis.getFD());
			fis.close();
			player.prepare();
			player.start();
		} else if (_toPlay instanceof String) {
			String path = (String) _toPlay;
			player.setDataSource(path);
			player.prepare();
			player.start();
		} else if (_toPlay instanceof TrafficState.Alert) {
			TrafficState.Alert alert = (TrafficState.Alert) _toPlay;
			Context currentActivity = TAContext.getCurrentActivity();
			
			String resourceName = alert.getBgimage();
			// Example: a bgimage of "jam.png" is looked up as drawable "jam"; an id of 0 means it
			// is not bundled, so the PNG is downloaded instead.
			if(!resourceName.equalsIgnoreCase("")){
				int dotIndex = alert.getBgimage().indexOf('.');
				if(dotIndex > 0){
					resourceName = resourceName.substring(0, dotIndex);
				}
				int pngResourceId = currentActivity.getResources().getIdentifier(resourceName, "drawable", currentActivity.getPackageName() );
				
				if (pngResourceId == 0) {
					// it's not a known resource - download it
					InternetUtilities.ensureFileDownloaded(alert.getBgimage(), InternetUtilities.FILE_TYPE.PNG);
				} 
							
				// The popup is only launched over the two traffic screens; elsewhere the image is
				// still fetched but nothing is shown.
				if (currentActivity instanceof SeeLiveTrafficFragmentActivity || currentActivity instanceof DriveModeFragmentActivity) {
					Intent intent = new Intent();
					intent.setClassName(((ContextWrapper) currentActivity).getBaseContext(), AlertActivity.class.getName());
					intent.putExtra("alert", (Serializable) _toPlay);
					intent.putExtra("pngResourceId", pngResourceId);
					currentActivity.startActivity(intent);
				}
			}
			// This runs inside playNext, which already holds the queue lock, so the next clip
			// starts without waiting for a completion callback.
			playNext();
		}
	}
	
	/**
	 * Appends in order and tries to start playback at once; if a clip is already playing, playNext
	 * makes this caller wait.
	 */
	public static void addClipsToClipsStack(Vector<Object> _clips){
		synchronized (filesToPlay) {
			filesToPlay.addAll(_clips);
			playNext();
		}
	}
	
	/**
	 * Same as addClipsToClipsStack for a single clip, including a null one, which is later
	 * skipped.
	 */
	public static void addClipToClipsStack(Object _clip){
		synchronized (filesToPlay) {
			filesToPlay.add(_clip);
			playNext();
		}
	}
	
	public static void clearFilesToPlay(){
		synchronized (filesToPlay) {
			filesToPlay.clear();
		}
	}

	/**
	 * Looks first for a bundled asset under audio/, then downloads the file into private storage
	 * and opens it from there; the name is URL-encoded first, so "Main St" becomes "Main+St". When
	 * the EnableTextToSpeechAlerts setting is on and the name has no ".mp3", that suffix is added
	 * in both lookups. An empty result falls through, and null comes back when neither source
	 * yields data. The caller owns the returned object; play() closes it.
	 */
	public static Object getAlert(String mp3Name) throws TAException {
        Object is = null;
        AssetManager manager = TAContext.getAppContext().getAssets();
        try {
            mp3Name = URLEncoder.encode(mp3Name, "UTF-8");
        } catch (IOException e)
        {
            Log.d(TAContext.LOG_TAG, "return null");
            return null;
        }
		try {
			String assetFileName = "audio/" + mp3Name;
			
			if(TAConfigurations.getConfigurations().getBoolean("EnableTextToSpeechAlerts") && !mp3Name.contains(".mp3")){
				AssetFileDescriptor afd = manager.openFd(assetFileName.concat(".mp3"));
				is = afd;
				if (afd.getLength() > 0) {
					return is;
				}
			}
			else
			{
				AssetFileDescriptor afd = manager.openFd(assetFileName);
				is = afd;
				if(afd.getLength() > 0){
					return is;
				}
			}
		}
		catch (IOException e) {}
		
		try {
			// ensure that the file is downloaded
			InternetUtilities.ensureFileDownloaded(mp3Name, InternetUtilities.FILE_TYPE.MP3);
			Log.d(TAContext.LOG_TAG, "try to play " + mp3Name);
			// load the alert file from the app's private files
			if(TAConfigurations.getConfigurations().getBoolean("EnableTextToSpeechAlerts") && !mp3Name.contains(".mp3")){
				is = TAContext.getAppContext().openFileInput(mp3Name.concat(".mp3"));
				Log.d(TAContext.LOG_TAG, "is.available() " + ((FileInputStream)is).available());
				if(((FileInputStream)is).available() > 0){
					return is;
				}
			} else {
				is = TAContext.getAppContext().openFileInput(mp3Name);
				Log.d(TAContext.LOG_TAG, "is.available() " + ((FileInputStream)is).available());
				if(((FileInputStream)is).available() > 0){
					return is;
				}
			}
		} catch (IOException e) {
		} 
		
		Log.d(TAContext.LOG_TAG, "return null");
		return null;
	}
	
	
	/**
	 * Returns false when the id list or alerts table is missing or empty, or when throttling finds
	 * nothing due; otherwise it returns true, even if nothing was queued or an exception was
	 * caught and logged. Playback mode skips throttling and leaves the last alert unchanged.
	 */
	public static boolean processAlerts(TrafficState.Alerts _alerts, boolean _isPlayBack, boolean hasCarTurned){
		boolean toReturn = true;
		try{
			if (TAConfigurations.getConfigurations().getBoolean("EnableCookies")) {
				setAlertsCookies(_alerts);
			}
			long time = (new Date()).getTime();
			int IDlength;
			boolean[] canPlayList;
			String[] IDs = _alerts.getAlertsIDList();
			String[] currentStreet = _alerts.getCurrentStreetList();
			if(IDs != null){
				if(_isPlayBack){
					
					// playback alert Ids should always be playable
					IDlength = IDs.length;
					canPlayList = new boolean[IDlength];
					
					for(int i=0; i<IDlength; i++){
						canPlayList[i] = true;
					}
				} else {
					// check if id matches list of watched id's
					canPlayList = getListOfAlertsRequiredToPlay(IDs, time);
					// The extra element at index IDs.length is the flag from
					// getListOfAlertsRequiredToPlay meaning no id is due.
					if(canPlayList[IDs.length]){
						return false;
					}
				}
				// create current alert
				Vector<Object> bodyAlert = new Vector<Object>();
				Vector<Object> headerAlert = new Vector<Object>();
				Vector<Object> footerAlert = new Vector<Object>();
				Vector<Object> fullAlert = new Vector<Object>();

				Hashtable<String, TrafficState.Alert> alertsHash;
				TrafficState.MP3[] headers = _alerts.getHeader_mp3();
				TrafficState.MP3[] footers = _alerts.getFooter_mp3();
				int i;
				// Header and footer names that fail to resolve stay in the list as nulls, which
				// playNext skips.
				if(headers != null){
					for(i = 0; i < headers.length; i++){
							Object alertMP3Obj = getAlert(headers[i].getMp3());
							headerAlert.addElement(alertMP3Obj);
					}
				}
								
				if(footers != null){
					for(i = 0; i < footers.length; i++){
							Object alertMP3Obj = getAlert(footers[i].getMp3());
							footerAlert.addElement(alertMP3Obj);
					}
				}
				
				IDlength = IDs.length;
				
				boolean ignoreWholeMP3 = true;

				if(((alertsHash = _alerts.getAlertsHash()) != null) && (!alertsHash.isEmpty())){
					
					TrafficState.MP3[] alertMP3s;
					
					// currentStreet is read with the same index as IDs, so it must have at least
					// as many entries.
					for (i = 0; i < IDlength; i++){
						if(currentStreet[i]!=null && !currentStreet[i].equalsIgnoreCase("") && !currentStreet[i].equalsIgnoreCase("null")) {
							if(previousStreet.equalsIgnoreCase("")) {
								previousStreet = currentStreet[i];
							}
							
							if (previousStreet.equalsIgnoreCase(currentStreet[i]) && !hasCarTurned ) {
									previousStreet = currentStreet[i];
							}
							previousStreet = currentStreet[i];
						}
						
						// An alert is left out of bodyAlert when any of its body mp3s cannot be
						// resolved; the Alert object goes in first so play() shows its popup ahead
						// of its clips.
						boolean isAlertComplete = true;
						Vector<Object> alertObj = new Vector<Object>();
						if (canPlayList[i]){
													TrafficState.Alert alert = alertsHash.get(IDs[i]);
													alertMP3s = alert.getBody_mp3();
													if(alertMP3s != null){
														ensureAlertDownloaded(alert);
														alertObj.add(alert);
														for(TrafficState.MP3 mp3 : alertMP3s){
															Object mp3Obj = getAlert(mp3.getMp3());
															if (mp3Obj == null) {
																isAlertComplete = false;
															}
															alertObj.add(mp3Obj);
														}
														ignoreWholeMP3 = false;
														addPlayedAdIdentifier(alert.getIdentifier());
														addPlayedId(alert.getIdentifier());
													}
						}
						if(isAlertComplete){
							bodyAlert.addAll(alertObj);
						}						
					}
					

					// Header and footer clips are only placed around a non-empty body.
					if(!bodyAlert.isEmpty()){
						// sequence header - body - footer
						fullAlert.addAll(headerAlert);
						fullAlert.addAll(bodyAlert);
						fullAlert.addAll(footerAlert);
					}
					// Clips are queued once at least one due alert had body mp3s.
					if(!ignoreWholeMP3){
						if(!_isPlayBack){
							setLastAlert(_alerts);
						}
						addClipsToClipsStack(fullAlert);
					}
				} else {
					toReturn = false;
				}
			} else {
				toReturn = false;
			}
		} 
		catch (IOException ioe) 
		{
			// OK no response - we just don't play
			Log.e(TAContext.LOG_TAG, "Failed processing alerts!", ioe);
		}
		catch (TAException tae) 
		{
			// OK no response - we just don't play
			Log.e(TAContext.LOG_TAG, "Failed processing alerts!", tae);
		}
		
		return toReturn;
	}
	
	/**
	 * All-or-nothing: returns false at the first name that cannot be resolved and queues nothing;
	 * otherwise it queues every clip in order. A caught TAException is logged and true is still
	 * returned.
	 */
	public static boolean processMp3s(CallMp3[] _mp3s){
		boolean isGood = true;
		
		try{
			// process each basic mp3 file
			Vector<Object> fullAlert = new Vector<Object>();
			if(_mp3s != null){
				for(int i = 0; i < _mp3s.length; i++){
					Object alertMP3Obj = getAlert(_mp3s[i].getMp3());
					if(alertMP3Obj != null){
						fullAlert.addElement(alertMP3Obj);
					} else {
						return false;
					}
				}
			}
			addClipsToClipsStack(fullAlert);
		}
		catch (TAException tae) 
		{
			// OK no response - we just don't play
			Log.e(TAContext.LOG_TAG, "Failed processing mp3s!", tae);
		}
		return isGood;
	}

    /**
     * Same all-or-nothing resolve-then-queue pattern as the CallMp3 overload, for PromptMp3
     * entries.
     */
    public static boolean processMp3s(PromptMp3[] _mp3s) {
        boolean isGood = true;

        try {
            // process each basic mp3 file
            Vector<Object> fullAlert = new Vector<Object>();
            if (_mp3s != null) {
                for (int i = 0; i < _mp3s.length; i++) {
                    Object alertMP3Obj = getAlert(_mp3s[i].getMp3());
                    if (alertMP3Obj != null) {
                        fullAlert.addElement(alertMP3Obj);
                    } else {
                        return false;
                    }
                }
            }
            addClipsToClipsStack(fullAlert);
        } catch (TAException tae) {
            // OK no response - we just don't play
            Log.e(TAContext.LOG_TAG, "Failed processing mp3s!", tae);
        }
        return isGood;
    }
	
	/**
	 * Same all-or-nothing resolve-then-queue pattern, for Mp3 entries.
	 */
	public static boolean processMp3s(Mp3[] _mp3s) {
		boolean isGood = true;
		
		try{
			// process each basic mp3 file
			Vector<Object> fullAlert = new Vector<Object>();
			if(_mp3s != null){
				for(int i = 0; i < _mp3s.length; i++){
					Object alertMP3Obj = getAlert(_mp3s[i].getMp3());
					if(alertMP3Obj != null){
						fullAlert.addElement(alertMP3Obj);
					} else {
						return false;
					}
				}
			}
			addClipsToClipsStack(fullAlert);
		}
		catch (TAException tae) 
		{
			// OK no response - we just don't play
			Log.e(TAContext.LOG_TAG, "Failed processing mp3s!", tae);
		}
		return isGood;
	}
	
	/**
	 * Same all-or-nothing resolve-then-queue pattern, for StatusMP3s entries.
	 */
	public static boolean processMp3s(StatusMP3s[] _mp3s){
		boolean isGood = true;
		
		try{
			// process each basic mp3 file
			Vector<Object> fullAlert = new Vector<Object>();
			if(_mp3s != null){
				for(int i = 0; i < _mp3s.length; i++){
					Object alertMP3Obj = getAlert(_mp3s[i].getMp3());
					if(alertMP3Obj != null){
						fullAlert.addElement(alertMP3Obj);
					} else {
						return false;
					}
				}
			}
			addClipsToClipsStack(fullAlert);
		}
		catch (TAException tae) 
		{
			// OK no response - we just don't play
			Log.e(TAContext.LOG_TAG, "Failed processing mp3s!", tae);
		}
		return isGood;
	}
	
	/**
	 * Same all-or-nothing resolve-then-queue pattern, for Description_Mp3s entries.
	 */
	public static boolean processMp3s(Description_Mp3s[] _mp3s){
		boolean isGood = true;
		
		try{
			// process each basic mp3 file
			Vector<Object> fullAlert = new Vector<Object>();
			if(_mp3s != null){
				for(int i = 0; i < _mp3s.length; i++){
					Object alertMP3Obj = getAlert(_mp3s[i].getMp3());
					if(alertMP3Obj != null){
						fullAlert.addElement(alertMP3Obj);
					} else {
						return false;
					}
				}
			}
			addClipsToClipsStack(fullAlert);
		}
		catch (TAException tae) 
		{
			// OK no response - we just don't play
			Log.e(TAContext.LOG_TAG, "Failed processing mp3s!", tae);
		}
		return isGood;
	}

	/**
	 * Same all-or-nothing resolve-then-queue pattern, for Time_Saving_Mp3s entries.
	 */
	public static boolean processMp3s(Time_Saving_Mp3s[] _mp3s){
		boolean isGood = true;

		try{
			// process each basic mp3 file
			Vector<Object> fullAlert = new Vector<Object>();
			if(_mp3s != null){
				for(int i = 0; i < _mp3s.length; i++){
					Object alertMP3Obj = getAlert(_mp3s[i].getMp3());
					if(alertMP3Obj != null){
						fullAlert.addElement(alertMP3Obj);
					} else {
						return false;
					}
				}
			}
			addClipsToClipsStack(fullAlert);
		}
		catch (TAException tae)
		{
			// OK no response - we just don't play
			Log.e(TAContext.LOG_TAG, "Failed processing mp3s!", tae);
		}
		return isGood;
	}


	/**
	 * Stamps each non-null cookie with the current time; a cookie that repeats just gets its time
	 * overwritten.
	 */
	private static void setAlertsCookies(TrafficState.Alerts _alerts) {
		if (_alerts != null) {
			TrafficState.Alert[] alerts = _alerts.getAlert_list();
			if (alerts != null) {
				long time = System.currentTimeMillis();
				for (TrafficState.Alert alert : alerts) {
					if (alert.getCookie() != null) {
						_cookieTimeHash.put(alert.getCookie(), time);
					}
				}
			}
		}
	}
	
	/**
	 * Returns false at the first name that resolves to null, queuing nothing; a TAException
	 * instead leaves a null entry, which playNext skips. errors must not be null.
	 */
	public static boolean processErrorAlerts(TrafficState.Error errors) 
	{
		// process each basic mp3 file
		TrafficState.MP3[] errorMp3s = errors.getAlert_mp3s();
		Vector<Object> fullAlert = new Vector<Object>();
		
		if(errorMp3s != null){
			for(int i = 0; i < errorMp3s.length; i++){
				Object alertMP3Obj = null;
				try {
					alertMP3Obj = getAlert(errorMp3s[i].getMp3());
					if(alertMP3Obj == null) {
						return false;
					}
				} catch (TAException e) {
					e.printStackTrace();
				}
				fullAlert.addElement(alertMP3Obj);
			}
		}
		addClipsToClipsStack(fullAlert);
		
		return true;
	}

	/**
	 * Uses the same drawable lookup as play(), so the PNG is on disk before the popup needs it;
	 * bgimage must not be null here.
	 */
	private static void ensureAlertDownloaded(TrafficState.Alert alert) throws IOException {

		Context currentActivity = TAContext.getCurrentActivity();
		String resourceName = alert.getBgimage();
		int dotIndex = alert.getBgimage().indexOf('.');
		if(dotIndex > 0){
			resourceName = resourceName.substring(0, dotIndex);
		}
		int pngResourceId = currentActivity.getResources().getIdentifier(resourceName, "drawable", currentActivity.getPackageName() );

		if (pngResourceId == 0) {
			// it's not a known resource - download it
			InternetUtilities.ensureFileDownloaded(alert.getBgimage(), InternetUtilities.FILE_TYPE.PNG);
		}		
	}
	
	/**
	 * The list is created on first use, under the same lock that getAndClearPlayedAdIdentifiers
	 * takes.
	 */
	public static void addPlayedAdIdentifier(String identifier){
		synchronized (playedAdIdenetifiersLock) {

			if(playedAdIdentifiers == null){
				playedAdIdentifiers = new ArrayList<String>();
			}
			
			playedAdIdentifiers.add(identifier);
		}
	}
	
	/**
	 * Hands back the accumulated list, or null if nothing was ever added, and starts a fresh one
	 * under the lock, so no identifier is lost between read and reset.
	 */
	public static ArrayList<String> getAndClearPlayedAdIdentifiers(){
		synchronized (playedAdIdenetifiersLock) {
			ArrayList<String> returnValue = playedAdIdentifiers;
			playedAdIdentifiers = new ArrayList<String>();
			return returnValue;
		}
	}

	/**
	 * The list is created on first use, under the lock shared with getAndClearPlayedIds.
	 */
	public static void addPlayedId(String identifier){
		synchronized (playedIdsLock) {

			if(playedIds == null){
				playedIds = new ArrayList<String>();
			}
			
			playedIds.add(identifier);
		}
	}

	/**
	 * Same read-and-reset under lock as getAndClearPlayedAdIdentifiers, returning null if no id
	 * was ever added.
	 */
	public static ArrayList<String> getAndClearPlayedIds(){
		synchronized (playedIdsLock) {
			ArrayList<String> returnValue = playedIds;
			playedIds = new ArrayList<String>();
			return returnValue;
		}
	}

	/**
	 * In this class only processAlerts sets this, in live mode once a due alert is queued.
	 */
	public static void setLastAlert(TrafficState.Alerts alerts) {
		synchronized (_lock) {
			_lastAlerts = alerts;
		}
	}
	
	public static TrafficState.Alerts getLastAlert() {
		synchronized (_lock) {
			return _lastAlerts;
		}
	}
	
	/**
	 * The global key is updated too, so a never-played id is throttled against the most recent
	 * play of any alert.
	 */
	public static void recordPlayTime(String id, long time) {
		_idTimeHash.put(id, new Long(time));
		_idTimeHash.put("globalPlayTime", new Long(time));
	}
	
	/**
	 * Both frequencies are configured in minutes and compared in seconds. A never-played id plays
	 * when no global time exists, when the global time equals this call's time (an earlier id in
	 * the same batch), or when the gap exceeds NewAlertFrequency; a played id plays once its gap
	 * exceeds PlayedAlertFrequency. Each id that plays has its time recorded. Example:
	 * NewAlertFrequency 2 gives 120 s, so with the last global play at 0 ms a new id at 130000 ms
	 * plays, since 130 > 120.
	 */
	public static boolean[] getListOfAlertsRequiredToPlay(String[] id, long time) {
		boolean ignoreWholeMp3 = true;
		
		int length = id.length;
		int newAlertFrequency = TAConfigurations.getConfigurations().getInt("NewAlertFrequency") * 60;
		int playedAlertFrequency = TAConfigurations.getConfigurations().getInt("PlayedAlertFrequency") * 60;
		boolean[] list = new boolean[length+1];
		Long lastPlayTime;
		Long globalPlayTime;

		for (int i = 0; i < length; i++) {
			lastPlayTime = _idTimeHash.get(id[i]);
			if(lastPlayTime == null){
				globalPlayTime = _idTimeHash.get("globalPlayTime");
				if(globalPlayTime != null && globalPlayTime != time){
					if((time - globalPlayTime) / 1000 > newAlertFrequency){
						// this alert was never played
						recordPlayTime(id[i], time);
						list[i] = true;
						ignoreWholeMp3 = false;
					} else {
						// don't play the alert
						list[i] = false;
					}
				} else {
					// this is the very first alert outputted
					recordPlayTime(id[i], time);
					list[i] = true;
					ignoreWholeMp3 = false;
				}
			}
			else if ((time - lastPlayTime) / 1000 > playedAlertFrequency) {
				// this alert was played before, exceed frequency
				recordPlayTime(id[i], time);
				list[i] = true;
				ignoreWholeMp3 = false;
			}
			else {
				// don't play the alert
				list[i] = false;
			}
		}
		// put the ignoreWholeMp3 in the last element of the boolean array
		list[length] = ignoreWholeMp3;
		return list;
	}
	
	/**
	 * Returns cookies stamped within the last PlayedAlertFrequency minutes; a value of 5 gives a
	 * 300000 ms window back from now.
	 */
	public static ArrayList<String> getAllPlayedAlerts(){
		long time_frame = TAConfigurations.getConfigurations().getInt("PlayedAlertFrequency") * 60 * 1000;
		long currentTime = System.currentTimeMillis();
		long timeThreshold = currentTime - time_frame;
		
		Enumeration<String> allKeys = _cookieTimeHash.keys();
		ArrayList<String> playedAlertIDs = new ArrayList<String>();
		
		while(allKeys.hasMoreElements()){
			String key = allKeys.nextElement();
			long alertTime = _cookieTimeHash.get(key);
			
			if (alertTime > timeThreshold && !key.equalsIgnoreCase("globalPlayTime")) {
				playedAlertIDs.add(key);
			}

		}

		return playedAlertIDs;
	}
	
}
