/*
 * Static gateway between the app and its remote services: each method fills a request object from
 * the json package, serializes it with Gson, posts it through InternetUtilities to a URL built
 * from a TAConfigurations key plus an endpoint name, and for queries turns the reply back into a
 * response object with Gson. Device identity, app version, current position and the running route
 * profile are read from TAContext, CurrentPosition and TARoutes on every call; the class holds no
 * mutable state of its own. Many trip-scoped requests carry a route ID made of the hashed device
 * ID, a pipe and TAContext.getRouteTime(). Blocking calls run on the caller's thread and many turn
 * a null or empty reply into a TAException, while played-ad, GPS-buffer and user-call uploads
 * start their own thread and only log failures. Some methods also write shared state:
 * TAConfigurations flags and caches, TAAlerts played-ad lists and TARoutes._needUpdateRouteList.
 */
package com.ixbenix.rock95.android;

import android.location.Location;
import android.util.Log;

import com.google.gson.Gson;
import com.ixbenix.rock95.android.json.AddDestinationProfileRequest;
import com.ixbenix.rock95.android.json.AddDestinationProfileResponse;
import com.ixbenix.rock95.android.json.AddRouteProfileRequest;
import com.ixbenix.rock95.android.json.AddRouteProfileResponse;
import com.ixbenix.rock95.android.json.AddUserInfoRequest;
import com.ixbenix.rock95.android.json.AppConfigRequest;
import com.ixbenix.rock95.android.json.AppConfigResponse;
import com.ixbenix.rock95.android.json.BannerAdRequest;
import com.ixbenix.rock95.android.json.BannerAdResponse;
import com.ixbenix.rock95.android.json.Channels;
import com.ixbenix.rock95.android.json.ClickBannerAdRequest;
import com.ixbenix.rock95.android.json.DeleteDestinationProfileRequest;
import com.ixbenix.rock95.android.json.DeleteRouteProfileRequest;
import com.ixbenix.rock95.android.json.DestinationProfile;
import com.ixbenix.rock95.android.json.EditDestinationProfileRequest;
import com.ixbenix.rock95.android.json.EditDestinationProfileResponse;
import com.ixbenix.rock95.android.json.EditRouteProfileRequest;
import com.ixbenix.rock95.android.json.EditRouteProfileResponse;
import com.ixbenix.rock95.android.json.FindAltRoutesRequest;
import com.ixbenix.rock95.android.json.FindAltRoutesResponse;
import com.ixbenix.rock95.android.json.FindRoutesRequest;
import com.ixbenix.rock95.android.json.FindRoutesResponse;
import com.ixbenix.rock95.android.json.GetDestinationProfilesRequest;
import com.ixbenix.rock95.android.json.GetDestinationProfilesResponse;
import com.ixbenix.rock95.android.json.GetPoisRequest;
import com.ixbenix.rock95.android.json.GetRouteProfilesResponse;
import com.ixbenix.rock95.android.json.HotspotRequest;
import com.ixbenix.rock95.android.json.HotspotResponse;
import com.ixbenix.rock95.android.json.MajorHwyTrafficRequest;
import com.ixbenix.rock95.android.json.MasterOptionsRequest;
import com.ixbenix.rock95.android.json.MasterOptionsResponse;
import com.ixbenix.rock95.android.json.NotificationData;
import com.ixbenix.rock95.android.json.NotificationsRequest;
import com.ixbenix.rock95.android.json.PlayedAdRequest;
import com.ixbenix.rock95.android.json.PoisRequest;
import com.ixbenix.rock95.android.json.PoisResponse;
import com.ixbenix.rock95.android.json.PostRouteDataRequest;
import com.ixbenix.rock95.android.json.PostTrackAdClick;
import com.ixbenix.rock95.android.json.PostUserProfileRequest;
import com.ixbenix.rock95.android.json.PostUserReportFeedback;
import com.ixbenix.rock95.android.json.PostVoiceRecordingRequest;
import com.ixbenix.rock95.android.json.RequestMediaChannelConfig;
import com.ixbenix.rock95.android.json.RequestRouteSelection;
import com.ixbenix.rock95.android.json.ResponseMediaChannelConfig;
import com.ixbenix.rock95.android.json.ResponseRouteSelection;
import com.ixbenix.rock95.android.json.SubmitUserAction;
import com.ixbenix.rock95.android.json.TrackEventRequest;
import com.ixbenix.rock95.android.json.TrafficRequest;
import com.ixbenix.rock95.android.json.UserCallRequest;
import com.ixbenix.rock95.android.json.UserRegisteredStatusRequest;
import com.ixbenix.rock95.android.json.UserRegisteredStatusResponse;
import com.ixbenix.rock95.android.json.WayPoints;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * All members are static, so callers use the class without an instance, and each method builds its
 * own Gson rather than sharing one.
 */
public class ServerDelegate {
	private static final boolean LOG_REQUESTS = false;
	
	/**
	 * Returns the raw JSON text of the major highway traffic reply without parsing it, or null
	 * when every attempt fails. The body is the bare JSON with no form-field prefix, unlike most
	 * endpoints here.
	 */
	public static String getMajorHwyTraffic() throws TAException {
		Gson _gson = new Gson();
		// Re-entrys sets the maximum number of posts; if it is zero or negative the loop never
		// runs and the method returns null without contacting the server.
		int	reentry =  TAConfigurations.getConfigurations().getInt("Re-entrys");
		MajorHwyTrafficRequest _request = new MajorHwyTrafficRequest();
		_request.getGet_major_hwy_traffic_request().setApp_version(TAContext.getAppVersion());
		
		String request = _gson.toJson(_request);
		Log.d("maptag", "get_major_hwy_traffic request" + request);
		String response = null;
		// Retry, pausing between attempts, until a response arrives or the tries run out
		while (reentry >= 1 && response == null){
			// The count handed down is decremented first, so with Re-entrys = 3 the three calls
			// receive 2, 1 and 0, and after a third null the loop stops because reentry is then 0.
			response = InternetUtilities.postRequest(TAConfigurations.getConfigurations().getString("Url") + "get_major_hwy_traffic", request, --reentry);
			if (response == null) {
				try {
					// The 3-second pause also follows the final failed attempt, so three failures
					// keep the calling thread waiting about 9 seconds plus request time.
					Thread.sleep(3000);
				} catch (InterruptedException ie) {
					// An interrupt is only printed; the loop carries on with the next attempt.
					ie.printStackTrace();
				}
			}
		}
		
		Log.d("maptag", "get_major_hwy_traffic response " + response);
		return response;
	}
	
	/**
	 * Fetches the app configuration for the given coordinates from config_server_url, which is
	 * used whole with no endpoint suffix. The Re-entrys count is passed to postRequest; this
	 * method makes one call and does not loop itself.
	 */
	public static AppConfigResponse getParameterFromServer(double latitude, double longitude) throws TAException {
		Gson _gson = new Gson();
		int	reentry =  TAConfigurations.getConfigurations().getInt("Re-entrys");
		AppConfigRequest _request = new AppConfigRequest();
		// serverAction is the nested object inside the request wrapper; because toJson serializes
		// _request, whatever is set here becomes the inner JSON object sent to the server.
		AppConfigRequest.GetAppConfigRequest serverAction = _request.getGet_app_config_request();
		serverAction.setApp_version(TAContext.getAppVersion());
		serverAction.setPhone_id(TAContext.getHashedDeviceID());
		serverAction.setLatitude(latitude);
		serverAction.setLongitude(longitude);
		String request = _gson.toJson(_request);
		Log.i("appconfigtag", "get_app_config: " + request);
		String response = InternetUtilities.postRequest(TAConfigurations.getConfigurations().getString("config_server_url"), request, reentry);
		Log.i("appconfigtag", "get_app_config response: " + response);
		// No reply or an empty one is reported as a TAException rather than parsed.
		if (response == null || response.equals(""))
			throw new TAException("Configurations retrieved from server is Empty.");
		
		// Gson maps the reply onto AppConfigResponse by field name and leaves fields absent from
		// the JSON at their defaults.
		return _gson.fromJson(response, AppConfigResponse.class);
	}
	
