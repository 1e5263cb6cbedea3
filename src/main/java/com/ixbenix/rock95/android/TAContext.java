/*
 * Holds application-wide state in static fields. init fills them once from the package manager,
 * build info, the telephony service and the brand configuration, then starts the location, media,
 * route and alert singletons, which read the context back through getAppContext. Other screens use
 * it to build a pipe-separated client identity string, pick per-weekday splash and welcome files,
 * toggle push registration, and keep route points with their bounding box. mainScreenStarted and
 * mainScreenStopped count visible main screens under exitLock. When the count reaches zero, a
 * timer first stops route recording and traffic updates and later exits the app; a new start
 * cancels both.
 */
package com.ixbenix.rock95.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gcm.GCMRegistrar;
import com.ixbenix.rock95.android.json.MasterOptionsResponse;
import com.ixbenix.rock95.android.media.CurrentMediaChannelConfig;
import com.ixbenix.rock95.android.media.CurrentMediaPlayer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Class to maintain and share common resources
 * used throughout the application.
 */
public class TAContext {

	/**
	 * Set by init and setAppContext; getScreenDimension, the GCM calls and TALocationManager
	 * resolve system services through it, so it must be set before any of them run.
	 */
	private static Context appContext;
	
	private static Context currentActivity;

	private static String hashedDeviceID;

	/**
	 * Stays null until init reads the BrandTag configuration entry.
	 */
	public static String LOG_TAG ;

	private static String user_status=null;

    private static String appName;
    private static String appVersion;
    private static String deviceName;
    private static String platformVersion;
    private static String carrierName;
    private static String routeTime;
	private static boolean unregistering;
	private static  MasterOptionsResponse.Get_master_options_response.Options [] options =null;
	private static MapActivity.State mapActivityState;
	
	/**
	 * Created in init, so addUnrecordedPoint and clearUnrecordedPoints require init to have run
	 * first.
	 */
	private static Vector<Point> unrecordedPoints;
	/**
	 * Bounding box of the points in unrecordedPoints, widened by each point that
	 * addUnrecordedPoint keeps.
	 */
	private static double _maxLat, _maxLon, _minLat, _minLon;
	private static TAConfigurations configurations;
	public static Object _lock=new Object();
	
	private static boolean suppressAlertsEnabled=false;
	
	private TAContext(){
		
	}
	
	/**
	 * Method to be invoked in order to initialize the shared application state.
	 * 
	 * @param _applicationContext The context of the main brand activity.
	 * @param _currentActivity	 The context of the current main brand activity.
	 * 
	 * @throws TAException
	 */
	public static void init(Context _applicationContext, Context _currentActivity)throws TAException{
		
		
		// Configuration is loaded first because LOG_TAG, the version check and the later feature
		// flags all read it.
		configurations = TAConfigurations.getConfigurations();
		LOG_TAG = configurations.getString("BrandTag");
		// Assigned before the singletons below start, because the TALocationManager constructor
		// builds its LocationClient from getAppContext.
		appContext = _applicationContext;
		currentActivity = _currentActivity;
		
		PackageManager pm = _applicationContext.getPackageManager();
		
	
		
		unrecordedPoints = new Vector<Point>();
		
	    try {
	        // get the info from the apk
	        PackageInfo pInfo = pm.getPackageInfo(_applicationContext.getPackageName(), 0);
	        // get label
	        appName = pInfo.applicationInfo.loadLabel(pm).toString();
	        // get version name
	        appVersion = pInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        // Without package info, both name and version fall back to NA, so the storeVersion
	        // comparison below then differs unless the stored value is also NA.
	        appName = "NA";
	        appVersion = "NA";
	    }
	    deviceName = Build.MODEL;
	    // The API level as a decimal string; for example, level 19 becomes "19".
	    platformVersion =  Build.VERSION.SDK_INT+"";
	    
	    TelephonyManager tm = (TelephonyManager)_applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
	    // The operator name becomes the carrier field of getAppVersion.
	    carrierName = tm.getNetworkOperatorName();
		
	    updateRouteTime();
	    
	    //check version number of hydrated config
	    //against version of apk and rehydrate if needed
	    if (!configurations.getString("storeVersion").equals(appVersion)){
	    	configurations.hardCodeConfs();	    	
	    }
	    
		// Installation.id may throw TAException, which init passes on to its caller; the
		// TAException constructor logs the failure itself under LOG_TAG, which is set just above.
		hashedDeviceID= Installation.id(_applicationContext);
	    
		Log.d("devicetag", "hashedDeviceID: " + hashedDeviceID);
		
		// Sized by the PointCount configuration value.
		CurrentPosition.init(TAConfigurations.getConfigurations().getInt("PointCount"));
		
		TARoutes.initRoutesNames();
		
		TARoutes.initStoredRouteList();
		
		TAAlerts.initPlayer();		
		 
		CurrentMediaPlayer.getInstance();
		CurrentMediaChannelConfig.init();
		
		Log.d("locationta", "requesting location updates...");		
		
		TALocationManager.getInstance();
		
		// Banner ads are fetched only when a base URL is configured; an empty value skips the
		// request.
		if(!TAConfigurations.getConfigurations().getString("banner_ad_server_base_url").equalsIgnoreCase("")){	
			CurrentBannerAd.bannerAdResponse=ServerDelegate.getBannerAdResponse();
		}		
		
		
		// Either of the two feature flags below fetches the hotspot response into the same
		// CurrentHotspots field.
		if(TAConfigurations.getConfigurations().getBoolean("EnableFeatureHotspots") == true){
			CurrentHotspots.hotspotsResponse=ServerDelegate.getHotspotResponse();
		}
		
		if(TAConfigurations.getConfigurations().getBoolean("EnableFeatureDestinations") == true){
			CurrentHotspots.hotspotsResponse=ServerDelegate.getHotspotResponse();
		}
		
	}
	
