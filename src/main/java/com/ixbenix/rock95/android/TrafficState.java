/*
 * Holds one parsed traffic response and also serves as a static hub that keeps the latest traffic
 * snapshots and notifies listeners about them. Gson fills the instance fields from JSON by field
 * name. startTimer runs a periodic task that fetches traffic for the current position, stores it
 * in the static fields, and fires TrafficListeners. The task can then launch a P2P prompt screen
 * or hand the alerts to TAAlerts. A second timer, or initHwyTraffic, fetches major-highway data
 * through getHwyTraffic, replaces the highway polylines and incidents, and fires
 * MjrHwyTrafficListeners.
 */
package com.ixbenix.rock95.android;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.gson.Gson;
import com.ixbenix.rock95.android.fragments.JungoFragmentActivity;
import com.ixbenix.rock95.android.json.Incidents;
import com.ixbenix.rock95.android.json.Mp3;
import com.ixbenix.rock95.android.json.Pois;
import com.ixbenix.rock95.android.json.PoisResponse;
import com.ixbenix.rock95.android.json.Polylines;
import com.ixbenix.rock95.android.json.PromptResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class TrafficState {
	/**
	 * Gson writes these fields directly and does not call the setters, so headerColorInt is only
	 * derived from headerColor when setHeaderColor is called explicitly.
	 */
	private String headerColor;
	private String headerMessage;
	private int headerColorInt;
	private Alerts alerts;
	private Pois pois[];
	private Error error;
	private Incidents[] incidents;
	private int travelTimeMins;
	private Polylines polylines[];
	/**
	 * Static snapshots shared across the app. They are written by the timer tasks and read through
	 * the static getters, and stay null until the first successful fetch.
	 */
	private static Incidents currentMajorHighwayIncidents[] = null;
	private static Incidents currentMajorIntransitIncidents[] = null;
	private static Pois currentPois[] = null;
	private static Polylines currentMajorHighwayPolylines[] = null;
	private static TrafficState currentTrafficState;
	private static PromptResponse.Inner currentPrompt;
	/**
	 * Listeners are kept per kind in plain lists; the add methods skip any listener that is
	 * already present.
	 */
	private static ArrayList<MjrHwyTrafficListener> mjrHwyTrafficListeners = new ArrayList<TrafficState.MjrHwyTrafficListener>();
	private static ArrayList<TrafficListener> trafficListeners = new ArrayList<TrafficState.TrafficListener>();
	private static ArrayList<RouteFinderListener> routeFinderListeners = new ArrayList<TrafficState.RouteFinderListener>();

	/**
	 * Called by fireRouteFinderChanged.
	 */
	public static interface RouteFinderListener {
		public void routeFinderChanged();
	}

	/**
	 * Called from the location traffic task after each parsed response, before any alerts or
	 * prompts are processed.
	 */
	public static interface TrafficListener {
		public void trafficChanged();
	}

	/**
	 * Called by getHwyTraffic after the highway polylines and incidents have been replaced.
	 */
	public static interface MjrHwyTrafficListener {
		public void mjrHwyTrafficChanged();
	}

	/**
	 * Holds a single mp3 string as it appears in the JSON arrays of alerts and errors.
	 */
	public static class MP3 implements Serializable {
		private String mp3;

		/**
		 * @return the mp3
		 */
		public String getMp3() {
			return mp3;
		}

		/**
		 * @param mp3
		 *            the mp3 to set
		 */
		public void setMp3(String mp3) {
			this.mp3 = mp3;
		}
	}

	/**
	 * Holds one line of an alert's text, filled from JSON.
	 */
	public static class Text implements Serializable {
		private String line;

		/**
		 * @return the line
		 */
		public String getLine() {
			return line;
		}

		/**
		 * @param line
		 *            the line to set
		 */
		public void setLine(String line) {
			this.line = line;
		}

	}

	/**
	 * Holds the audio and alert entries of a response, and lazily builds cached views over
	 * alert_list.
	 */
	public static class Alerts {
		private MP3[] header_mp3;
		private Alert[] alert_list;
		private MP3[] footer_mp3;
		/**
		 * These caches are built once on first use and are not rebuilt when setAlert_list later
		 * replaces the list.
		 */
		String[] idList = null;
		String[] currentStreetList = null;

		/**
		 * @return the header_mp3
		 */
		public MP3[] getHeader_mp3() {
			return header_mp3;
		}

		/**
		 * @param header_mp3
		 *            the header_mp3 to set
		 */
		public void setHeader_mp3(MP3[] header_mp3) {
			this.header_mp3 = header_mp3;
		}

		/**
		 * @return the alert_list
		 */
		public Alert[] getAlert_list() {
			return alert_list;
		}

		/**
		 * @param alert_list
		 *            the alert_list to set
		 */
		public void setAlert_list(Alert[] alert_list) {
			this.alert_list = alert_list;
		}

		/**
		 * @return the footer_mp3
		 */
		public MP3[] getFooter_mp3() {
			return footer_mp3;
		}

		/**
		 * @param footer_mp3
		 *            the footer_mp3 to set
		 */
		public void setFooter_mp3(MP3[] footer_mp3) {
			this.footer_mp3 = footer_mp3;
		}

		/**
		 * Returns an array parallel to alert_list holding each alert's id. For example, three
		 * alerts give three ids in the same order. An empty list returns null, and because the
		 * cache stays null the check repeats on each call. alert_list must be non-null here.
		 */
		public String[] getAlertsIDList() {
			if (idList == null) {
				if (alert_list.length <= 0) {
					idList = null;
				} else {
					idList = new String[alert_list.length];
					for (int i = 0; i < alert_list.length; i++) {
						idList[i] = alert_list[i].id;
					}
				}
			}
			return idList;
		}

		/**
		 * Builds the same way as getAlertsIDList but collects each alert's currentStreet. An empty
		 * list gives null, and alert_list must be non-null.
		 */
		public String[] getCurrentStreetList() {
			if (currentStreetList == null) {
				if (alert_list.length <= 0) {
					currentStreetList = null;
				} else {
					currentStreetList = new String[alert_list.length];
					for (int i = 0; i < alert_list.length; i++) {
						currentStreetList[i] = alert_list[i].currentStreet;
					}
				}
			}
			return currentStreetList;
		}

		Hashtable<String, Alert> alertsHash;

		/**
		 * Maps each alert id to its alert. A null alert_list yields an empty table. With duplicate
		 * ids the later alert replaces the earlier one, and Hashtable throws NullPointerException
		 * when an id is null.
		 */
		public Hashtable<String, Alert> getAlertsHash() {
			if (alertsHash == null) {
				alertsHash = new Hashtable<String, Alert>();
				if (alert_list != null) {
					for (Alert alert : alert_list) {
						alertsHash.put(alert.getId(), alert);
					}
				}
			}
			return alertsHash;
		}

	}

	/**
	 * Holds one alert entry from the response, including its text lines and its body audio.
	 */
	public static class Alert implements Serializable {
		private String id;
		private String identifier;
		private String bgimage;
		private String currentStreet;
		private String alertText;
		private Text[] text;
		private MP3[] body_mp3;
		private String cookie;

		/**
		 * @return the cookie
		 */
		public String getCookie() {
			return cookie;
		}

		/**
		 * @param cookie
		 *            the cookie to set
		 */
		public void setCookie(String cookie) {
			this.cookie = cookie;
		}

		/**
		 * @return the id
		 */
		public String getId() {
			return id;
		}

		/**
		 * @param id
		 *            the id to set
		 */
		public void setId(String id) {
			this.id = id;
		}

		/**
		 * @return the bgimage
		 */
		public String getBgimage() {
			return bgimage;
		}

		/**
		 * @param bgimage
		 *            the bgimage to set
		 */
		public void setBgimage(String bgimage) {
			this.bgimage = bgimage;
		}

		/**
		 * @return the text
		 */
		public Text[] getText() {
			return text;
		}

		/**
		 * @param text
		 *            the text to set
		 */
		public void setText(Text[] text) {
			this.text = text;
		}

		/**
		 * @return the body_mp3
		 */
		public MP3[] getBody_mp3() {
			return body_mp3;
		}

		/**
		 * @param body_mp3
		 *            the body_mp3 to set
		 */
		public void setBody_mp3(MP3[] body_mp3) {
			this.body_mp3 = body_mp3;
		}

		/**
		 * @return the identifier
		 */
		public String getIdentifier() {
			return identifier;
		}

		/**
		 * @param identifier
		 *            the identifier to set
		 */
		public void setIdentifier(String identifier) {
			this.identifier = identifier;
		}

		/**
		 * @param currentStreet
		 *            the currentStreet to set
		 */
		public void setCurrentStreet(String currentStreet) {
			this.currentStreet = currentStreet;
		}

		/**
		 * @return the currentStreet
		 */
		public String getCurrentStreet() {
			return currentStreet;
		}

		/**
		 * @param alertText
		 *            the alertText to set
		 */
		public void setAlertText(String alertText) {
			this.alertText = alertText;
		}

		/**
		 * @return the alertText
		 */
		public String getAlertText() {
			return alertText;
		}
	}

	/**
	 * Holds an error block from the response: a code, a message and the audio to play for it.
	 */
	public static class Error {
		private String code;
		private String message;
		private MP3[] alert_mp3s;

		/**
		 * @return the code
		 */
		public String getCode() {
			return code;
		}

		/**
		 * @param code
		 *            the code to set
		 */
		public void setCode(String code) {
			this.code = code;
		}

		/**
		 * @return the message
		 */
		public String getMessage() {
			return message;
		}

		/**
		 * @param message
		 *            the message to set
		 */
		public void setMessage(String message) {
			this.message = message;
		}

		/**
		 * @return the alert_mp3s
		 */
		public MP3[] getAlert_mp3s() {
			return alert_mp3s;
		}

		/**
		 * @param alert_mp3s
		 *            the alert_mp3s to set
		 */
		public void setAlert_mp3s(MP3[] alert_mp3s) {
			this.alert_mp3s = alert_mp3s;
		}

	}

	/**
	 * @return the message
	 */
	public String getHeaderMessage() {
		return headerMessage;
	}

	/**
	 * @param message
	 *            the message to set
	 */
	public void setHeaderMessage(String message) {
		this.headerMessage = message;
	}

	/**
	 * @return the color
	 */
	public String getHeaderColor() {
		return headerColor;
	}

	/**
	 * @param color
	 *            the color to set
	 */
	public void setHeaderColor(String color) {
		// Skips the first two characters and parses the rest as hex through a long, because eight
		// hex digits with the top bit set overflow an int parse. For example, "0xFF00FF00" becomes
		// FF00FF00, which is 4278255360, and the cast gives -16711936. If parsing throws, both
		// fields keep their old values.
		headerColorInt = (int) Long.parseLong(color.substring(2), 16);
		this.headerColor = color;
	}

	/**
	 * @return the colorInt
	 */
	public int getHeaderColorInt() {
		return headerColorInt;
	}

	/**
	 * @param colorInt
	 *            the colorInt to set
	 */
	public void setHeaderColorInt(int colorInt) {
		this.headerColorInt = colorInt;
	}

	/**
	 * @return the alerts
	 */
	public Alerts getAlerts() {
		return alerts;
	}

	/**
	 * @param alerts
	 *            the alerts to set
	 */
	public void setAlerts(Alerts alerts) {
		this.alerts = alerts;
	}

	/**
	 * @return the error
	 */
	public Error getError() {
		return error;
	}

	/**
	 * @param error
	 *            the error to set
	 */
	public void setError(Error error) {
		this.error = error;
	}

	/**
	 * @return the pois
	 */
	public Pois[] getPois() {
		return pois;
	}

	/**
	 * @param pois
	 *            the pois to set
	 */
	public void setPois(Pois[] pois) {
		this.pois = pois;
	}

	/**
	 * @param incidents
	 *            the incidents to set
	 */
	public void setIncidents(Incidents[] incidents) {
		this.incidents = incidents;
	}

	public Incidents[] getIncidents() {
		return this.incidents;
	}

	/**
	 * Returns the first point of the first polyline, or null when there are no polylines or the
	 * first one has no points.
	 */
	public GeoPoint getCommunityRouteStart() {
		Polylines[] polylines = getPolylines();
		GeoPoint routeStart = null;
		if ((polylines != null) && (polylines.length > 0)) {
			GeoPoint[] geoPoints = polylines[0].getGeoPoints();
			if ((geoPoints != null) && (geoPoints.length > 0)) {
				routeStart = geoPoints[0];
			}
		}
		return routeStart;
	}

	/**
	 * Returns the last point of the last polyline, or null when that polyline or its points are
	 * missing.
	 */
	public GeoPoint getCommunityRouteEnd() {
		Polylines[] polylines = getPolylines();
		GeoPoint routeEnd = null;
		if ((polylines != null) && (polylines.length > 0)) {
			GeoPoint[] geoPoints = polylines[polylines.length - 1]
					.getGeoPoints();
			if ((geoPoints != null) && (geoPoints.length > 0)) {
				routeEnd = geoPoints[geoPoints.length - 1];
			}
		}
		return routeEnd;
	}

	/**
	 * @return the currentTrafficState
	 */
	public static TrafficState getCurrentTrafficState() {
		// Returns null before the first successful fetch and again after each profile name change,
		// until the next fetch.
		return currentTrafficState;
	}

	/**
	 * @return the currentPrompt
	 */
	public static PromptResponse.Inner getCurrentPrompt() {
		return currentPrompt;
	}

	/**
	 * @param prompt the currentPrompt to set
	 */
	public static void setCurrentPrompt(PromptResponse.Inner prompt) {
		currentPrompt = prompt;
	}

	/**
	 * @return the currentMajorHighwayPolylines
	 */
	public static Polylines[] getCurrentMajorHighwayPolylines() {
		return currentMajorHighwayPolylines;
	}

	/**
	 * @return the currentMajorHighwayIncidents
	 */
	public static Incidents[] getCurrentMajorHighwayIncidents() {
		return currentMajorHighwayIncidents;
	}

	/**
	 * Parses with Gson into a throwaway TrafficState and returns only its polylines. The static
	 * snapshots are left untouched.
	 */
	public static Polylines[] getPolylinesJackson(String jsonString)
			throws TAException {
		Gson gson = new Gson();

		TrafficState trafficState = gson.fromJson(jsonString, TrafficState.class);
		return trafficState.getPolylines();
	}

	/**
	 * Works the same way as getPolylinesJackson but returns the incidents.
	 */
	public static Incidents[] getIncidentsJackson(String jsonString)
			throws TAException {
		Gson gson = new Gson();

		TrafficState trafficState = gson.fromJson(jsonString, TrafficState.class);
		return trafficState.getIncidents();
	}

	/**
	 * Replaced by each startTimer call.
	 */
	public static TimerTask getLocationTrafficRequest;
	private static Timer timer = null;
	/**
	 * Clearing currentTrafficState on a rename keeps an old profile's snapshot from being read
	 * until the next fetch refills it.
	 */
	public static ProfileNameListener profileNameListener = new ProfileNameListener() {

		@Override
		public void nameChanged(String _newName) {
			currentTrafficState = null;
		}
	};
	/**
	 * Holds the minutes since the epoch when a PROMPT screen was last accepted. Its starting value
	 * of 0 lets the first prompt pass the interval check.
	 */
	public static int previousMinutes = 0;

	/**
	 * Registers the profile listener, builds a new task, cancels any earlier timer, and schedules
	 * the task right away. Because each call creates a new task, the prompt history and the
	 * play-once flags start over.
	 */
	synchronized public static void startTimer() {
		TARoutes.addProfileNameListener(profileNameListener);

		getLocationTrafficRequest = new TimerTask() {

			private TextToSpeech tts;
			private boolean isOutOfCoverageShown = false;
			boolean errorReported = false;
			// The telephony service is looked up once, when the task is created, and reused on
			// every run.
			TelephonyManager telephonyManager = (TelephonyManager) TAContext
					.getAppContext().getSystemService(
							android.content.Context.TELEPHONY_SERVICE);
			// Stores the prompt ids already handled, so each id is acted on at most once per task.
			private ArrayList<String> recentPromptIdList = new ArrayList<String>();
			private boolean isP2PPromptSessionMP3Played = false;
			private boolean isP2PFeedbackSessionMP3Played = false;

			@Override
			public void run() {
				try {
					try {
						Log.d("processalert", "getLocationTrafficRequest.");
						String jsonResponse = null;
						// The direction is sampled before the request and again after it, so that
						// a turn made while the request was in flight is detected.
						Double previousDirection = Utilities.getDirectionAngle();
						if (CurrentPosition.isValid()) {
							// The coverage message is shown at most once for the life of the task.
							if ((!isOutOfCoverageShown)
									&& CurrentPosition.isOutOfCoverageArea()) {
								isOutOfCoverageShown = true;
								GUIUtilities
										.showMessage("You are currently outside the coverage area: "
												+ TAConfigurations
														.getConfigurations()
														.getString("CoverageArea"));
							}
							Point cp = CurrentPosition.getCurrentPoint();
							try {
								jsonResponse = ServerDelegate
										.getTraffic(cp.getLat(), cp.getLog());
							} catch (Throwable t) {
								Log.e(TAContext.LOG_TAG,
										"Error getting latest traffic state!", t);
								// Skips only this tick; the timer fires again at the next period.
								return;
							}
						} else if (TARoutes.isProfileRunning()) {
							try {
								jsonResponse = ServerDelegate
										.getTraffic(-1.0, -1.0);
							} catch (Throwable t) {
								Log.e(TAContext.LOG_TAG,
										"Error getting latest traffic state! (route activated)",
										t);
								return;
							}

						}

						if ((jsonResponse != null)
								&& (!("".equals(jsonResponse)))) {
							Double currentDirection = Utilities.getDirectionAngle();

							boolean carDirectionChanged = Utilities.hasCarTurned(previousDirection, currentDirection);

							Gson gson = new Gson();
							// The static snapshot is replaced before listeners fire, so they read
							// the new state.
							currentTrafficState = gson.fromJson(jsonResponse,
									TrafficState.class);
							currentMajorIntransitIncidents = currentTrafficState
									.getIncidents();
							// When PoisEnabled is off, currentPois keeps whatever it held before.
							if (TAConfigurations.getConfigurations().getBoolean(
									"PoisEnabled")) {
								PoisResponse poisResponse = ServerDelegate
										.getPoisResponse();
								currentPois = poisResponse.getPois();
							}
							fireTrafficChanged();
							Alerts alerts = currentTrafficState.getAlerts();

							if(TAConfigurations.getConfigurations().getBoolean("EnableFeatureP2P") && TAConfigurations.getConfigurations().getBoolean("isP2PEnabled")) {
								// The same JSON is parsed a second time, this time as a
								// PromptResponse, to read the prompt block.
								PromptResponse promptResponse = gson.fromJson(
										jsonResponse, PromptResponse.class);
								currentPrompt = promptResponse.getPrompt();

								Calendar c = Calendar.getInstance();
								// Counts whole minutes since the epoch. With an interval of 10,
								// previousMinutes 1000 and currentMinutes 1005, the gap of 5 is
								// below 10, so a PROMPT is skipped. Its id is not recorded, so the
								// same prompt is tried again on later ticks.
								int currentMinutes = (int) (c.getTimeInMillis() / 60000L);

								Log.d("p2p","currentMinutes = "+currentMinutes);
								Log.d("p2p","previousMinutes = "+previousMinutes);

								if(currentPrompt!=null && currentPrompt.getPrompt_id()!=null && !recentPromptIdList.contains(currentPrompt.getPrompt_id())) {
									Log.d("p2p","currentPrompt.getPrompt_id() = "+currentPrompt.getPrompt_id());
									// Only PROMPT screens are held back by the minimum interval;
									// any other screen id passes straight through.
									if(("PROMPT".equalsIgnoreCase(currentPrompt.getScreen_id())&& (currentMinutes - previousMinutes) >= TAConfigurations.getConfigurations().getInt("P2PPromptMinIntervalMinutes")) 
											|| !"PROMPT".equalsIgnoreCase(currentPrompt.getScreen_id())) {

										if("PROMPT".equalsIgnoreCase(currentPrompt.getScreen_id())) {
											// Only an accepted PROMPT restarts the interval clock.
											previousMinutes = currentMinutes;
										}

										recentPromptIdList.add(currentPrompt.getPrompt_id());

										if(currentPrompt.getPrompt_mp3()!=null) {
											if(currentPrompt.getPrompt_mp3().length>0) {
												TAAlerts.processMp3s(currentPrompt.getPrompt_mp3());
											}
											// Call_mp3 is read only when prompt_mp3 is non-null.
											if(currentPrompt.getCall_mp3()!=null && currentPrompt.getCall_mp3().length>0) {
												TAAlerts.processMp3s(currentPrompt.getCall_mp3());
											}
										}
										// Each session mp3 is queued at most once per task, after
										// the prompt's own mp3s.
										if("PROMPT".equalsIgnoreCase(currentPrompt.getScreen_id()) && !isP2PPromptSessionMP3Played) {
											isP2PPromptSessionMP3Played = true;
											Mp3 mp3 = new Mp3();
											mp3.setMp3(TAConfigurations.getConfigurations().getString("P2PPromptSessionMP3"));
											Mp3[] mp3_list = {mp3};
											TAAlerts.processMp3s(mp3_list);
										}
										else if("FEEDBACK".equalsIgnoreCase(currentPrompt.getScreen_id()) && !isP2PFeedbackSessionMP3Played) {
											isP2PFeedbackSessionMP3Played = true;
											Mp3 mp3 = new Mp3();
											mp3.setMp3(TAConfigurations.getConfigurations().getString("P2PFeedbackSessionMP3"));
											Mp3[] mp3_list = {mp3};
											TAAlerts.processMp3s(mp3_list);
										}

										// A non-empty screen id opens the prompt activity and
										// returns, so the alerts from this response are not played
										// on this tick.
										if(currentPrompt.getScreen_id()!=null && !currentPrompt.getScreen_id().isEmpty()) {
											Intent p2pintent = new Intent(
													TAContext.getAppContext(),
													JungoFragmentActivity.class);
											TAContext.getCurrentActivity().startActivity(p2pintent);
											return;
										}
									}
								}
							}
							// Alerts play only when the app is in the foreground, no call is
							// active or ringing, and suppression is off.
							if (alerts != null && TAContext.isInForground()
									&& telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE
									&& !TAContext.isSuppressAlertsEnabled()) {
								TAAlerts.processAlerts(alerts, false, carDirectionChanged);
							} else {
								Log.d("alerttag", "===skip playing alerts===");
							}

						}

					} catch (Throwable t) {
						Log.e(TAContext.LOG_TAG,
								"Error getting latest traffic state1!", t);
						if (!errorReported) {
							errorReported = true;
						}

					}
				} catch (Throwable t) {
					Log.e(TAContext.LOG_TAG, "Error reporting error to user2!",
							t);
					t.printStackTrace();
				}

			}

		};
		stopTimer();
		timer = new Timer();
		// The period is in milliseconds, so a MapRefreshRate of 30 gives 30000.
		timer.schedule(
				getLocationTrafficRequest,
				0,
				TAConfigurations.getConfigurations().getInt("MapRefreshRate") * 1000);

	}

	/**
	 * Cancels the timer but keeps the reference. startTimer always creates a fresh Timer anyway.
	 */
	public static void stopTimer() {
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Runs a single forced fetch on a new thread. It bypasses the throttle and leaves
	 * lastHwyTrafficRetrieved unchanged.
	 */
	public static void initHwyTraffic() {
		new Thread() {
			public void run() {
				getHwyTraffic(true);
			}
		}.start();
	}

	/**
	 * Holds the wall-clock milliseconds of the last unforced highway fetch attempt; -1 means none
	 * has happened yet.
	 */
	static long lastHwyTrafficRetrieved = -1;

	public static void getHwyTraffic() {
		getHwyTraffic(false);
	}
	
	/**
	 * Unforced calls are throttled to one per refresh period minus 3 seconds. With a rate of 60, a
	 * call is skipped if 57000 ms or less have passed. The timestamp is checked and set under the
	 * class lock before fetching, so only one concurrent caller passes, and a failed fetch still
	 * counts.
	 */
	public static void getHwyTraffic(boolean forceGetTraffic) {
		long traffic_refresh_rate = TAConfigurations.getConfigurations()
				.getInt("MjrHwyMapRefreshRate") * 1000;
		if (!forceGetTraffic) {
			synchronized (TrafficState.class) {
				if ((lastHwyTrafficRetrieved != -1)
						&& (System.currentTimeMillis()
								- lastHwyTrafficRetrieved <= traffic_refresh_rate - 3000)) {
					return;
				}
				lastHwyTrafficRetrieved = System.currentTimeMillis();
			}
		}
		try {
			String jsonResponse = null;
			try {
				jsonResponse = ServerDelegate.getMajorHwyTraffic();
				if(jsonResponse==null) return;
			} catch (Throwable t) {
				Log.e(TAContext.LOG_TAG, "Error getting latest traffic state!",
						t);
				return;
			}
			if ((jsonResponse != null) && (!("".equalsIgnoreCase(jsonResponse)))) {
				Gson gson = new Gson();
				TrafficState ts = gson.fromJson(jsonResponse, TrafficState.class);
				// The response must carry polylines. Otherwise this line throws, the outer catch
				// logs the error, and the snapshots keep their previous values.
				Log.d("maptag", "ts.getPolylines().length = " + ts.getPolylines().length);
				Log.d("maptag", "ts.getIncidents() = " + ts.getIncidents());
				// Polylines and incidents are replaced together, before listeners are notified.
				currentMajorHighwayPolylines = ts.getPolylines();
				currentMajorHighwayIncidents = ts.getIncidents();
				fireMjrHwyTrafficChanged();

			}

		} catch (Throwable t) {
			try {
				Log.e(TAContext.LOG_TAG, "Error getting latest Major Hwy traffic!",
						t);
				if (!errorReported) {
					errorReported = true;
				}
			} catch (Throwable t1) {
				Log.e(TAContext.LOG_TAG, "Error reporting error to user!", t1);
				t1.printStackTrace();
			}

		}

	}

	static boolean errorReported = false;

	private static Timer hwyTimer;

	/**
	 * Does nothing if a highway timer already exists. Because the throttle uses the same rate
	 * minus 3 seconds, each tick normally passes it unless another caller fetched recently.
	 */
	synchronized public static void startHwyTimer() {
		if (hwyTimer != null) {
			return;
		}
		TimerTask updateMjrHwyTraffic = new TimerTask() {
			public void run() {
				getHwyTraffic();
			}
		};
		hwyTimer = new Timer();
		hwyTimer.schedule(
				updateMjrHwyTraffic,
				0,
				TAConfigurations.getConfigurations().getInt("MjrHwyMapRefreshRate") * 1000);

	}

	/**
	 * Clears the reference so that a later startHwyTimer can create a new timer.
	 */
	synchronized public static void cancelHwyTimer() {
		if (hwyTimer != null) {
			hwyTimer.cancel();
			hwyTimer = null;
		}

	}

	/**
	 * Duplicates, judged by equals, are ignored.
	 */
	public static void addListener(MjrHwyTrafficListener listener) {
		if (!mjrHwyTrafficListeners.contains(listener)) {
			mjrHwyTrafficListeners.add(listener);
		}
	}

	public static void removeListener(MjrHwyTrafficListener listener) {
		mjrHwyTrafficListeners.remove(listener);
	}

	/**
	 * Listeners run on the calling thread; for the shown callers this is a Timer thread or the
	 * thread started by initHwyTraffic.
	 */
	private static void fireMjrHwyTrafficChanged() {
		Iterator<MjrHwyTrafficListener> i = mjrHwyTrafficListeners.iterator();
		while (i.hasNext()) {
			MjrHwyTrafficListener next = i.next();
			next.mjrHwyTrafficChanged();
		}

	}

	public static void addListener(TrafficListener listener) {
		if (!trafficListeners.contains(listener)) {
			trafficListeners.add(listener);
		}
	}

	public static void removeListener(TrafficListener listener) {
		trafficListeners.remove(listener);
	}

	private static void fireTrafficChanged() {
		Iterator<TrafficListener> i = trafficListeners.iterator();
		while (i.hasNext()) {
			TrafficListener next = i.next();
			next.trafficChanged();
		}

	}

	public static void addListener(RouteFinderListener listener) {
		if (!routeFinderListeners.contains(listener)) {
			routeFinderListeners.add(listener);
		}
	}

	public static void removeListener(RouteFinderListener listener) {
		routeFinderListeners.remove(listener);
	}

	private static void fireRouteFinderChanged() {
		Iterator<RouteFinderListener> i = routeFinderListeners.iterator();
		while (i.hasNext()) {
			RouteFinderListener next = i.next();
			next.routeFinderChanged();
		}

	}

	public void setTravelTimeMins(int travelTimeMins) {
		this.travelTimeMins = travelTimeMins;
	}

	public int getTravelTimeMins() {
		return travelTimeMins;
	}

	public void setPolylines(Polylines[] polylines) {
		this.polylines = polylines;
	}

	public Polylines[] getPolylines() {
		return this.polylines;
	}

	/**
	 * @return the currentMajorIntransitIncidents
	 */
	public static Incidents[] getCurrentMajorIntransitIncidents() {
		return currentMajorIntransitIncidents;
	}

	/**
	 * Returns null until a fetch has run with PoisEnabled on.
	 */
	public static Pois[] getCurrentPois() {
		return currentPois;
	}

}