	/**
	 * Get if user registered
	 * @return
	 * @throws TAException 
	 */
	public static UserRegisteredStatusResponse getUserRegisteredStatusFromServer() throws TAException {
		Gson _gson = new Gson();
		int	reentry =  TAConfigurations.getConfigurations().getInt("Re-entrys");
		UserRegisteredStatusRequest _request = new UserRegisteredStatusRequest();
		UserRegisteredStatusRequest.GetUserRegisteredStatusRequest serverAction = _request.getGet_user_registered_status_request();
		serverAction.setApp_version(TAContext.getAppVersion());
		serverAction.setPhone_id(TAContext.getHashedDeviceID());
		String request = _gson.toJson(_request);
		Log.d("mtotag", "UserRegisteredStatusRequest: " + request);
		// The body is a form-style pair, USER_STATUS= followed by the JSON, posted to
		// GetUserRegisteredStatus.htm under surveyBaseURL; the user-action and master-option calls
		// use the same base with their own upper-case field names.
		String response = InternetUtilities.postRequest(TAConfigurations.getConfigurations().getString("surveyBaseURL") + "GetUserRegisteredStatus.htm", "USER_STATUS=" + request, reentry);
		
		Log.d("mtotag", "UserRegisteredStatusResponse responseString: " + response);
		// No reply or an empty one is reported as a TAException rather than parsed.
		if (response == null || response.equals(""))
			throw new TAException("UserRegisteredStatusResponse retrieved from server is Empty.");
		
		return _gson.fromJson(response, UserRegisteredStatusResponse.class);
	}
	
	/**
	 * Asks findAltRoutes for alternatives to the current trip. Unlike the configuration-driven
	 * calls, the attempt count is fixed at 2.
	 */
	public static FindAltRoutesResponse getAltRouteFinderResponseFromServer(Point currentPosition, double adjustedLat, double adjustedLog) throws TAException {
		Gson _gson = new Gson();
		int	reentry =  2;
		FindAltRoutesRequest _request = new FindAltRoutesRequest();
		FindAltRoutesRequest.GetFindAltRoutesRequest serverAction = _request.getFind_alt_routes_request();
		serverAction.setApp_version(TAContext.getAppVersion());
		// route_id is hashedDeviceId|routeTime, the same trip key used by traffic polls, route
		// data uploads and ad click tracking.
		serverAction.setRoute_id(TAContext.getHashedDeviceID() + "|" + TAContext.getRouteTime());
		// profile_id is only added while TARoutes reports a running profile; otherwise the field
		// keeps the request object's default.
		if (TARoutes.isProfileRunning())
			serverAction.setProfile_id(TARoutes.getRunningProfileID());
		
		// A null position leaves cl_lat and cl_log unset instead of failing.
		if (currentPosition != null) {
			serverAction.setCl_lat(currentPosition.getLat());
			serverAction.setCl_log(currentPosition.getLog());
		}
			
		// -1 is the caller's marker for no adjusted point; both values must differ from -1 for
		// either to be sent, so (43.6, -1) sends neither.
		if (adjustedLat != -1 && adjustedLog != -1) {
			serverAction.setAdj_lat(adjustedLat);
			serverAction.setAdj_log(adjustedLog);
		}
		
		String request = _gson.toJson(_request);
		Log.v (TAContext.LOG_TAG, "FindAltRoutesRequest = " + request);
		String response = InternetUtilities.postRequest(TAConfigurations.getConfigurations().getString("Url") + "findAltRoutes", 
				"find_alt_routes_request=" + request, reentry);
		
		Log.v (TAContext.LOG_TAG, "FindAltRoutesResponse = " + response);
		// No reply or an empty one is reported as a TAException rather than parsed.
		if (response == null || response.equals(""))
			throw new TAException("FindAltRoutesResponse retrieved from server is Empty.");
		
		return _gson.fromJson(response, FindAltRoutesResponse.class);
	}
	
	
	/**
	 * mode is sent as route_id rather than a device-based ID. lat and lon describe whichever end
	 * of the trip has no address text, chosen by isCurrentLoc below. Throws TAException on a null
	 * or empty reply; the attempt count is fixed at 2.
	 */
	public static FindRoutesResponse getRouteFinderResponseFromServer(String mode, String currentLocationStr, boolean isCurrentLoc, String lat, String lon, String destination, boolean avoidTolls, boolean avoidHighways, List<WayPoints> wayPoints, boolean supp_cands) throws TAException {
		Gson _gson = new Gson();
		int	reentry =  2;
		FindRoutesRequest _request = new FindRoutesRequest();
		FindRoutesRequest.GetFindRoutesRequest serverAction = _request.getFind_routes_request();
		// cl_lat and cl_log come from CurrentPosition regardless of the origin chosen below, and
		// are left out when no point is known.
		Point currentPt = CurrentPosition.getCurrentPoint();
		serverAction.setApp_version(TAContext.getAppVersion());
		serverAction.setRoute_id(mode);
		if(currentPt!=null){
			serverAction.setCl_lat(currentPt.getLat());
			serverAction.setCl_log(currentPt.getLog());
		}
		if (isCurrentLoc) {
			// With isCurrentLoc the origin is always the currentLocationStr text, and lat/lon
			// replace the destination only when destination is empty; destination must be non-null
			// for this test.
			if (!destination.equalsIgnoreCase("")) {
				serverAction.setD_add(destination);
			}else{
				serverAction.setD_lat(lat);
				serverAction.setD_log(lon);
			}
			serverAction.setO_add(currentLocationStr);
		}else {
			// Example: isCurrentLoc false, currentLocationStr "", lat "43.7", lon "-79.4" sends
			// o_lat 43.7 and o_log -79.4, while d_add always gets destination in this branch.
			if (!currentLocationStr.equalsIgnoreCase("")) {
				serverAction.setO_add(currentLocationStr);
			}else{
				serverAction.setO_lat(lat);
				serverAction.setO_log(lon);
			}
			serverAction.setD_add(destination);
		}
		serverAction.setNo_tolls(avoidTolls);
		serverAction.setNo_hwys(avoidHighways);
		// The way points list is passed through unchanged, in the caller's order.
		serverAction.setWay_points(wayPoints);
		serverAction.setSupp_cands(supp_cands);
		String request = _gson.toJson(_request);
		Log.d("routefindertag", "FindRoutesRequest: " + request);
		String response = InternetUtilities.postRequest(TAConfigurations.getConfigurations().getString("Url") + "findRoutes", "find_routes_request=" + request, reentry);
		Log.d("routefindertag", "FindRoutesResponse: " + response);
		if (response == null || response.equals("")) {
			Log.d("routefindertag", "ERROR");
			throw new TAException("FindRoutesResponse retrieved from server is Empty.");
		}
		return _gson.fromJson(response, FindRoutesResponse.class);
	}
	
	/**
	 * Convenience overload that always asks for supplementary candidates by passing supp_cands =
	 * true.
	 */
	public static FindRoutesResponse getRouteFinderResponseFromServer(String mode, String currentLocationStr, boolean isCurrentLoc, String lat, String lon, String destination, boolean avoidTolls, boolean avoidHighways, List<WayPoints> wayPoints) throws TAException {
		return ServerDelegate.getRouteFinderResponseFromServer(mode, currentLocationStr, isCurrentLoc, lat, lon, destination, avoidTolls, avoidHighways, wayPoints, true);
	}
	
	/**
	 * Add user action data to server, such as Not Interested to user survey.
	 * @param buttonname
	 * @throws TAException 
	 */
	public static void submitUserActionToServer(String buttonname, String notinterestedreason) throws TAException {
		Gson _gson = new Gson();
		int	reentry =  TAConfigurations.getConfigurations().getInt("Re-entrys");
		SubmitUserAction _request = new SubmitUserAction();
		SubmitUserAction.SubmitUserActionRequest serverAction = _request.getSubmit_user_action_request();
		serverAction.setApp_version(TAContext.getAppVersion());
		serverAction.setPhone_id(TAContext.getHashedDeviceID());
		
		serverAction.setButtonname(buttonname);
		// notinterestedreason is optional; when null the field keeps its default instead of being
		// set.
		if (notinterestedreason != null) {
			serverAction.setNotinterestedreason(notinterestedreason);
		}
		
		String request = _gson.toJson(_request);
		// The server reply is discarded, so only a thrown TAException tells the caller the post
		// failed; the request is logged after sending.
		InternetUtilities.postRequest(TAConfigurations.getConfigurations().getString("surveyBaseURL") + "PostUserActionRequest.htm", "USER_ACTION=" + request, reentry);
		Log.d("mtotag", "submitUserActionToServer requestString: " + request);
	}
	