	public static Context getAppContext(){
		return appContext;
	}
	
	public static void setAppContext(Context _appContext){
		appContext = _appContext;
	}

	public static void startTimer(){
		TrafficState.startTimer();
		
	}
	
	public static String getUser_status() {
		return user_status;
	}

	public static void setUser_status(String user_status) {
		TAContext.user_status = user_status;
	}

	public static MasterOptionsResponse.Get_master_options_response.Options [] getOptions() {
		return options;
	}

	public static void setOptions(
			MasterOptionsResponse.Get_master_options_response.Options [] options) {
		TAContext.options = options;
	}


	public static String getRouteTime() {
		return routeTime;
	}

	public static void updateRouteTime() {
		// Formats the current instant in GMT, with a colon instead of a dot before the three
		// millisecond digits; resetRouteTask refreshes it when background route recording stops.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSS");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		routeTime = df.format(new Date());
	}

	public static String getAppName() {
        return appName;
    }

    public static String getAppVersionNumberOnly() {
        return appVersion;
    }
    
    public static String getAppVersion() {
    	
    	// Builds ANDROID-model|API level|version name|brand tag|carrier|screen size; model M, API
    	// 19, version 2.0, tag B, carrier C and a 480x800 screen give
    	// ANDROID-M|19|2.0|B|C|480x800, and a null carrier becomes the text null.
    	if(carrierName != null){
    		return "ANDROID-"+deviceName+"|" + platformVersion + "|"
                    + appVersion + "|"  
                    + configurations.getString("BrandTag") + "|"
                    + carrierName + "|" + getScreenDimension();
    	}
    	return "ANDROID-"+deviceName+"|" + platformVersion + "|"
        + appVersion + "|"  
        + configurations.getString("BrandTag") + "|"
        + "null" + "|" + getScreenDimension();

    }
    