	/**
	 * Sends the collected click stream events to the server.
	 * @throws TAException 
	 */
	public static void sendClickStreamEventsToServer() throws TAException {
		Gson _gson = new Gson();
		TrackEventRequest _request = new TrackEventRequest();
		_request.setRoute_id(TAContext.getHashedDeviceID() + "|" + TAContext.getRouteTime());
		_request.setApp_version(TAContext.getAppVersion());
		// Utilities.ui_events is shared state attached as is; this method does not clear it, so
		// resetting collected events is left to the caller.
		_request.setUi_events(Utilities.ui_events);
		String request = _gson.toJson(_request);
		Log.d("clickstreamtag", "sendClickStreamEventsToServer requestString: " + request);
		// A single attempt is passed to postRequest and the reply is ignored; the body is the bare
		// JSON with no field name.
		InternetUtilities.postRequest(TAConfigurations.getConfigurations().getString("ClickStreamURL"), request, 1);
	}
	
	/**
	 * Get master options
	 * @param optiontype
	 * @return
	 * @throws TAException 
	 */
	public static MasterOptionsResponse getMasterOptionsResponseFromServer(String optiontype) throws TAException {
		Gson _gson = new Gson();
		int	reentry =  TAConfigurations.getConfigurations().getInt("Re-entrys");
		MasterOptionsRequest _request = new MasterOptionsRequest();
		MasterOptionsRequest.GetMasterOptionsRequest serverAction = _request.getGet_master_options_request();
		serverAction.setApp_version(TAContext.getAppVersion());
		serverAction.setPhone_id(TAContext.getHashedDeviceID());
		serverAction.setOptiontype(optiontype);
		String request = _gson.toJson(_request);
		Log.d("mtotag", "MasterOptionsRequest: " + request);
		// Like the registration-status call, the body is MASTER_OPTION= followed by the JSON, and
		// a null or empty reply becomes a TAException.
		String response = InternetUtilities.postRequest(TAConfigurations.getConfigurations().getString("surveyBaseURL") + "GetMasterOptionRequest.htm", "MASTER_OPTION=" + request, reentry);
		Log.d("mtotag", "MasterOptionsResponse responseString : " + response);
		// No reply or an empty one is reported as a TAException rather than parsed.
		if (response == null || response.equals(""))
			throw new TAException("MasterOptionsResponse retrieved from server is Empty.");
		
		return _gson.fromJson(response, MasterOptionsResponse.class);
	}
	
	/**
	 * Reports a played ad on a background thread, so the method returns before the post is made
	 * and network errors never reach the caller. The position sent is the LastLat/LastLon pair
	 * stored in TAConfigurations, not CurrentPosition.
	 */
	public static void postPlayAdRequest(final String mp3, final String png) throws TAException {
		Gson _gson = new Gson();
		TAConfigurations configuration = TAConfigurations.getConfigurations();
		PlayedAdRequest _request = new PlayedAdRequest();
		PlayedAdRequest.Inner serverAction = _request.getPlayed_ad_request();
		serverAction.setApp_version(TAContext.getAppVersion());
		serverAction.setPhone_id(TAContext.getHashedDeviceID());
		serverAction.setLatitude(configuration.getDouble("LastLat"));
		serverAction.setLongitude(configuration.getDouble("LastLon"));
		// mp3 and png are each optional: null or empty leaves that field unset, so either one or
		// both can be reported.
		if(mp3!=null&&!mp3.equals(""))
		serverAction.setMp3(mp3);
		if(png!=null&&!png.equals(""))
		serverAction.setPng(png);
		// The JSON is built before the thread starts, so the worker only reads this final string
		// and never touches the request object.
		final String request = _gson.toJson(_request);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try{
				InternetUtilities.postData(TAConfigurations.getConfigurations().getString("Url") + "played_ad", "played_ad_request=" + request);
				} catch (Throwable tae) {
					Log.e(TAContext.LOG_TAG, "Error sending played Ad", tae);
				}
			}
		}).start();
	}
	
	/**
	 * Registers a contact handle for this device: a value containing '@' is sent as email,
	 * anything else as twitter_username, so "x@y" fills email and "handle" fills twitter_username.
	 * The argument must be non-null.
	 */
	public static void addUserInfo(String email_or_twitter_username) throws TAException{
		Gson gson = new Gson();
		AddUserInfoRequest req = new AddUserInfoRequest();
		AddUserInfoRequest.AUIR auir = req.getAdd_user_info_request();
		auir.setDevice_id(TAContext.getHashedDeviceID());
		if(email_or_twitter_username.contains("@"))
			auir.setEmail(email_or_twitter_username);
		else
			auir.setTwitter_username(email_or_twitter_username);
		String requestString = "add_user_info_request=" + gson.toJson(req);
		TAConfigurations configs = TAConfigurations.getConfigurations();
		InternetUtilities.postData(configs.getString("Url") + "add_user_info", requestString, configs.getInt("Re-entrys"));
		// isRegistered becomes "true" only after postData returns; if postData throws TAException
		// this line is skipped and the flag keeps its previous value.
		TAConfigurations.getConfigurations().setString("isRegistered", "true");
	}
	
	/**
	 * Same endpoint, attempt count and registration flag as the handle overload, but each Facebook
	 * profile field is copied into the request as given.
	 */
	public static void addUserInfo(String facebook_id, String facebook_email,
			String facebook_name, String facebook_first_name, String facebook_last_name,
			String facebook_link, String facebook_username, String facebook_gender, String facebook_locale) throws TAException{
		Gson gson = new Gson();
		AddUserInfoRequest req = new AddUserInfoRequest();
		AddUserInfoRequest.AUIR auir = req.getAdd_user_info_request();
		auir.setDevice_id(TAContext.getHashedDeviceID());
		auir.setFacebook_email(facebook_email);
		auir.setFacebook_first_name(facebook_first_name);
		auir.setFacebook_gender(facebook_gender);
		auir.setFacebook_id(facebook_id);
		auir.setFacebook_last_name(facebook_last_name);
		auir.setFacebook_link(facebook_link);
		auir.setFacebook_locale(facebook_locale);
		auir.setFacebook_name(facebook_name);
		auir.setFacebook_username(facebook_username);
		String requestString = "add_user_info_request=" + gson.toJson(req);
		TAConfigurations configs = TAConfigurations.getConfigurations();
		InternetUtilities.postData(configs.getString("Url") + "add_user_info", requestString, configs.getInt("Re-entrys"));
		TAConfigurations.getConfigurations().setString("isRegistered", "true");
	}
	
	/**
	 * Uploads a buffer of GPS samples as one route_data post; each Point copies lat, log,
	 * timestamp, accuracy and speed from the GPSPoint at the same index. The array length equals
	 * gpsBuffer.length, so an empty buffer still sends an empty points list.
	 */
	public static void postRouteData(GPSPoint[] gpsBuffer) throws TAException {
		Gson _gson = new Gson();
		
		PostRouteDataRequest _request = new PostRouteDataRequest();
		PostRouteDataRequest.Inner routeData = _request.getRoute_data();
		routeData.setRoute_id(TAContext.getHashedDeviceID() + "|" + TAContext.getRouteTime());
		routeData.setApp_version(TAContext.getAppVersion());
		PostRouteDataRequest.Point[] Points = new
				PostRouteDataRequest.Point[gpsBuffer.length];
		
		routeData.setPoints(Points);
		
		// Every slot is filled before toJson below, one new Point per buffer entry.
		for (int indx = 0; indx < Points.length; indx++) {
			Points[indx] = new PostRouteDataRequest.Point();
			
			Points[indx].setLat(gpsBuffer[indx].getPoint().getLat());
			Points[indx].setLog(gpsBuffer[indx].getPoint().getLog());
			Points[indx].setTimestamp(gpsBuffer[indx].getTimeStamp());
			Points[indx].setAccuracy(gpsBuffer[indx].getAccuracy());
			Points[indx].setSpeed(gpsBuffer[indx].getSpeed());
		}
		
		final String gpsString = _gson.toJson(_request);
		if (gpsString != null) {
			// The upload runs on its own thread, so the caller gets control back before the
			// network post and never sees its errors; failures only reach the log.
			Thread uploadGPSDataThread = new Thread() {
				@Override
				public void run() {
					if (gpsString != null) {
						try {
							InternetUtilities.postData(TAConfigurations.getConfigurations().getString("Url") + "post_route_data", "route_data=" + gpsString);
						} catch (Throwable tae) {
							Log.e(TAContext.LOG_TAG, "post_route_data failed", tae);
						}
					}
				}
			};
			uploadGPSDataThread.start();
		}
	}
	
	/**
	 * Polls get_traffic for the given position and returns the raw reply text, null included,
	 * without parsing. Besides position and route ID it reports the identifiers from
	 * TAAlerts.getAndClearPlayedAdIdentifiers as played_alerts and the list from
	 * getAllPlayedAlerts as all_played_alerts.
	 */
	public static String getTraffic(double lat, double log) throws Throwable {
		Gson gson = new Gson();
		
		TrafficRequest _request = new TrafficRequest();
		TrafficRequest.Inner getTrafficReq = _request.getGet_traffic_request();
		getTrafficReq.setRoute_id(TAContext.getHashedDeviceID() + "|" + TAContext.getRouteTime());
		getTrafficReq.setApp_version(TAContext.getAppVersion());
		getTrafficReq.setLat(lat);
		getTrafficReq.setLog(log);
		
		// EnableFeatureP2P decides whether ALLOW_P2P is set at all and isP2PEnabled supplies its
		// value, so with the feature off the field is left unset rather than set to false.
		if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureP2P"))
			getTrafficReq.setALLOW_P2P(TAConfigurations.getConfigurations().getBoolean("isP2PEnabled"));

		// Same pattern for gas prices: with EnableGasPrice on, a one-element options array carries
		// isGasPriceEnabled.
		if (TAConfigurations.getConfigurations().getBoolean("EnableGasPrice")){
			TrafficRequest.Options[] op = new TrafficRequest.Options[1];
			// Options, Alert, PlayedAlert and Query are inner classes of TrafficRequest, so each
			// instance is created through the _request outer object.
			op[0] = _request.new Options();
			op[0].setGas_prices(TAConfigurations.getConfigurations().getBoolean("isGasPriceEnabled"));
			getTrafficReq.setOptions(op);
		}

		if (TARoutes.isProfileRunning())
			getTrafficReq.setProfile_id(TARoutes.getRunningProfileID());
		
		ArrayList<String> playedAds = TAAlerts.getAndClearPlayedAdIdentifiers();
		if (playedAds != null) {
			// One Alert per identifier in list order; an empty list sends an empty array, while a
			// null list leaves played_alerts unset.
			TrafficRequest.Alert[] alerts = new TrafficRequest.Alert[playedAds.size()];
			for (int i = 0; i < alerts.length; i++) {
				alerts[i] = _request.new Alert();
				alerts[i].setAlert_identifier(playedAds.get(i));
			}
			
			getTrafficReq.setPlayed_alerts(alerts);
		}
		ArrayList<String> allPlayed = TAAlerts.getAllPlayedAlerts();
		if (allPlayed != null) {
			// Each entry of the full played list becomes one PlayedAlert carrying its id; a null
			// list leaves all_played_alerts unset.
			TrafficRequest.PlayedAlert[] alerts = new TrafficRequest.PlayedAlert[allPlayed.size()];
			for (int i = 0; i < alerts.length; i++) {
				alerts[i] = _request.new PlayedAlert();
				alerts[i].setId(allPlayed.get(i));
			}
			
			getTrafficReq.setAll_played_alerts(alerts);
		}
		
		String requestString = gson.toJson(_request);
		Log.d("alerttag", "requestString = " + requestString);
		try {
			// Only one attempt is passed to postRequest.
			String responseString = InternetUtilities.postRequest(TAConfigurations.getConfigurations().getString("Url") + "get_traffic", requestString, 1);
			Log.d("alerttag", "responseString = " + responseString);
			return responseString;
		} catch (Throwable tae) {
			// Put the reported ad identifiers back so they are sent with the next request
			for (String id : playedAds) {
				TAAlerts.addPlayedAdIdentifier(id);
				// Each id goes back both to the played-ad identifiers and, through addPlayedId, to
				// the played-id record.
				TAAlerts.addPlayedId(id);
			}
			// The original Throwable is rethrown after the identifiers are put back, so the caller
			// still sees the failure.
			throw tae;
		}
	}
	
	/**
	 * Voice-search variant of getTraffic: same route, profile and played-alert fields, without the
	 * P2P and gas-price options, plus the spoken query texts, sent to get_voice_traffic and
	 * returned as raw text.
	 */
	public static String getTrafficFromSearch(double lat, double log, ArrayList<String> queries) throws Throwable {
		Gson gson = new Gson();
		
		TrafficRequest _request = new TrafficRequest();
		TrafficRequest.Inner getTrafficReq = _request.getGet_traffic_request();
		getTrafficReq.setRoute_id(TAContext.getHashedDeviceID() + "|" + TAContext.getRouteTime());
		getTrafficReq.setApp_version(TAContext.getAppVersion());
		getTrafficReq.setLat(lat);
		getTrafficReq.setLog(log);
		
		if (TARoutes.isProfileRunning())
			getTrafficReq.setProfile_id(TARoutes.getRunningProfileID());
		
		ArrayList<String> playedAds = TAAlerts.getAndClearPlayedAdIdentifiers();
		if (playedAds != null) {
			TrafficRequest.Alert[] alerts = new TrafficRequest.Alert[playedAds.size()];
			for (int i = 0; i < alerts.length; i++) {
				alerts[i] = _request.new Alert();
				alerts[i].setAlert_identifier(playedAds.get(i));
			}
			
			getTrafficReq.setPlayed_alerts(alerts);
		}
		
		ArrayList<String> allPlayed = TAAlerts.getAllPlayedAlerts();
		if (allPlayed != null) {
			TrafficRequest.PlayedAlert[] alerts = new TrafficRequest.PlayedAlert[allPlayed.size()];
			for (int i = 0; i < alerts.length; i++) {
				alerts[i] = _request.new PlayedAlert();
				alerts[i].setId(allPlayed.get(i));
			}
			
			getTrafficReq.setAll_played_alerts(alerts);
		}
		if (queries != null) {
			// Caps the query count: with 5 queries and VoiceSearchMaxResults 3, maxQueries becomes
			// 3 and only the first three texts are sent; with 2 queries it stays 2.
			int maxQueries = queries.size();
			if(maxQueries >= TAConfigurations.getConfigurations().getInt("VoiceSearchMaxResults"))
				maxQueries = TAConfigurations.getConfigurations().getInt("VoiceSearchMaxResults");
			TrafficRequest.Query[] q = new TrafficRequest.Query[maxQueries];

			for(int i=0; i<q.length; i++){
				q[i] = _request.new Query();
				q[i].setText(queries.get(i));
				// order records each text's position in the queries list, starting at 0.
				q[i].setOrder(i);
			}
			getTrafficReq.setQ(q);
		}
		String requestString = gson.toJson(_request);
		try {
			Log.d("voicetag", "requestString = " + requestString);
			String responseString = InternetUtilities.postRequest(TAConfigurations.getConfigurations().getString("Url") + "get_voice_traffic", requestString, 1);
			Log.d("voicetag", "responseString = " + responseString);
			return responseString;
		} catch (Throwable tae) {
			// As in getTraffic, the taken identifiers are put back before the Throwable is
			// rethrown.
			for (String id : playedAds) {
				TAAlerts.addPlayedAdIdentifier(id);
				TAAlerts.addPlayedId(id);
			}
			throw tae;
		}
	}
	
	/**
	 * Saves a route profile under name and returns the parsed reply. For an alternative route
	 * preString is already a full route ID and hidden is honoured; otherwise the ID becomes
	 * hashedDeviceId|preString and hidden is always false.
	 */
	public static AddRouteProfileResponse addProfile(String name, String preString, boolean isAltRoute, boolean hidden) throws TAException {
		Gson gson = new Gson();
		AddRouteProfileRequest _request = new AddRouteProfileRequest();
		AddRouteProfileRequest.Inner addProfileReq = _request.getAdd_route_profile_request();
		addProfileReq.setApp_version(TAContext.getAppVersion());
		addProfileReq.setPhone_id(TAContext.getHashedDeviceID());
		addProfileReq.setName(name);
		
		if (isAltRoute) {
			addProfileReq.setRoute_id(preString);
			addProfileReq.setHidden(hidden);
		}
		else {
			addProfileReq.setRoute_id(TAContext.getHashedDeviceID() + "|" + preString);
			addProfileReq.setHidden(false);
		}
		
		String requestString = "add_route_profile_request=" + gson.toJson(_request);
		Log.i("addprofiletag", "add_route_profile_request: " + requestString);
		TAConfigurations config = TAConfigurations.getConfigurations();
		// The replacement applies to the whole form string after it was logged: every % becomes -
		// and every & becomes "and", so a name "R&B 100%" reaches the server as "RandB 100-". The
		// exception message below shows the replaced text.
		requestString = requestString.replaceAll("%", "-").replaceAll("&", "and");
		String responseString = InternetUtilities.postRequest(config.getString("Url") + "add_profile", requestString, config.getInt("Re-entrys"));
		if (responseString == null)
			throw new TAException("Null ResponseString: " + requestString + "  |  " + responseString);
		
		Log.i("addprofiletag", "add_route_profile_response: " + responseString);
		AddRouteProfileResponse addProfileResp = gson.fromJson(responseString, AddRouteProfileResponse.class);
		
		Date d = new Date();
		// The current epoch milliseconds are stored with the returned profile ID as the
		// configuration key, and TARoutes._needUpdateRouteList is set so the route list is
		// refreshed.
		TAConfigurations.getConfigurations().setString(addProfileResp.getProfile_Id(), Long.toString(d.getTime()));
		TARoutes._needUpdateRouteList = true;
		return addProfileResp;
	}
	
	/**
	 * Fetches every profile; the empty destination_id means no destination filter is attached.
	 */
	public static RouteProfile[] getRoutesProfiles() throws TAException {
		return getRoutesProfiles("");
	}

	/**
	 * only_favorites is sent as the string "false", and destination_id is attached only when
	 * non-null and non-empty. A null or empty reply becomes a TAException; otherwise the parsed
	 * profiles array is returned.
	 */
	public static RouteProfile[] getRoutesProfiles(String destination_id) throws TAException {
		Gson gson = new Gson();
		GetPoisRequest _request = new GetPoisRequest();
		GetPoisRequest.Inner getProfilesReq = _request.getGet_route_profiles_request();
		
		getProfilesReq.setApp_version(TAContext.getAppVersion());
		getProfilesReq.setPhone_id(TAContext.getHashedDeviceID());
		getProfilesReq.setOnly_favorites("false");
		if (destination_id != null && !destination_id.isEmpty())
			getProfilesReq.setDestination_id(destination_id);
		
		String requestString = "get_route_profiles_request=" + gson.toJson(_request);
		Log.i("routetag", "get_profiles: " + requestString);
		TAConfigurations config = TAConfigurations.getConfigurations();
		String responseString = InternetUtilities.postRequest(config.getString("Url") + "get_profiles", requestString, config.getInt("Re-entrys"));
		if (responseString == null || "".equals(responseString))
			throw new TAException("Error getting profiles!");
		Log.i("routetag", responseString);
		GetRouteProfilesResponse getProfileResp = gson.fromJson(responseString, GetRouteProfilesResponse.class);
		return getProfileResp.getProfiles();
	}
	
	/**
	 * Deletes a profile by ID; the reply is ignored, so only an exception from postRequest signals
	 * failure, and TARoutes is not told to refresh.
	 */
	public static void removeProfile(String profile_id) throws TAException {
		Gson gson = new Gson();
		DeleteRouteProfileRequest _request = new DeleteRouteProfileRequest();
		DeleteRouteProfileRequest.Inner deleteProfileReq = _request.getDelete_route_profiles_request();
		
		deleteProfileReq.setApp_version(TAContext.getAppVersion());
		deleteProfileReq.setPhone_id(TAContext.getHashedDeviceID());
		deleteProfileReq.setProfile_id(profile_id);
		
		String requestString = "delete_route_profiles_request=" + gson.toJson(_request);
		TAConfigurations config = TAConfigurations.getConfigurations();
		InternetUtilities.postRequest(config.getString("Url") + "delete_profile", requestString , config.getInt("Re-entrys"));
	}

	/**
	 * Renames a profile and returns the parsed edit response; a null reply becomes a TAException
	 * whose message carries the request text.
	 */
	public static EditRouteProfileResponse renameProfile(String _newName, String _profileID) throws TAException {
		Gson gson = new Gson();
		EditRouteProfileRequest _request = new EditRouteProfileRequest();
		EditRouteProfileRequest.Inner editProfileReq = _request.getEdit_route_profile_request();
		
		editProfileReq.setApp_version(TAContext.getAppVersion());
		editProfileReq.setPhone_id(TAContext.getHashedDeviceID());
		editProfileReq.setNew_name(_newName);
		editProfileReq.setProfile_id(_profileID);
		
		String requestString = "edit_route_profile_request=" + gson.toJson(_request);
		TAConfigurations config = TAConfigurations.getConfigurations();
		String responseString = InternetUtilities.postRequest(config.getString("Url") + "edit_profile", requestString , config.getInt("Re-entrys"));
		if (responseString == null)
			throw new TAException("Null ResponseString: " + requestString + "  |  " + responseString);
		
		return gson.fromJson(responseString, EditRouteProfileResponse.class);
	}
	
	/**
	 * Sends a user report with ID reportID on a background thread, so the method returns before
	 * posting and failures are only logged.
	 */
	public static void postUserCallRequest(final int reportID, String extraInfo) throws TAException {
		Gson _gson = new Gson();
		UserCallRequest _request = new UserCallRequest();
		UserCallRequest.Inner userCallRequest = _request.getUser_call_request();
		userCallRequest.setApp_version(TAContext.getAppVersion());
		userCallRequest.setPhone_id(TAContext.getHashedDeviceID());
		Point clp = CurrentPosition.getCurrentPoint();
		// Without a current point, lat and log are both sent as -1.
		userCallRequest.setLat(clp == null ? -1 : clp.getLat());
		userCallRequest.setLog(clp == null ? -1 : clp.getLog());
		String email = TAConfigurations.getConfigurations().getString("UserEmail");
		// UserEmail must be non-null here; an empty string means no email and leaves the field
		// unset.
		if (!email.equals(""))
			userCallRequest.setEmail(email);
		userCallRequest.setRoute_id(TAContext.getHashedDeviceID() + "|" + TAContext.getRouteTime());
		userCallRequest.setRep_id(reportID);
		
		// Played-ad identifiers are taken from TAAlerts and attached as played_alerts, in the same
		// way as in getTraffic.
		ArrayList<String> playedAds = TAAlerts.getAndClearPlayedAdIdentifiers();
		if (playedAds != null) {
			UserCallRequest.Alert[] alerts = new UserCallRequest.Alert[playedAds.size()];
			for (int i = 0; i < alerts.length; i++) {
				alerts[i] = _request.new Alert();
				alerts[i].setAlert_identifier(playedAds.get(i));
			}
			
			userCallRequest.setPlayed_alerts(alerts);
		}
					
		// The form string is built on the calling thread so the worker only sends a final String.
		final String jsonRequest = "user_call_request=" + _gson.toJson(_request);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					InternetUtilities.postData(TAConfigurations.getConfigurations().getString("Url") + "report_from_user", jsonRequest);
				} catch (Throwable tae) {
					Log.e(TAContext.LOG_TAG, "Error sending user call request", tae);
				}
			}
		}).start();
	}
	
	/**
	 * Reads this device's scheduled notifications through the shared data_api endpoint with action
	 * "read" and type NotificationSchedule. The reply is parsed as a bare JSON array; null or
	 * empty text makes the method return null rather than throw.
	 */
	public static NotificationData[] readNotificationsResponse() throws TAException {
		Gson _gson = new Gson();
		NotificationsRequest _request = new NotificationsRequest();
		_request.setAction("read");
		_request.setType("NotificationSchedule");
		_request.setAppVersion(TAContext.getAppVersion());
		_request.setRouteId(TAContext.getHashedDeviceID() + '|' + TAContext.getRouteTime());
		_request.setDeviceId(TAContext.getHashedDeviceID());
		
		String jsonRequest = _gson.toJson(_request);
		Log.d("notificationtag", "readNotificationsRequest=" + jsonRequest);
		// This postRequest overload takes no attempt count.
		String responseString = InternetUtilities.postRequest(TAConfigurations.getConfigurations().getString("Url") + "data_api", jsonRequest);
		Log.d("notificationtag", "readNotificationsResponse=" + responseString);
		
		NotificationData[] notifications = null;
		if (responseString != null && !responseString.equals("")) {
			notifications = _gson.fromJson(responseString, NotificationData[].class);
		}
		
		return notifications;
	}
	
	/**
	 * Create, update and delete differ only in the action string; each sends the notification as
	 * data and logs failures instead of throwing, so a failed send is not visible to the caller.
	 */
	public static void createNotificationsRequest(NotificationData notification) throws TAException {
		Gson _gson = new Gson();
		NotificationsRequest _request = new NotificationsRequest();
		_request.setAction("create");
		_request.setType("NotificationSchedule");
		_request.setAppVersion(TAContext.getAppVersion());
		_request.setRouteId(TAContext.getHashedDeviceID() + '|' + TAContext.getRouteTime());
		_request.setDeviceId(TAContext.getHashedDeviceID());
		_request.setData(notification);
		
		String jsonRequest = _gson.toJson(_request);
		Log.d("notificationtag", "createNotificationsRequest=" + jsonRequest);
		try {
			InternetUtilities.postData(TAConfigurations.getConfigurations().getString("Url") + "data_api", jsonRequest);
		} catch (Throwable tae) {
			Log.e(TAContext.LOG_TAG, "Error notification request", tae);
		}
	}
	
	/**
	 * Same as createNotificationsRequest with action "update".
	 */
	public static void updateNotificationRequest(NotificationData notification) throws TAException {
		Gson _gson = new Gson();
		NotificationsRequest _request = new NotificationsRequest();
		_request.setAction("update");
		_request.setType("NotificationSchedule");
		_request.setAppVersion(TAContext.getAppVersion());
		_request.setRouteId(TAContext.getHashedDeviceID() + '|' + TAContext.getRouteTime());
		_request.setDeviceId(TAContext.getHashedDeviceID());
		_request.setData(notification);
		
		String jsonRequest = _gson.toJson(_request);
		Log.d("notificationtag", "updateNotificationsRequest=" + jsonRequest);
		try {
			InternetUtilities.postData(TAConfigurations.getConfigurations().getString("Url") + "data_api", jsonRequest);
		} catch (Throwable tae) {
			Log.e(TAContext.LOG_TAG, "Error notification request", tae);
		}
	}
	
	/**
	 * Same as createNotificationsRequest with action "delete".
	 */
	public static void deleteNotificationRequest(NotificationData notification) throws TAException {
		Gson _gson = new Gson();
		NotificationsRequest _request = new NotificationsRequest();
		_request.setAction("delete");
		_request.setType("NotificationSchedule");
		_request.setAppVersion(TAContext.getAppVersion());
		_request.setRouteId(TAContext.getHashedDeviceID() + '|' + TAContext.getRouteTime());
		_request.setDeviceId(TAContext.getHashedDeviceID());
		_request.setData(notification);
		
		String jsonRequest = _gson.toJson(_request);
		Log.d("notificationtag", "deleteNotificationsRequest=" + jsonRequest);
		try {
			InternetUtilities.postData(TAConfigurations.getConfigurations().getString("Url") + "data_api", jsonRequest);
		} catch (Throwable tae) {
			Log.e(TAContext.LOG_TAG, "Error notification request", tae);
		}
	}

	/**
	 * Fetches points of interest for the current position, route ID and, while one is running, the
	 * route profile; -1 coordinates stand for no current point. A null or empty reply becomes a
	 * TAException.
	 */
	public static PoisResponse getPoisResponse() throws TAException {
		Gson gson = new Gson();
		PoisRequest _request = new PoisRequest();
		PoisRequest.GetPoisRequest getPoiReq = _request.getGet_poi_request();
		
		getPoiReq.setApp_version(TAContext.getAppVersion());
		getPoiReq.setDevice_id(TAContext.getHashedDeviceID());
		Point clp = CurrentPosition.getCurrentPoint();
		getPoiReq.setLat(clp == null ? -1 : clp.getLat());
		getPoiReq.setLog(clp == null ? -1 : clp.getLog());
		getPoiReq.setRoute_id(TAContext.getHashedDeviceID() + "|" + TAContext.getRouteTime());
		if (TARoutes.isProfileRunning())
			getPoiReq.setProfile_id(TARoutes.getRunningProfileID());
		
		String requestString = "get_poi_request=" + gson.toJson(_request);
		Log.d("pois", requestString);
		String responseString = InternetUtilities.postRequest(TAConfigurations.getConfigurations().getString("Url") + "get_pois", requestString);
		if (responseString == null || "".equals(responseString))
			throw new TAException("Error getting profiles!");
		Log.d("pois", responseString);
		return gson.fromJson(responseString, PoisResponse.class);
	}

	/**
	 * Sends feedback of report_type about caller_id on the caller's thread; any failure is logged
	 * and swallowed.
	 */
	public static void postUserReportFeedback(String report_type, String caller_id) throws TAException {
		Gson _gson = new Gson();
		PostUserReportFeedback _request = new PostUserReportFeedback();
		PostUserReportFeedback.Inner feedbackRequest = _request.getUser_report_feedback();
		feedbackRequest.setApp_version(TAContext.getAppVersion());
		feedbackRequest.setDevice_id(TAContext.getHashedDeviceID());
		feedbackRequest.setReport_type(report_type);
		feedbackRequest.setCaller_id(caller_id);
		
		String jsonRequest = "user_report_feedback=" + _gson.toJson(_request);
		Log.d("p2p", jsonRequest);
		
		try {
			InternetUtilities.postData(TAConfigurations.getConfigurations().getString("Url") + "user_report_feedback", jsonRequest);
		} catch (Throwable tae) {
			Log.e(TAContext.LOG_TAG, "Error notification request", tae);
		}
	}

	/**
	 * Uploads profile fields and an optional picture as a multipart request to
	 * update_user_profile. Position is the current GPS fix when CurrentPosition.isValid(),
	 * otherwise -1/-1.
	 */
	public static void postUpdateUserProfile(String filePath, String email, String user_name, String facebook_username, String twitter_username) throws TAException{
		Gson gson = new Gson();
		PostUserProfileRequest _request = new PostUserProfileRequest();
		PostUserProfileRequest.Inner profileRequest =
				_request.getUser_profile_request();
		profileRequest.setApp_version(TAContext.getAppVersion());
		profileRequest.setDevice_id(TAContext.getHashedDeviceID());
		if (CurrentPosition.isValid()) {
			profileRequest.setLat(CurrentPosition.getCurrentGPSPoint().getPoint().getLat());
			profileRequest.setLog(CurrentPosition.getCurrentGPSPoint().getPoint().getLog());
		}
		else {
			profileRequest.setLat(-1);
			profileRequest.setLog(-1);
		}

		profileRequest.setUser_name(user_name);
		profileRequest.setEmail(email);
		profileRequest.setFacebook_username(facebook_username);
		profileRequest.setTwitter_username(twitter_username);
		try {
			// The image test uses contains, not endsWith, so "/sd/a.png.bak" also takes this
			// branch and the File itself is sent under its own name.
			if (filePath!=null&&(filePath.contains(".jpg")||filePath.contains(".png"))) {
				File file = new File(filePath);
				profileRequest.setPic_file_name(file.getName());
				String requestString = gson.toJson(_request);
				Log.d("p2p", "user_profile_request=" + requestString);
				InternetUtilities.sendUserProfileMultipartViaHttp(TAConfigurations.getConfigurations().getString("Url") + "update_user_profile", file, requestString);
			}else if(filePath!=null){
				// Not an image file: send the last path segment as a .jpg name
				String name = filePath.substring(filePath.lastIndexOf('/')+1);
				// Example: "/data/img/12345" gives name "12345" and pic_file_name "12345.jpg";
				// only that name string, not a File, is passed to the multipart sender.
				profileRequest.setPic_file_name(name+".jpg");
				String requestString = gson.toJson(_request);
				Log.d("p2p", "user_profile_request=" + requestString);
				InternetUtilities.sendUserProfileMultipartViaHttp(TAConfigurations.getConfigurations().getString("Url") + "update_user_profile", name+".jpg", requestString);
			}else{
				// With no path the picture name stays unset and an empty name is passed with the
				// profile JSON.
				String requestString = gson.toJson(_request);
				Log.d("p2p", "user_profile_request=" + requestString);
				InternetUtilities.sendUserProfileMultipartViaHttp(TAConfigurations.getConfigurations().getString("Url") + "update_user_profile", "", requestString);
			}
		} catch (IOException e) {
			// An IOException from any branch is printed and not rethrown, so the caller is not
			// told that the upload failed.
			e.printStackTrace();
		}
	}
	
	/**
	 * Voice report with no caller: passes an empty caller_id, which the two-argument form leaves
	 * unset.
	 */
	public static void postVoiceRecording(String fileName) throws TAException {
		postVoiceRecording(fileName, "");
	}
	/**
	 * Uploads the recorded audio file as a VoiceReport with the current position or -1/-1.
	 * caller_id must be non-null and is only set when non-empty; reportid is always 1 here.
	 */
	public static void postVoiceRecording(String fileName, String caller_id) throws TAException {
		Gson _gson = new Gson();
		PostVoiceRecordingRequest _request = new PostVoiceRecordingRequest();
		PostVoiceRecordingRequest.Inner recordingRequest =
				_request.getRequest();
		recordingRequest.setFilename(fileName);
		recordingRequest.setDeviceId(TAContext.getHashedDeviceID());
		recordingRequest.setType("VoiceReport");
		if (CurrentPosition.isValid()) {
			recordingRequest.setLatitude(CurrentPosition.getCurrentGPSPoint().getPoint().getLat());
			recordingRequest.setLongitude(CurrentPosition.getCurrentGPSPoint().getPoint().getLog());
		}
		else {
			recordingRequest.setLatitude(-1);
			recordingRequest.setLongitude(-1);
		}

		recordingRequest.setApp_version(TAContext.getAppVersion());
		recordingRequest.setRouteid(TAContext.getHashedDeviceID() + '|' + TAContext.getRouteTime());
		recordingRequest.setReportid(1);
		if (!caller_id.isEmpty()) {
			recordingRequest.setCaller_id(caller_id);
		}
		// The JSON string is only logged; sendMultipartViaHttp receives the recordingRequest
		// object itself.
		String requestString = _gson.toJson(_request);
		Log.d("voicerecordingtag", "voice recording request=" + requestString);
		try {
			File file = new File(fileName);
			InternetUtilities.sendMultipartViaHttp(TAConfigurations.getConfigurations().getString("Url") + "uploadReportTrafficAudio", file, recordingRequest);
		} catch (IOException e) {
			// Unlike postUpdateUserProfile, an IOException is wrapped in a TAException with the
			// cause kept, so callers do see upload failures.
			throw new TAException("Error posting voice recording!", e);
		}
	}
	
	/**
	 * Records a click on ad id with its icon and target url, the route ID and, while one is
	 * running, the profile ID; -1/-1 stands for no valid position. The reply is ignored.
	 */
	public static void postTrackAdClick(String id, String icon, String url) throws TAException {
		Gson gson = new Gson();
		PostTrackAdClick _request = new PostTrackAdClick();
		PostTrackAdClick.Inner trackAdClickRequest= _request.getTrack_ad_click_request();
		trackAdClickRequest.setId(id);
		trackAdClickRequest.setRoute_id(TAContext.getHashedDeviceID() + "|" + TAContext.getRouteTime());
		if (TARoutes.isProfileRunning())
			trackAdClickRequest.setProfile_id(TARoutes.getRunningProfileID());
		trackAdClickRequest.setDevice_id(TAContext.getHashedDeviceID());
		trackAdClickRequest.setApp_version(TAContext.getAppVersion());
		trackAdClickRequest.setIcon(icon);
		if (CurrentPosition.isValid()) {
			trackAdClickRequest.setLat(CurrentPosition.getCurrentGPSPoint().getPoint().getLat());
			trackAdClickRequest.setLog(CurrentPosition.getCurrentGPSPoint().getPoint().getLog());
		} else {
			trackAdClickRequest.setLat(-1);
			trackAdClickRequest.setLog(-1);
		}
		
		// Every & in url is replaced by %26 before serialization, so "a?x=1&y=2" is sent as
		// "a?x=1%26y=2"; url must be non-null.
		trackAdClickRequest.setUrl(url.replaceAll("&", "%26"));
		String jsonRequest = "track_ad_click_request=" + gson.toJson(_request);
		Log.d("trackad", jsonRequest);
		InternetUtilities.postRequest(TAConfigurations.getConfigurations().getString("Url") + "track_ad_click", jsonRequest);
	}
	
	/**
	 * Loads media channel definitions from data_api under the MediaUrl base, with the hashed
	 * device ID as token. A non-empty reply is cached in TAConfigurations under
	 * MediaConfigChannels before parsing, so a later failed read can fall back to it.
	 */
	public static Channels[] readMediaChannelConfig() throws TAException {
		Gson _gson = new Gson();
		RequestMediaChannelConfig _request = new RequestMediaChannelConfig();
		_request.setAction("read");
		_request.setType("MediaConfig");
		_request.setAppVersion(TAContext.getAppVersion());
		_request.setRouteId(TAContext.getHashedDeviceID() + '|' + TAContext.getRouteTime());
		_request.setToken(TAContext.getHashedDeviceID());

		String jsonRequest = _gson.toJson(_request);
		Log.d("mediachannelconfigtag", "readMediaChannelConfigRequest=" + jsonRequest);
		String responseString = InternetUtilities.postRequest(TAConfigurations.getConfigurations().getString("MediaUrl") + "data_api",
				jsonRequest);

		ResponseMediaChannelConfig rm;
		Channels[] channels;
		
		if (responseString != null && !responseString.equals("")) {
			Log.d("mediachannelconfigtag", "readMediaChannelConfigResponse=" + responseString);
			TAConfigurations.getConfigurations().setString("MediaConfigChannels", responseString);
			rm = _gson.fromJson(responseString, ResponseMediaChannelConfig.class);
			channels = rm.getChannels();
		} else {
			// Fall back to the last configuration received from the server
			Log.d("mediachannelconfigtag", "using local mediaconfigchannel...");
			Log.d("mediachannelconfigtag", TAConfigurations.getConfigurations().getString("MediaConfigChannels"));
			// The cached text is parsed the same way; Gson returns null for a null or empty
			// string, which the check below catches, so a device that has never received a reply
			// gets a TAException.
			responseString = TAConfigurations.getConfigurations().getString("MediaConfigChannels");
			rm = _gson.fromJson(responseString, ResponseMediaChannelConfig.class);
			if (rm == null)
				throw new TAException("MediaConfigChannels neither retrieved from server nor cached.");
			channels = rm.getChannels();
		}

		return channels;
	}
	
	/**
	 * Asks the banner ad server at banner_ad_server_base_url for an ad for this device and returns
	 * the parsed reply; a null or empty reply parses to null instead of throwing.
	 */
	public static BannerAdResponse getBannerAdResponse() throws TAException {
		Gson gson = new Gson();
		BannerAdRequest _request = new BannerAdRequest();
		BannerAdRequest.GetBannerAdRequest getBannerAdReq = _request.getGet_banner_ad_request();
		getBannerAdReq.setApp_version(TAContext.getAppVersion());
		getBannerAdReq.setPhone_id(TAContext.getHashedDeviceID());
		
		String requestString = "get_banner_ad_request=" + gson.toJson(_request);
		Log.d("banner", requestString);
		String responseString = InternetUtilities.postRequest(TAConfigurations.getConfigurations().getString("banner_ad_server_base_url") + "get_banner_ad", requestString);
		if (responseString != null) {
			if ("".equals(responseString)) {
			}
		}
		
		Log.d("banner", "get_banner_ad response: " + responseString);
		return gson.fromJson(responseString, BannerAdResponse.class);
	}
	
	/**
	 * Reports a click on banner ad selectedAd with the current position, or -1/-1 when it is not
	 * valid; the reply is not used.
	 */
	public static void postClickBannerAd(long selectedAd) throws TAException {
		Gson gson = new Gson();
		ClickBannerAdRequest _request = new ClickBannerAdRequest();
		ClickBannerAdRequest.GetClickBannerAdRequest clickBannerAdReq = _request.getClick_banner_ad_request();
		clickBannerAdReq.setApp_version(TAContext.getAppVersion());
		clickBannerAdReq.setPhone_id(TAContext.getHashedDeviceID());
		clickBannerAdReq.setAd_id(selectedAd);
		if (CurrentPosition.isValid()) {
			clickBannerAdReq.setLat(CurrentPosition.getCurrentGPSPoint().getPoint().getLat());
			clickBannerAdReq.setLog(CurrentPosition.getCurrentGPSPoint().getPoint().getLog());
		} else {
			clickBannerAdReq.setLat(-1);
			clickBannerAdReq.setLog(-1);
		}
		
		String requestString = "click_banner_ad_request=" + gson.toJson(_request);
		Log.d("banner", requestString);
		String responseString = InternetUtilities.postRequest(TAConfigurations.getConfigurations().getString("banner_ad_server_base_url") + "click_banner_ad", requestString);
		if (responseString != null) {
			if ("".equals(responseString)) {
			}
		}
	}
	
	/**
	 * Returns four hotspots parsed from the built-in JSON below, so every call gives the same
	 * result and needs no network.
	 */
	public static HotspotResponse getHotspotResponse() throws TAException {
		Gson gson = new Gson();
		HotspotRequest _request = new HotspotRequest();
		HotspotRequest.GetHotspotRequest getHotspotReq = _request.getGet_hotspot_request();
		getHotspotReq.setApp_version(TAContext.getAppVersion());
		getHotspotReq.setPhone_id(TAContext.getHashedDeviceID());
		
		String requestString = "get_hotspot_request=" + gson.toJson(_request);
		Log.d("hotspot", requestString);
		// Fixed hotspot list; the request is built and logged but not sent
		String responseString = "{\"get_hotspot_response\":{\"hotspots\":[{\"id\":12345,\"name\":\"Toronto, ON\",\"address\":\"Toronto, ON\"},{\"id\":12354,\"name\":\"Brampton, ON\",\"address\":\"Brampton, ON\"},{\"id\":12354,\"name\":\"Markham, ON\",\"address\":\"Markham, ON\"},{\"id\":12354,\"name\":\"Barrie, ON\",\"address\":\"Barrie, ON\"}]}}";
		if (responseString != null) {
			if ("".equals(responseString)) {
			}
		}
		
		Log.d("hotspot", responseString);
		return gson.fromJson(responseString, HotspotResponse.class);
	}
	
	/**
	 * Fetches community and user destinations. A TAException from the post is printed and
	 * swallowed, and a null or empty reply is replaced by JSON with two empty lists, so a failed
	 * fetch looks like an account with no destinations.
	 */
	public static GetDestinationProfilesResponse getDestinations() {
		Gson gson = new Gson();
		GetDestinationProfilesRequest _request = new GetDestinationProfilesRequest();
		GetDestinationProfilesRequest.Inner req = _request.getGet_destinations_request();
		req.setApp_version(TAContext.getAppVersion());
		req.setPhone_id(TAContext.getHashedDeviceID());
		
		String requestString = "get_destinations_request=" + gson.toJson(_request);
		Log.i("destinationtag", "get_destinations_request = " + requestString);
		TAConfigurations config = TAConfigurations.getConfigurations();
		String responseString = null;
		try {
			responseString = InternetUtilities.postRequest(config.getString("Url") + "get_destinations", requestString, config.getInt("Re-entrys"));
		} catch (TAException tae) {
			tae.printStackTrace();
		}
		if (responseString == null || "".equals(responseString)) {
			responseString = "{\"community_destinations\":[],\"user_destinations\":[]}";
		}
		
		Log.i("destinationtag", "get_destinations_response = " + responseString);
		return gson.fromJson(responseString, GetDestinationProfilesResponse.class);
	}

	/**
	 * Creates a destination from dp's name, address and coordinates and returns the parsed reply;
	 * only a null reply is turned into a TAException.
	 */
	public static AddDestinationProfileResponse addDestination(DestinationProfile dp) throws TAException {
		Gson gson = new Gson();
		AddDestinationProfileRequest _request = new AddDestinationProfileRequest();
		AddDestinationProfileRequest.Inner req = _request.getAdd_destination_request();
		req.setApp_version(TAContext.getAppVersion());
		req.setPhone_id(TAContext.getHashedDeviceID());
		req.setName(dp.getName());
		req.setAddress(dp.getAddress());
		req.setLat(dp.getLat());
		req.setLog(dp.getLog());
		
		String requestString = "add_destination_request=" + gson.toJson(_request);
		Log.i("destinationtag", "add_destination_request = " + requestString);
		TAConfigurations config = TAConfigurations.getConfigurations();
		String responseString = InternetUtilities.postRequest(config.getString("Url") + "add_destination", requestString, config.getInt("Re-entrys"));
		if (responseString == null)
			throw new TAException("Null ResponseString: " + requestString + "  |  " + responseString);
		
		Log.i("destinationtag", "add_destination_response = " + responseString);
		return gson.fromJson(responseString, AddDestinationProfileResponse.class);
	}

	/**
	 * Sends dp's current name, address and coordinates as the new values for its destination_id
	 * and returns only error_msg from the parsed reply.
	 */
	public static String editDestination(DestinationProfile dp) throws TAException {
		Gson gson = new Gson();
		EditDestinationProfileRequest _request = new EditDestinationProfileRequest();
		EditDestinationProfileRequest.Inner req = _request.getEdit_destination_request();
		req.setApp_version(TAContext.getAppVersion());
		req.setPhone_id(TAContext.getHashedDeviceID());
		req.setDestination_id(dp.getDestination_id());
		req.setNew_name(dp.getName());
		req.setNew_address(dp.getAddress());
		req.setNew_lat(dp.getLat());
		req.setNew_log(dp.getLog());
		
		String requestString = "edit_destination_request=" + gson.toJson(_request);
		Log.i("destinationtag", "edit_destination_request = " + requestString);
		TAConfigurations config = TAConfigurations.getConfigurations();
		String responseString = InternetUtilities.postRequest(config.getString("Url") + "edit_destination", requestString, config.getInt("Re-entrys"));
		if (responseString == null)
			throw new TAException("Null ResponseString: " + requestString + "  |  " + responseString);
		
		Log.i("destinationtag", "edit_destination_response = " + responseString);
		EditDestinationProfileResponse editProfileResp = gson.fromJson(responseString, EditDestinationProfileResponse.class);
		return editProfileResp.getError_msg();
	}

	/**
	 * Deletes dp's destination by ID; the reply is ignored, so only an exception from postRequest
	 * signals failure.
	 */
	public static void deleteDestination(DestinationProfile dp) throws TAException {
		Gson gson = new Gson();
		DeleteDestinationProfileRequest _request = new DeleteDestinationProfileRequest();
		DeleteDestinationProfileRequest.Inner req = _request.getDelete_destination_request();
		req.setApp_version(TAContext.getAppVersion());
		req.setPhone_id(TAContext.getHashedDeviceID());
		req.setDestination_id(dp.getDestination_id());
		
		String requestString = "delete_destination_request=" + gson.toJson(_request);
		Log.i("destinationtag", "delete_destination_request = " + requestString);
		TAConfigurations config = TAConfigurations.getConfigurations();
		InternetUtilities.postRequest(config.getString("Url") + "delete_destination", requestString , config.getInt("Re-entrys"));
	}
	
	/**
	 * Route search driven by an Android Location, posted to the same findRoutes endpoint but
	 * parsed as ResponseRouteSelection. The origin is the currentLocationStr text when non-empty,
	 * else currentLoc's coordinates, else left unset; currentLocationStr and destination must be
	 * non-null.
	 */
	public static ResponseRouteSelection getRouteSelection(String mode, Location currentLoc, String currentLocationStr, String destination, double lat, double lon, boolean avoidTolls, boolean avoidHighways, ArrayList<WayPoints> lwpp, boolean supp_cands) throws TAException {
		RequestRouteSelection _request = new RequestRouteSelection();
		RequestRouteSelection.GetFindRoutesRequest serverAction = _request.getFind_routes_request();
		serverAction.setApp_version(TAContext.getAppVersion());
		serverAction.setRoute_id(mode);
		if(currentLoc!=null){
			serverAction.setCl_lat(currentLoc.getLatitude());
			serverAction.setCl_log(currentLoc.getLongitude());
		}
			
		if (!currentLocationStr.equalsIgnoreCase("")) {
			serverAction.setO_add(currentLocationStr);
		}else if(currentLoc!=null){
			serverAction.setO_lat(String.valueOf(currentLoc.getLatitude()));
			serverAction.setO_log(String.valueOf(currentLoc.getLongitude()));
		}
		if (!destination.equalsIgnoreCase("")) {
			serverAction.setD_add(destination);
		}
		// Destination coordinates are always sent alongside any d_add text, converted with
		// String.valueOf, so lat 43.65 becomes "43.65".
		serverAction.setD_lat(String.valueOf(lat));
		serverAction.setD_log(String.valueOf(lon));
		serverAction.setWay_points(lwpp);
		serverAction.setNo_tolls(avoidTolls);
		serverAction.setNo_hwys(avoidHighways);
		serverAction.setSupp_cands(supp_cands);
		Gson _gson = new Gson();
		
		String request = _gson.toJson(_request);
		Log.d("routefindertag", "FindRoutesRequest: " + request);
		// This postRequest overload takes no attempt count, unlike
		// getRouteFinderResponseFromServer, which passes 2.
		String response = InternetUtilities.postRequest(TAConfigurations.getConfigurations().getString("Url") + "findRoutes",
				"find_routes_request=" + request);
		Log.d("routefindertag", "FindRoutesResponse: " + response);
		if (response == null  || response.equals("")) {
			Log.d("routefindertag", "ERROR");
			throw new TAException("FindRoutesResponse retrieved from server is Empty.");
		}
		
		return _gson.fromJson(response, ResponseRouteSelection.class);
	}
}