    public static String getScreenDimension()
    {
    	Display d = ((WindowManager) getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	// Joins the default display's width and height in pixels with an x, for example 480x800.
    	return new StringBuilder(String.valueOf(d.getWidth())).append("x").append(d.getHeight()).toString();
    }

    public static String getDeviceName() {
        return deviceName;
    }
    
    public static String getPlatformVersion() {
        return platformVersion;
    }
    
	public static String getCarrierName() {
		return carrierName;
	}

    public static String getHashedDeviceID() {
		return hashedDeviceID;
	}

	public static void setHashedDeviceID() {
		try {
			// A failed lookup leaves the previous id in place; the TAException has already logged
			// itself when it was constructed.
			TAContext.hashedDeviceID = Installation.id(getAppContext());
		} catch (TAException e) {

		}
	}

	public static Context getCurrentActivity() {
		return currentActivity;
	}

	public static void setCurrentActivity(Context currentActivity) {
		TAContext.currentActivity = currentActivity;
	}
    
	/**
	 * The registration id is cached by GCMRegistrar; an empty string means the device is not
	 * registered yet, so registration starts only in that case. Otherwise the cached id is sent
	 * again, as unregisterC2DM told the server "n/a".
	 */
	public static void registerC2DM(){
		Log.w("C2DM", "start registration process");
				
		// Cleared before anything else, so isUnregistering reports false for this whole
		// registration pass.
		setIsUnregistering(false);
		
		//check that the device supports GCM
		GCMRegistrar.checkDevice(getAppContext());
		
		//check the status of the manifest permissions
		GCMRegistrar.checkManifest(getAppContext());
		
		//get the registration id, this id is cached
		String regId = GCMRegistrar.getRegistrationId(getAppContext());
		//and write it to the log file
		Log.w("C2DM", "regId = " + regId);
		
		//check if app needs to be registered
		if(regId.equals("")){
			
			// The prototype entry is written only on the path that starts a new registration.
			TAConfigurations.getConfigurations().setString("prototype", "gcm");
			
			//register with the sender id
			GCMRegistrar.register(getAppContext(), "YOUR_GCM_SENDER_ID");
		}else{
			Log.w("C2DM", "Already registered");
			C2DMRegistrationReceiver.sendRegistrationIdToServer(regId);
		}
	}
	
	public static void unregisterC2DM(){
		
		Log.w("C2DM", "start unregistration process");
		// Set first, so isUnregistering reports true for this pass, including when no id is cached
		// yet and a fresh registration has to be started below.
		setIsUnregistering(true);
		
		// With no cached id, the device is registered first; with a cached id, the server is sent
		// n/a in place of the id.
		if (GCMRegistrar.getRegistrationId(getAppContext()).equals("")){
			TAConfigurations.getConfigurations().setString("prototype", "gcm");
			GCMRegistrar.register(getAppContext(), "YOUR_GCM_SENDER_ID");
		}else{
			Log.w("C2DM", "Already registered");
			C2DMRegistrationReceiver.sendRegistrationIdToServer("n/a");
		}
	}
	
	/**
	 * Whether an unregistration is in progress.
	 * 
	 * @return true while unregistering
	 */
	public static boolean isUnregistering(){
		return unregistering;
	}
	
	public static void setIsUnregistering(boolean _unregistering){
		unregistering = _unregistering;
	}
	
	/**
	 * Returns the configured file for the current day of the week.
	 * 
	 * @param type "mp3" for the welcome sound, "png" for the splash screen,
	 *             "pngKey" for the splash screen configuration key
	 * @return the file name or key, or null for an unknown type
	 */
	public static String getFileNameForCurrentDay(String type){
		// DAY_OF_WEEK follows the device's default time zone. Each case reads that day's splash
		// and welcome entries; the Tuesday keys are spelled Tueseday, so the configuration entries
		// must use that spelling.
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		String _mp3Name= "", _pngName = "", _pngKey = "";
		
		switch (day)
		{
		case Calendar.SUNDAY:
			{
				_pngName = configurations.getString("SplashScreenPNGSunday"); 
				_mp3Name = configurations.getString("WelcomeMp3Sunday");
				_pngKey = "SplashScreenPNGSunday";
				break;
			}
		case Calendar.MONDAY:
			{
				_pngName = configurations.getString("SplashScreenPNGMonday"); 
				_mp3Name = configurations.getString("WelcomeMp3Monday");
				_pngKey = "SplashScreenPNGMonday";
				break;
			}
		case Calendar.TUESDAY:
			{
				_pngName = configurations.getString("SplashScreenPNGTueseday"); 
				_mp3Name = configurations.getString("WelcomeMp3Tueseday");
				_pngKey = "SplashScreenPNGTueseday";
				break;
			}
		case Calendar.WEDNESDAY:
			{
				_pngName = configurations.getString("SplashScreenPNGWednesday"); 
				_mp3Name = configurations.getString("WelcomeMp3Wednesday");
				_pngKey = "SplashScreenPNGWednesday";
				break;
			}
		case Calendar.THURSDAY:
			{
				_pngName = configurations.getString("SplashScreenPNGThursday");  
				_mp3Name = configurations.getString("WelcomeMp3Thursday");
				_pngKey = "SplashScreenPNGThursday";
				break;
			}
		case Calendar.FRIDAY:
			{
				_pngName = configurations.getString("SplashScreenPNGFriday"); 
				_mp3Name = configurations.getString("WelcomeMp3Friday");
				_pngKey = "SplashScreenPNGFriday";
				break;
			}
		case Calendar.SATURDAY:
			{
				_pngName = configurations.getString("SplashScreenPNGSaturday"); 
				_mp3Name = configurations.getString("WelcomeMp3Saturday");
				_pngKey = "SplashScreenPNGSaturday";
				break;
			}
		}
		System.out.println("DAY========================>"+day);
		System.out.println("MP3========================>"+_mp3Name);
		System.out.println("PNG========================>"+_pngName);
		
		// type is compared ignoring case and must not be null. On a Friday, png returns the
		// SplashScreenPNGFriday value, pngKey returns that key name itself, and any other type
		// returns null.
		if(type.equalsIgnoreCase("mp3")){
			return _mp3Name;
		}else if(type.equalsIgnoreCase("png")){
			return _pngName;
		}else if(type.equalsIgnoreCase("pngKey")){
			return _pngKey;
		}else{
			return null;
		}
			
	}
	
	
	
	
	public static MapActivity.State getMapActivityState() {
		return mapActivityState;
	}

	public static void setMapActivityState(MapActivity.State mapActivityState) {
		TAContext.mapActivityState = mapActivityState;
	}
	 
	public static void setMapActivityShowHighway(Boolean showHighWayTraffic) {
		// mapActivityState must be set through setMapActivityState first, otherwise this
		// dereference and the one in setMapActivityCenterGPSLocation throw NullPointerException.
		TAContext.mapActivityState.hwyTrafficOn=showHighWayTraffic;
	}
	
	public static void setMapActivityCenterGPSLocation(Boolean centerGPSLoaction) {
		TAContext.mapActivityState.userRequestedRecenter = centerGPSLoaction;
	}
	
	public static void clearUnrecordedPoints() {
		unrecordedPoints.clear();
	}
	
	public static void addUnrecordedPoint(double lat, double lon) {
		// Point takes longitude before latitude, the reverse of this method's arguments.
		Point point = new Point(lon, lat);
		// Read on every call, so a changed MinimumRecordingDistance applies from the next point
		// on.
		int MINIMUM_RECORDING_DISTANCE  =  TAConfigurations.getConfigurations().getInt("MinimumRecordingDistance");;
		
		if (!unrecordedPoints.isEmpty()) {
			Point  lastPoint = unrecordedPoints.get(unrecordedPoints.size() - 1);
			// Distance is measured from the last kept point, not the last received one, so small
			// steps are dropped until the straight-line distance from that kept point reaches the
			// minimum.
			double distance = Utilities.getDistance(point.getLat(), point.getLog(), lastPoint.getLat(), lastPoint.getLog());
			if (distance < MINIMUM_RECORDING_DISTANCE)  // dont record that point if distance < specified meter
				return;
		}
			
		// The first point after init or clearUnrecordedPoints resets all four bounds to itself, so
		// a cleared list never keeps an old box.
		if (unrecordedPoints.size() == 0) {
			_maxLat = point.getLat();
			_maxLon = point.getLog();
			_minLat = point.getLat();
			_minLon = point.getLog();
		} else {
			// else if is enough because a minimum never exceeds its maximum. For example, kept
			// points at latitude 10 then 12 and longitude 20 then 18 give maxLat 12, minLat 10,
			// maxLon 20 and minLon 18.
			if (point.getLat() > _maxLat)
				_maxLat = point.getLat();
			else if (point.getLat() < _minLat)
				_minLat = point.getLat();
			
			if (point.getLog() > _maxLon)
				_maxLon = point.getLog();
			else if (point.getLog() < _minLon)
				_minLon = point.getLog();
		}
		
        unrecordedPoints.add(point);
	}
	
	
	public static Vector<Point>  getUnrecordedPoints(){		
	    // Returns the field itself, so callers see later additions and clears.
	    return unrecordedPoints;
	}
	
	public static double getMaxLat() {
		return _maxLat;
	}
	
	public static double getMaxLog() {
		return _maxLon;
	}
	
	public static double getMinLat() {
		return _minLat;
	}
	
	public static double getMinLog() {
		return _minLon;
	}

	/**
	 * @param suppressAlertsEnabled the suppressAlertsEnabled to set
	 */
	public static void setSuppressAlertsEnabled(boolean suppressAlertsEnabled) {
		TAContext.suppressAlertsEnabled = suppressAlertsEnabled;
	}

	/**
	 * @return the suppressAlertsEnabled
	 */
	public static boolean isSuppressAlertsEnabled() {
		return suppressAlertsEnabled;
	}
	
	
	
	/**
	 * Holds the pending exit tasks; cancelExitIfAny cancels it but keeps the reference, and
	 * calling Timer.cancel again has no further effect.
	 */
	private static Timer exitTimer = null;
	// counts the visible main screens
	private static int mainScreensStartedCount = 0;
	
	/**
	 * Set by resetRouteTask when it stops the TrafficState timer, so
	 * ensureBackgroundServicesRunning restarts that timer only when it was actually stopped.
	 */
	private static boolean backgroundTSServicesStopped = false;
	private static boolean retrievingFixesStopped = false;
	/**
	 * Guards the screen count, the timer and both flags; Java monitors are reentrant, so the
	 * nested synchronized blocks in issueExit and cancelExitIfAny do not block the thread that
	 * already holds this lock.
	 */
	private static Object exitLock = new Object();
	
	public static void mainScreenStarted()
	{
		synchronized (exitLock) {
			mainScreensStartedCount++;
			// Cancels a pending exit and restarts what the route task stopped, so returning to a
			// main screen within the configured minutes undoes the background shutdown.
			cancelExitIfAny();
			ensureBackgroundServicesRunning();
		}
	}
	
	public static void mainScreenStopped()
	{
		synchronized (exitLock) {
			mainScreensStartedCount--;
			// Uses <= 0 rather than == 0, so an extra stop without a matching start still
			// schedules the exit.
			if (mainScreensStartedCount <= 0)
				issueExit();
		}
	}
	
	public static boolean isInForground()
	{
		// Reads the count without taking exitLock.
		return mainScreensStartedCount > 0;
	}

	private static void issueExit()
	{
		synchronized (exitLock) {
			// Cancels any earlier timer, so overlapping schedules never both fire.
			cancelExitIfAny();
			int resetBGApp = configurations.getInt("ResetBackgroundApp");
			int resetBGRoute = configurations.getInt("ResetBackgroundRoute");

			TimerTask resetAppTask = new TimerTask() {
				@Override
				public void run() {
					GUIUtilities.exitApp();
				}
			};
			
			// stops route recording and traffic state updates while in background
			TimerTask resetRouteTask = new TimerTask() {
				@Override
				public void run() {
					synchronized (exitLock) {
						try {
							retrievingFixesStopped = true;
							if (TARoutes.isRouteRecording())
								TARoutes.stopRecordAction();
							updateRouteTime();
							
							backgroundTSServicesStopped = true;
							TrafficState.stopTimer();
						} catch (Throwable t) {
							Log.e(TAContext.LOG_TAG, "Failed to reset route!", t);
						}
					}
				}
			};
			// Both tasks share one timer thread, so they run one after the other, never at the
			// same time.
			exitTimer = new Timer("Exit Timer");
			// Minutes become milliseconds in int arithmetic; for example, 5 gives 5 * 60 * 1000 =
			// 300000. Values above 35791 can overflow, and a negative result makes Timer.schedule
			// throw IllegalArgumentException.
			exitTimer.schedule(resetAppTask, resetBGApp * 60 * 1000);
			exitTimer.schedule(resetRouteTask, resetBGRoute * 60 * 1000);
		}
	}

	private static void cancelExitIfAny() 
	{
		// The null check covers the first screen start, before any exit has been scheduled.
		if (exitTimer != null) {
			synchronized (exitLock) {
				exitTimer.cancel();
				// Restarts services here as well, because the route task may already have run
				// before the cancel.
				ensureBackgroundServicesRunning();
			}
		}
	}

	public static void ensureBackgroundServicesRunning() {
		
		synchronized (exitLock) {
			// Only the flag is reset here; the shown code does not restart location fixes at this
			// point.
			if (retrievingFixesStopped) {
				retrievingFixesStopped = false;
			}
			
			if (backgroundTSServicesStopped) {
				TrafficState.startTimer();
				backgroundTSServicesStopped = false;
			}
		}
	}
}
