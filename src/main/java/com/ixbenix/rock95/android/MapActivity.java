/*
 * Runs the main map screen of a traffic app, which switches between a map mode and a simpler drive
 * mode and draws traffic, routes and the car on a MapView through the inner PathOverlay. onCreate
 * wires the buttons, timers and listeners. Traffic, highway, route-name and location listeners
 * replace shared fields (lines, trafficStateLines, storedRoute, carBitmap, altRoutesResponse) that
 * PathOverlay.draw turns into cached Paths, rebuilt only when the view moves, after a zoom
 * settles, or when a flag forces it. Alternate-route search polls the server through
 * GetAltRoutesAsyncTask until it gets a final status, and voice search sends recognizer matches to
 * the server on a worker thread and plays the alerts that come back. A drive-mode CountDownTimer
 * is restarted by touches and map-mode actions and cancelled on pause; when it runs out it flips
 * the screen to drive mode. onPause saves the position and map state, and onDestroy cancels the
 * timers and removes the listeners that onCreate added.
 */
package com.ixbenix.rock95.android;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.android.Facebook;
import com.google.ads.AdSize;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.google.gson.Gson;
import com.ixbenix.rock95.android.fragments.DriveModeFragmentActivity;
import com.ixbenix.rock95.android.json.AddRouteProfileResponse;
import com.ixbenix.rock95.android.json.FindAltRoutesResponse;
import com.ixbenix.rock95.android.json.Incidents;
import com.ixbenix.rock95.android.json.MasterOptionsResponse;
import com.ixbenix.rock95.android.json.Mp3;
import com.ixbenix.rock95.android.json.NotificationData;
import com.ixbenix.rock95.android.json.Pois;
import com.ixbenix.rock95.android.json.Polylines;
import com.ixbenix.rock95.android.json.Routes;
import com.ixbenix.rock95.android.media.CurrentMediaPlayer;
import com.ixbenix.rock95.android.media.MediaChannelsFragmentActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MapActivity extends com.google.android.maps.MapActivity {
    /**
     * When true, each map draw recenters on the car (see shouldRecenter). Scrolling, onResume,
     * route framing and route activation set it false; the center button sets it true again.
     */
    boolean userRequestedRecenter = true;
    /**
     * Mirrors the highway-traffic toggle. draw skips the major-highway polylines while it is
     * false.
     */
    boolean hwyTrafficOn = true;
    /**
     * Kept in a field so onDestroy can unregister the same listener instance from TARoutes.
     */
    ProfileNameListener profileNameListener = null;
    /**
     * Both location listeners are kept so onDestroy can remove exactly the instances it added.
     */
    private TALocationManager.TALocationListener locationListener;
    private TALocationManager.TALocationListener noOpLocationListener;
    /**
     * Kept for removal in onDestroy; it is only created when the media player is enabled.
     */
    private CurrentMediaPlayer.NowPlayingListener nowPlayingListener;
    private LinearLayout mapModeMediaLayout;
    private TextView mapModeMediaNowPlayingTextView;
    private ImageButton mapModeMediaPlayButton;
    private LinearLayout driveModeMediaLayout;
    private TextView driveModeMediaNowPlayingTextView;
    private ImageButton driveModeMediaPlayButton;
    private ToggleButton tabToggleButton;
    AlertDialog alert = null;
    /**
     * Last voice-search reply, parsed by Gson in runVoiceSearchResults.
     */
    TrafficState searchedTrafficState = null;
    public static boolean hasRecordedRoute = false;
    public static boolean isPromptComplete = false;
    /**
     * Grows with each successful voice search: the first four recognizer matches and part of the
     * raw reply. Nothing in this class trims it.
     */
    public static String voiceSearchLog = "";

    /**
     * Request code for the speech recognizer, matched in onActivityResult. It is kept apart from
     * the 1 and 1616 used for the routes and settings screens.
     */
    private final static int REQUEST_CODE = 2900;
    /**
     * Ensures that a 503 reply plays the server-down alerts once per search while the search
     * retries. startVoiceRecognitionActivity resets it for each new recognizer session.
     */
    protected boolean isSearchingTrafficClipPlayed = false;
    /**
     * The voice-search instructions clip plays at most once per activity instance, and only during
     * the first three sessions counted in the configuration.
     */
    private boolean isVoiceSearchInstructionsClipPlayed = false;
    /**
     * One-shot flag set when the highway toggle is turned on. needToCreateAllPaths consumes it so
     * that the next draw rebuilds the paths the toggle had been hiding.
     */
    protected boolean hwyTrafficPressed = false;
    private SeekBar volumeSeekbar = null;
    private AudioManager audioManager = null;
    /**
     * Set to false when a successful voice-search result arrives, and set to true 60 seconds later
     * by ClearSearchedTrafficPaths.
     */
    boolean clear = false;
    private MapView map;
    /**
     * The MapView's live overlay list. It is rebuilt in place with pathOverlay first and then one
     * overlay per POI, so the markers draw above the paths.
     */
    public List<Overlay> mapOverlays;
    private PathOverlay pathOverlay;
    public MarkerWithBrowserOverlay poiOverlay;
    public MarkerWithAudioOverlay incidentOverlay;
    public GeoPoint searchedTrafficStart;
    public GeoPoint searchedTrafficEnd;
    public boolean clearSearchedTrafficState;
    /**
     * Keeps the alternate-route poll loop and activation countdown going. Cancelling either
     * progress dialog clears it, so the next reply is ignored and a pending activation does not
     * run.
     */
    public boolean continueGettingAltRoutes;
    /**
     * Set by the voice-search Cancel button. The worker thread reads it to drop a result that
     * arrives late and to stop 503 retries.
     */
    private boolean cancelSearch;
    public boolean hwyFlag = true;
    /**
     * Latest alternate-route reply, shared by the worker task, its UI callback and
     * drawAltRouteLines. drawAltRouteLines sets it back to null once no profile is running.
     */
    private FindAltRoutesResponse altRoutesResponse;
    /**
     * Timeout for the alternate-route search. It is started by the first "still processing" reply
     * and cancelled on a final reply.
     */
    private CountDownTimer altRouteTimer;
    /**
     * Static, so the overlay's touch handler and the mode switches all reach one timer. onCreate
     * replaces it each time an instance is created.
     */
    public static CountDownTimer driveModeTimer;
    /**
     * Static so GUIUtilities.recordClicked can update its label together with the routes screen's
     * record button.
     */
    public static Button recordButtonInMap;
    /**
     * Milliseconds of inactivity before the screen switches to drive mode.
     */
    int driveModeTimeout;
    private TimerTask poisTimerTask;
    private Timer etaTimer;
    private Timer poisTimer;
    private Pois[] pois;
    private ProgressDialog progressDialog;

    /**
     * Written by the traffic listener and read every 8 seconds by the ETA rotation. isShowEta
     * gates the rotation so that old strings are not shown while travel time is unavailable.
     */
    private boolean isShowEta = false;
    private String timeRemaining;
    private String arrivalTime;

    Facebook facebook;

    private SharedPreferences mPrefs;
    public static final String AUTH = "authentication";

    /**
     * True until the first "still processing" reply of an alternate-route search. The first
     * request goes out without the 3-second pause, and that first reply starts the timeout.
     */
    protected boolean isFirstCall;
    public static boolean isActivatingRoute = false;
    public static boolean cityChanged = false;

    private SharedPreferences prefs;
    private static EditText logTextView;
    public static ActivityManager manager;

    double prevLat = 0;
    double prevLon = 0;
    int roadMilesCounter = 0;
    int i = 0;

    /**
     * Everything from super.onCreate through the survey setup runs in one try block, so an
     * exception part way through leaves the later widgets unwired and shows a single error. The
     * notification, media and ad setup that follows runs outside that try.
     */
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            if (TAContext.getAppContext() == null) { // app context is gone; restart from the welcome screen
                Intent intent = new Intent();
                intent.setClassName(getBaseContext(), WelcomeActivity.class.getName());
                startActivity(intent);

                // Finishing removes this screen from the back stack, and the return skips all
                // setup below, which relies on the app context.
                finish();
                return;
            }

            // Set before any dialog is built, because the survey dialog below is created on
            // TAContext.getCurrentActivity().
            TAContext.setCurrentActivity(this);

            // Android requires window features to be requested before setContentView, which comes
            // further down.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            //require to keep the screen from going to sleep mode
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Together these let the window show over the lock screen and dismiss a non-secure
            // keyguard, while the first flag keeps the display awake.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

            facebook = new Facebook(TAConfigurations.getConfigurations().getString("FacebookAppId"));

            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            mPrefs = getSharedPreferences("fb", Context.MODE_PRIVATE);
            // Restores a saved Facebook session from the private "fb" preferences. A missing token
            // (null) or an expiry of 0 leaves that part of the session unset.
            String access_token = mPrefs.getString("access_token", null);
            long expires = mPrefs.getLong("access_expires", 0);
            if (access_token != null) {
                facebook.setAccessToken(access_token);
            }
            if (expires != 0) {
                facebook.setAccessExpires(expires);
            }

            // Each location update rotates the car icon to the new bearing. updateCarBitmap also
            // asks for a map redraw.
            locationListener = new TALocationManager.TALocationListener() {
                public void locationUpdated(Location _newLocation) {
                    try {
                        if (pathOverlay != null) {
                            pathOverlay.updateCarBitmap(_newLocation.getBearing());
                        }
                    } catch (Throwable t) {
                        Log.e(TAContext.LOG_TAG, "Error updating location", t);
                    }
                }
            };
            // Registered before setContentView, while pathOverlay is still null; the null check
            // inside the listener covers updates that arrive before the overlay exists.
            TALocationManager.getInstance().addLocationListener(locationListener);

            setContentView(R.layout.layout_map_and_drivemode);

            final TAConfigurations configs = TAConfigurations.getConfigurations();
            manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);

            // Makes DTMF the stream the system volume control adjusts for this screen. The seek
            // bar and onKeyDown also drive DTMF, together with the music stream.
            setVolumeControlStream(AudioManager.STREAM_DTMF);

            // This must run before onResume, which reads volumeSeekbar and audioManager.
            initVolumeControls();

            ImageView adBannerImageView = (ImageView)findViewById(R.id.iv_ad_banner);
            // The banner stays hidden until a banner response has been loaded. Otherwise its image
            // is fetched synchronously here through InternetUtilities.loadBitmap.
            if (CurrentBannerAd.bannerAdResponse == null) {
                adBannerImageView.setVisibility(View.GONE);
            } else {
                adBannerImageView.setImageBitmap(InternetUtilities.loadBitmap(CurrentBannerAd.getAdImageUrl()));
                adBannerImageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The click is reported on a separate thread so the network post stays off
                        // the UI thread, and the browser opens without waiting for it.
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    ServerDelegate.postClickBannerAd(CurrentBannerAd.getAdId());
                                } catch (TAException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(CurrentBannerAd.getAdDestinationUrl()));
                        startActivity(browserIntent);
                    }
                });
            }

            ImageView menuImageView = (ImageView) findViewById(R.id.btn_menu);
            menuImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The menu image closes this screen instead of opening the options menu.
                    finish();
                }
            });

            final TextView routeDescriptionTV = (TextView) findViewById(R.id.TextViewRouteDescription);
            final TextView etaStatus = (TextView) findViewById(R.id.tv_eta_status);

            // Created on the UI thread, so messages sent from the profile-name listener update the
            // labels on that thread whatever thread the listener runs on.
            final Handler routeDescriptionUpdaterHandler = new Handler() {
                public void handleMessage(Message msg) {
                    try {
                        String profileName = TARoutes.getRunningProfileName();
                        // Long names are cut to 26 characters plus "...": a 30-character name is
                        // shown as its first 26 characters followed by the dots, 29 characters in
                        // all.
                        if (profileName.length() > 26) {
                            routeDescriptionTV.setText(profileName.substring(0, 26) + "...");
                        } else if (profileName.equalsIgnoreCase("")){
                            routeDescriptionTV.setText("No route selected");
                            if (TAConfigurations.getConfigurations().getBoolean("TravelTimeMinsEnabled")) {
                                etaStatus.setText("Select route for\ntravel time");
                            }else {
                                etaStatus.setText("Drive Mode");
                            }
                        } else {
                            routeDescriptionTV.setText(profileName);
                            if (TAConfigurations.getConfigurations().getBoolean("TravelTimeMinsEnabled")) {
                                etaStatus.setText("Please wait for\ntravel Time");
                            }else {
                                etaStatus.setText("Drive Mode");
                            }

                        }
                    } catch (Throwable t) {
                        Log.e(TAContext.LOG_TAG, "Error updating route description.", t);
                    }
                }
            };

            // When the running profile changes, the label is refreshed through the handler, the
            // new stored route is loaded and framed, and the old community lines and favourite
            // pins are dropped. They stay empty until the next traffic update supplies lines for
            // the new route.
            profileNameListener = new ProfileNameListener() {
                public void nameChanged(String _newName) {
                    try {
                        routeDescriptionUpdaterHandler.sendEmptyMessage(1);

                        // Redraw the current route
                        pathOverlay.updateStoredRoute(true);

                        // Clear the community route paths
                        pathOverlay.trafficStateLines = null;
                        pathOverlay.trafficStatePaths = null;
                        pathOverlay.favRouteStart = null;
                        pathOverlay.favRouteEnd = null;
                        // Forcing the flag makes the next draw rebuild trafficStatePaths from the
                        // null lines, which gives an empty array, so the old lines disappear at
                        // once.
                        pathOverlay.enforceCreateTrafficStatePathsNextTime = true;
                    } catch (Throwable t) {
                        Log.e(TAContext.LOG_TAG, "Error updating profile name.", t);
                    }
                }
            };
            TARoutes.addProfileNameListener(profileNameListener);

            // if media player is enabled
            if (TAConfigurations.getConfigurations().getBoolean("EnableMediaPlayer")) {
                // Media views are looked up only when the player is enabled. Every later use of
                // them in this class sits behind the same EnableMediaPlayer check.
                mapModeMediaLayout = (LinearLayout) findViewById(R.id.layout_mapmode_bottom);
                mapModeMediaPlayButton = (ImageButton) findViewById(R.id.btn_mapmode_media_play);
                mapModeMediaNowPlayingTextView = (TextView) findViewById(R.id.tv_mapmode_media_now_playing);

                driveModeMediaLayout = (LinearLayout) findViewById(R.id.layout_drivemode_bottom);
                driveModeMediaPlayButton = (ImageButton) findViewById(R.id.btn_drivemode_media_play);
                driveModeMediaNowPlayingTextView = (TextView) findViewById(R.id.tv_drivemode_media_now_playing);

                updateNowPlaying();

                tabToggleButton = (ToggleButton) findViewById(R.id.tb_tab);
                // Checking the tab hides the map-mode media panel and unchecking shows it again;
                // each direction logs its own event code.
                tabToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            Utilities.addUiEvent("V04B19");
                            findViewById(R.id.layout_mapmode_media).setVisibility(View.GONE);
                        } else {
                            Utilities.addUiEvent("V04B20");
                            findViewById(R.id.layout_mapmode_media).setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            map = (MapView) findViewById(R.id.mapView);
            map.setBuiltInZoomControls(false);

            // The map starts at the configured zoom and at the last position saved by onPause.
            // Degrees are converted to the microdegree integers GeoPoint takes, so 43.65 becomes
            // 43,650,000.
            map.getController().setZoom(configs.getInt("Zoom-Android"));
            map.getController().setCenter(new GeoPoint(
                    (int) (configs.getDouble("LastLat") * 1E6),
                    (int) (configs.getDouble("LastLon") * 1E6)));

            // PathOverlay draws everything except the POI markers. It is added first so the
            // markers added later draw on top of it.
            pathOverlay = new PathOverlay(map, map.getProjection());
            mapOverlays = map.getOverlays();
            mapOverlays.add(pathOverlay);

            try {
                if (pathOverlay != null) {
                    // Draws the car icon at bearing 0 until the first location update supplies a
                    // real bearing.
                    pathOverlay.updateCarBitmap(0);
                }
            } catch (Throwable t) {
                Log.e(TAContext.LOG_TAG, "Error updating location", t);
            }

            ((ToggleButton) findViewById(R.id.ImageButtonCenter)).setChecked(userRequestedRecenter);
            // Record button in map mode
            recordButtonInMap = (Button) findViewById(R.id.btn_record_in_map);
            // A missing DriveModeTimeout gives 60,000 ms. A configured 45 gives 45,000 ms.
            driveModeTimeout = TAConfigurations.getConfigurations().getString("DriveModeTimeout") == null ? 60000 : TAConfigurations.getConfigurations().getInt("DriveModeTimeout") * 1000;

            // Only the end of the countdown matters, so onTick is empty. Each start() call from
            // touches or map-mode actions restarts it from the full timeout.
            driveModeTimer = new CountDownTimer(driveModeTimeout, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                // Drive mode is forced only while EnableDriveMode is on. Otherwise the timer
                // expires without effect until something restarts it.
                public void onFinish() {
                    if (TAConfigurations.getConfigurations().getBoolean("EnableDriveMode")) {
                        forceDriveMode();
                    }
                }
            };

            // Times out the alternate route search
            altRouteTimer = new CountDownTimer(TAConfigurations.getConfigurations().getInt("GetAlternateRouteTimeout") * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                // Fires GetAlternateRouteTimeout seconds after the first "still processing" reply.
                // Cancelling the progress dialog runs the cancel listener set in startGetAltRoute,
                // which lifts alert suppression and clears continueGettingAltRoutes so the poll
                // loop stops. GetAltRoutesAsyncTask also calls this directly after a failed poll.
                public void onFinish() {
                    if (GUIUtilities.getProgressDialog() != null) {
                        GUIUtilities.getProgressDialog().cancel();
                        GUIUtilities.showErrorWithAutoClose("Cannot get alternate routes at the moment. Please try again later.");
                    }
                }
            };

            // Every 8 seconds, starting at once, this alternates the status line between time
            // remaining and arrival time, but only while travel time is enabled, a profile runs
            // and isShowEta is true. In map mode the route label cycles over four ticks: time
            // remaining, profile name, time remaining, arrival time. In drive mode the label stays
            // on the profile name.
            etaTimer = new Timer();
            etaTimer.scheduleAtFixedRate(new TimerTask() {
                // Rotation state lives in the task, so it carries across ticks but starts again
                // for each new activity instance.
                private boolean isRotateTimeRemaining = true;
                private boolean isRotateProfileName = true;

                public synchronized void run() {
                    // A TimerTask runs on the Timer's own thread, so all view changes are posted
                    // to the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (TAConfigurations.getConfigurations().getBoolean("TravelTimeMinsEnabled") &&
                                    TARoutes.isProfileRunning() &&
                                    isShowEta) {
                                // isRotateTimeRemaining toggles on every tick, so time remaining
                                // and arrival time take turns in the status line.
                                if (isRotateTimeRemaining) {
                                    ((TextView) findViewById(R.id.tv_eta_status)).setText(timeRemaining);

                                    if (!findViewById(R.id.driveModeON).isShown()) {
                                        ((TextView) findViewById(R.id.TextViewRouteDescription)).setText(timeRemaining);
                                    } else {
                                        ((TextView) findViewById(R.id.TextViewRouteDescription)).setText(TARoutes.getRunningProfileName());
                                    }

                                    isRotateTimeRemaining = false;
                                } else {
                                    ((TextView) findViewById(R.id.tv_eta_status)).setText(arrivalTime);

                                    // isRotateProfileName toggles only on arrival-time ticks.
                                    // Because of that, the map-mode label shows the profile name
                                    // and the arrival time on alternate arrival-time ticks.
                                    if (!findViewById(R.id.driveModeON).isShown()) {
                                        if (isRotateProfileName) {
                                            ((TextView) findViewById(R.id.TextViewRouteDescription)).setText(TARoutes.getRunningProfileName());
                                            isRotateProfileName = false;
                                        } else {
                                            ((TextView) findViewById(R.id.TextViewRouteDescription)).setText(arrivalTime);
                                            isRotateProfileName = true;
                                        }
                                    } else {
                                        ((TextView) findViewById(R.id.TextViewRouteDescription)).setText(TARoutes.getRunningProfileName());
                                    }

                                    isRotateTimeRemaining = true;
                                }
                            }
                        }
                    });
                }
            }, 0, 8000);

            // Draw POIs periodically
            if (TAConfigurations.getConfigurations().getBoolean("PoisEnabled")) {
                // POIs are fetched at once and then every PoisTimeout seconds. The traffic
                // listener also calls poisTimerTask.run() directly to refresh them along with the
                // travel time.
                poisTimer = new Timer();
                poisTimerTask = new TimerTask() {
                    public synchronized void run() {

                        new AsyncTask<Object, Object, Object>() {
                            @Override
                            protected Object doInBackground(Object... objects) {
                                try {
                                    Log.d("pois", "get pois response...");
                                    // pois is written on the AsyncTask worker and read on the UI
                                    // thread by onPostExecute and the traffic listeners. A failed
                                    // fetch leaves the previous array in place.
                                    pois = ServerDelegate.getPoisResponse().getPois();
                                } catch (TAException e) {
                                    e.printStackTrace();
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Object o) {
                                // The overlay list is rebuilt from scratch so old POI markers do
                                // not pile up: clear it, add the path overlay, then add fresh
                                // markers.
                                mapOverlays.clear();
                                try {
                                    mapOverlays.add(pathOverlay);
                                } catch (NullPointerException ex) {
                                    Log.d("debug", ex.toString());
                                }
                                try {
                                    if (pois != null) {
                                        drawPois(pois);
                                    }
                                } catch (NullPointerException ex) {
                                    Log.d("debug", ex.toString());
                                }
                            }
                        }.execute();
                    }
                };
                // PoisTimeout is in seconds; multiplying by 1000 gives the Timer period in
                // milliseconds, so 300 gives 300,000 ms.
                poisTimer.scheduleAtFixedRate(poisTimerTask, 0, TAConfigurations.getConfigurations().getInt("PoisTimeout") * 1000);
            }

            // The button shown in map mode switches to drive mode and the one in drive mode
            // switches back. Both log the same event code.
            findViewById(R.id.btn_map_mode).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Utilities.addUiEvent("V04B01");
                    forceDriveMode();
                }
            });
            findViewById(R.id.btn_drive_mode).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Utilities.addUiEvent("V04B01");
                    forceMapMode();
                }
            });

            findViewById(R.id.btn_report_traffic).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Utilities.addUiEvent("V04B06");
                    startReportTraffic();
                }
            });

            // Visibility is set again in onResume, so a change to isVoiceSearchEnabled made in
            // another screen shows up when the user returns.
            if (TAConfigurations.getConfigurations().getBoolean("isVoiceSearchEnabled")) {
                findViewById(R.id.btn_voice_search).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.btn_voice_search).setVisibility(View.GONE);
            }

            findViewById(R.id.btn_voice_search).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Utilities.addUiEvent("V06B06");
                    startVoiceRecognitionActivity();
                }
            });

            // Listener when the play last alert of drivemode is clicked
            findViewById(R.id.btn_play_last_alert).setOnClickListener(new View.OnClickListener() {
                // Replays the most recent alert through TAAlerts.processAlerts. Any failure is
                // shown as an error instead of ending the screen.
                public void onClick(View v) {
                    try {
                        Utilities.addUiEvent("V06B05");

                        TrafficState.Alerts s = TAAlerts.getLastAlert();
                        if (TAAlerts.getLastAlert().toString() != null) {
                            TAAlerts.processAlerts(s, true, false);
                        }
                    } catch (Throwable t) {
                        GUIUtilities.showError("Error playing last alert!", t);
                    }
                }
            });

            // Listener for report traffic button in drive mode
            findViewById(R.id.ImageButtonReportTraffic).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Utilities.addUiEvent("V06B02");
                    startReportTraffic();
                }
            });

            // Listener for news button
            Button optionalButton = (Button) findViewById(R.id.ImageButtonCheckNews);

            // The optional button's label comes from the configuration, and a click opens the news
            // feed screen.
            if (!TAConfigurations.getConfigurations().getBoolean("isOptionalButtonEnabled")) {
                optionalButton.setVisibility(View.GONE);
            } else {
                optionalButton.setText(TAConfigurations.getConfigurations().getString("optionalButtonText"));

                optionalButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Utilities.addUiEvent("V04B08");
                        Intent intent = new Intent(TAContext.getAppContext(), NewsFeedActivity.class);
                        startActivity(intent);
                    }
                });
            }

            // Listener for alternative route mode
            if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureAlternateRoute")) {
                // Both alternate-route buttons, one in each mode, start the same search and differ
                // only in the event code they log.
                findViewById(R.id.ImageButtonGetAltRoute).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_get_alt_route).setVisibility(View.VISIBLE);

                findViewById(R.id.ImageButtonGetAltRoute).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Utilities.addUiEvent("V04B13");
                        startGetAltRoute();
                    }
                });
                findViewById(R.id.btn_get_alt_route).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Utilities.addUiEvent("V06B07");
                        startGetAltRoute();
                    }
                });
            } else {
                findViewById(R.id.ImageButtonGetAltRoute).setVisibility(View.GONE);
                findViewById(R.id.btn_get_alt_route).setVisibility(View.GONE);
            }

            // Listener for recenter button
            findViewById(R.id.ImageButtonCenter).setOnClickListener(new View.OnClickListener() {
                // Recentering restarts the drive-mode countdown, turns tracking back on and asks
                // for a redraw. The next draw then moves the map to the car through
                // shouldRecenter.
                public void onClick(View v) {
                    try {
                        Utilities.addUiEvent("V04B02");

                        //start the timer task
                        driveModeTimer.start();
                        userRequestedRecenter = true;
                        ((ToggleButton) findViewById(R.id.ImageButtonCenter)).setChecked(userRequestedRecenter);
                        pathOverlay.mapUpdaterHandler.sendEmptyMessage(1);
                    } catch (Throwable t) {
                        GUIUtilities.showError("Error centering map!", t);
                    }
                }
            });

            // Third party integration: your day
            Button yourDayButton = (Button) findViewById(R.id.btn_your_day);
            if (TAConfigurations.getConfigurations().getBoolean("EnableThirdPartyApp")) {
                yourDayButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String packageName = "com.cbslocal.cbsyourday";

                        PackageManager packageManager = getPackageManager();
                        // If the package has no launch intent it is not installed, so its store
                        // page opens instead. Otherwise the app is launched with a city extra.
                        if (packageManager.getLaunchIntentForPackage(packageName) == null) {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                            startActivity(marketIntent);
                        } else {
                            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                            intent.putExtra("city", "philadelphia");
                            startActivity(intent);
                        }
                    }
                });
            } else {
                yourDayButton.setVisibility(View.GONE);
            }

            // Listener for record/notifications button
            recordButtonInMap.setOnClickListener(new View.OnClickListener() {
                // With personal push notifications enabled this button opens the notification
                // centre. Otherwise it toggles route recording, and onResume sets its label to
                // match the mode.
                public void onClick(View v) {
                    if (TAConfigurations.getConfigurations().getBoolean("PersonalPushNotificationEnable")) {
                        Utilities.addUiEvent("V04B10");

                        Intent intent = new Intent(TAContext.getAppContext(), NotificationCentreActivity.class);
                        startActivity(intent);
                    } else {
                        Utilities.addUiEvent("V04B04");
                        startRecording();
                    }
                }
            });

            // Listener for hwy traffic button
            ((ToggleButton) findViewById(R.id.ToggleButtonHwyTraffic)).setChecked(hwyTrafficOn);
            // Any click restarts the drive-mode countdown. Turning traffic on sets
            // hwyTrafficPressed so the next draw rebuilds the highway paths, which draw skips
            // while the toggle is off.
            findViewById(R.id.ToggleButtonHwyTraffic).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        Utilities.addUiEvent("V04B09");

                        //restart the timer task
                        driveModeTimer.start();
                        // The toggle has already flipped its checked state when onClick runs, so
                        // isChecked gives the new value.
                        hwyTrafficOn = ((ToggleButton) v).isChecked();
                        if (hwyTrafficOn){
                            hwyTrafficPressed = true;
                        }

                        map.invalidate();
                    } catch (Throwable t) {
                        GUIUtilities.showError("Error toggling HWY traffic!", t);
                    }
                }
            });

            // Exactly one of the routes and destinations buttons is shown, chosen by
            // EnableFeatureDestinations.
            if (TAConfigurations.getConfigurations().getBoolean("EnableFeatureDestinations")) {
                findViewById(R.id.ImageButtonMyRoutes).setVisibility(View.GONE);
                findViewById(R.id.ImageButtonMyDestinations).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.ImageButtonMyRoutes).setVisibility(View.VISIBLE);
                findViewById(R.id.ImageButtonMyDestinations).setVisibility(View.GONE);

                // Listener for my routes button
                findViewById(R.id.ImageButtonMyRoutes).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Utilities.addUiEvent("V06B03");
                        startRoutes();
                    }
                });
            }

            // NEW_USER and LATER_USER get the registration dialog, and REGISTERED users hear a
            // clip. Any other known status, a disabled survey, or an unknown status goes to
            // openWelcomeDialogs instead, unless the screen was opened from a notification.
            if (TAConfigurations.getConfigurations().getBoolean("isSurveyEnabled") && TAContext.getUser_status() != null) {
                if (!TAContext.getUser_status().equalsIgnoreCase("NEW_USER") && !TAContext.getUser_status().equalsIgnoreCase("LATER_USER")) {
                    if (TAContext.getUser_status().equalsIgnoreCase("REGISTERED")) {
                        String mp3Name = TAConfigurations.getConfigurations().getString("RegisteredForSurveyMp3");
                        if (mp3Name == null || mp3Name.equals("")) {
                            // A missing or empty clip name falls back to welcome_mute.mp3, as for
                            // the other configurable clips in this class.
                            mp3Name = "welcome_mute.mp3";
                        }
                        try {
                            TAAlerts.addClipToClipsStack(TAAlerts.getAlert(mp3Name));
                        } catch (TAException e) {
                            e.printStackTrace();
                        }
                    }
                    // Welcome dialogs are skipped when a notification opened the screen, because
                    // the notification alert further down takes their place.
                    if (!getIntent().hasExtra("notificationProfileId") && !getIntent().hasExtra("notificationMessage")) {
                        openWelcomeDialogs();
                    }
                } else {
                    // Show survey registration dialog
                    try {
                        String mp3Name = TAConfigurations.getConfigurations().getString("RegisteringPurposeMp3");
                        if (mp3Name == null || mp3Name.equals("")) {
                            mp3Name = "welcome_mute.mp3";
                        }
                        try {
                            TAAlerts.addClipToClipsStack(TAAlerts.getAlert(mp3Name));
                        } catch (TAException e) {
                            e.printStackTrace();
                        }

                        // Built on the current activity with no title. Each of the three buttons
                        // posts the user's choice to the server on a worker thread.
                        final Dialog dialog = new Dialog(TAContext.getCurrentActivity());
                        dialog.requestWindowFeature(dialog.getWindow().FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.survey_register_dialog);

                        final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);

                        TextView text = (TextView) dialog.findViewById(R.id.surveytext);
                        text.setText("Participate in the MTO Survey to help plan better transportation systems?");
                        Button btnJoin = (Button) dialog.findViewById(R.id.btnJoin);
                        Button btnLater = (Button) dialog.findViewById(R.id.btnLater);
                        Button btnNotInterested = (Button) dialog.findViewById(R.id.btnNotInterested);

                        // Join queues the two welcome clips and posts JOIN on a worker thread.
                        // Meanwhile the UI thread marks the user REGISTERED straight away and
                        // explains that the survey comes at the end of the trip.
                        btnJoin.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                //play an audio when registered successfully
                                Thread t = new Thread() {
                                    public void run() {
                                        try {
                                            String mp3Name = TAConfigurations.getConfigurations().getString("SurveyWelcomeMp3");
                                            if (mp3Name == null || mp3Name.equals("")) {
                                                mp3Name = "welcome_mute.mp3";
                                            }
                                            String mp3Name2 = TAConfigurations.getConfigurations().getString("SurveyWelcome2Mp3");
                                            if (mp3Name2 == null || mp3Name2.equals("")) {
                                                mp3Name2 = "welcome_mute.mp3";
                                            }
                                            try {
                                                TAAlerts.addClipToClipsStack(TAAlerts.getAlert(mp3Name));
                                                TAAlerts.addClipToClipsStack(TAAlerts.getAlert(mp3Name2));
                                            } catch (TAException e) {
                                                e.printStackTrace();
                                            }

                                            ServerDelegate.submitUserActionToServer("JOIN", null);
                                            dialog.dismiss();

                                        } catch (TAException e) {
                                            Log.e(TAContext.LOG_TAG, "Error submitting user action", e);
                                        }
                                    }
                                };
                                t.start();
                                // The status is set locally before the server post finishes, so
                                // this screen treats the user as registered even if the post
                                // fails.
                                TAContext.setUser_status("REGISTERED");

                                builder2.setMessage("Survey registration will be presented at the end of your trip before you exit the application")
                                        .setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                AlertDialog alert = builder2.create();
                                alert.show();
                            }
                        });

                        btnLater.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Thread t = new Thread() {
                                    public void run() {
                                        try {
                                            ServerDelegate.submitUserActionToServer("LATER", null);
                                            dialog.dismiss();
                                        } catch (TAException e) {
                                            Log.e(TAContext.LOG_TAG, "Error submitting user action", e);
                                        }
                                    }
                                };
                                t.start();
                            }
                        });

                        // Not interested first asks TAContext for reason options. With at least
                        // one option, a list dialog lets the user pick a reason; with none,
                        // NOTINTERESTED is posted without a reason.
                        btnNotInterested.setOnClickListener(new View.OnClickListener() {
                            public void onClick(final View v) {
                                Thread t = new Thread() {
                                    public void run() {
                                        try {
                                            final MasterOptionsResponse.Get_master_options_response.Options[] response = TAContext.getOptions();

                                            // Dialogs are built on the UI thread, so the reason
                                            // dialog is posted there from this worker.
                                            if (response.length > 0) {
                                                // Dialogs must be created on the UI thread
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        openNotInterestedReasonDialog(response);
                                                    }
                                                });
                                            } else {
                                                ServerDelegate.submitUserActionToServer("NOTINTERESTED", null);
                                                dialog.dismiss();
                                            }
                                        } catch (TAException e) {
                                            Log.e(TAContext.LOG_TAG, "Error submitting user action", e);
                                        }
                                    }
                                };
                                t.start();
                            }
                        });

                        dialog.show();
                    } catch (Throwable t) {
                        GUIUtilities.showError("Error showing survey!", t);
                    }
                }
            } else {
                if (!getIntent().hasExtra("notificationProfileId") && !getIntent().hasExtra("notificationMessage")) {
                    openWelcomeDialogs();
                }
            }
        } catch (Throwable t) {
            // Catches anything thrown during the setup above and reports it as one error.
            GUIUtilities.showError("Error creating MapActivity.", t);
        }

        ((TextView)findViewById(R.id.versionNo)).setText("v" + TAContext.getAppVersionNumberOnly());

        // Handle when the user clicks a notification push
        if (getIntent().hasExtra("notificationProfileId")) {
            AlertDialog.Builder notificationAlert = new AlertDialog.Builder(this);
            notificationAlert.setTitle("Traffic Alert!");
            // If notificationTravelTime is the literal string "null", the travel-time line is left
            // out of the message.
            notificationAlert.setMessage(getIntent().getStringExtra("notificationMessage") +
                    (getIntent().getStringExtra("notificationTravelTime").equalsIgnoreCase("null") ? "" : "\n\nTravel time: " + getIntent().getStringExtra("notificationTravelTime")));
            notificationAlert.setPositiveButton("View Route", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The profile is rebuilt from the intent extras and run the same way as a
                    // route picked on the routes screen: any running profile and any recording
                    // stop first.
                    RouteProfile profile = new RouteProfile(getIntent().getStringExtra("notificationProfileId"), getIntent().getStringExtra("notificationRouteName"), getIntent().getBooleanExtra("notificationIsFavourite", false));
                    try {
                        if (TARoutes.isProfileRunning()) {
                            TARoutes.stopProfileAction();
                        }

                        if (TARoutes.isRouteRecording())
                            TARoutes.stopRecordAction();

                        TARoutes.activateProfile(profile);

                        Date d = new Date();
                        // Stores the activation time, in epoch milliseconds, under the profile id
                        // as its key.
                        TAConfigurations.getConfigurations().setString(profile.getProfile_id(), Long.toString(d.getTime()));

                        TARoutes._needUpdateRouteList = true;

                        // Tracking and highway traffic are turned off so the route framing below
                        // is not undone by the next draw. performClick goes through the toggle's
                        // listener, so hwyTrafficOn stays in step.
                        userRequestedRecenter = false;
                        ((ToggleButton) findViewById(R.id.ImageButtonCenter)).setChecked(false);

                        if (((ToggleButton) findViewById(R.id.ToggleButtonHwyTraffic)).isChecked()) {
                            ((ToggleButton) findViewById(R.id.ToggleButtonHwyTraffic)).performClick();
                        }

                        try {
                            // GeoPoint microdegrees divided by 1E6 give the degrees that
                            // getCenterGeoPointForRoute takes.
                            double startLatitude = TARoutes.getCurrentRoute().getStartPoint().getLatitudeE6() / 1E6;
                            double startLongitude = TARoutes.getCurrentRoute().getStartPoint().getLongitudeE6() / 1E6;
                            double endLatitude = TARoutes.getCurrentRoute().getEndPoint().getLatitudeE6() / 1E6;
                            double endLongitude = TARoutes.getCurrentRoute().getEndPoint().getLongitudeE6() / 1E6;

                            GeoPoint gp = Utilities.getCenterGeoPointForRoute(startLatitude, startLongitude, endLatitude, endLongitude);

                            map.getController().setCenter(gp);

                            // Zoom the current running route to be able to see its start point & end point
                            int spanLat = Math.abs(TARoutes.getCurrentRoute().getStartPoint().getLatitudeE6() - TARoutes.getCurrentRoute().getEndPoint().getLatitudeE6());
                            // For a start at latitude 43,600,000 and an end at 43,700,000 the
                            // latitude span is 100,000 microdegrees. Math.abs keeps the span
                            // positive whichever end lies further north or east.
                            int spanLog = Math.abs(TARoutes.getCurrentRoute().getStartPoint().getLongitudeE6() - TARoutes.getCurrentRoute().getEndPoint().getLongitudeE6());
                            // zoomToSpan fits the start-to-end span, and zoomOut then steps out
                            // one level, leaving room around the pins.
                            map.getController().zoomToSpan(spanLat, spanLog);
                            map.getController().zoomOut();
                        } catch (NullPointerException e) {
                            map.getController().setZoom(TAConfigurations.getConfigurations().getInt("Zoom-MjrHwy"));
                            map.getController().setCenter(new GeoPoint((int) (TAConfigurations.getConfigurations().getDouble("CityLat") * 1e6),
                                    (int) (TAConfigurations.getConfigurations().getDouble("CityLon") * 1e6)));
                        }
                    } catch (TAException e) {
                    }
                }
            });

            notificationAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            notificationAlert.create().show();
        } else if (getIntent().hasExtra("notificationMessage")) {
            AlertDialog.Builder notificationAlert = new AlertDialog.Builder(this);
            notificationAlert.setTitle("Traffic Alert!");
            notificationAlert.setMessage(getIntent().getStringExtra("notificationMessage"));
            notificationAlert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            notificationAlert.create().show();
        }

        // Listener for media player layouts & play button
        if (TAConfigurations.getConfigurations().getBoolean("EnableMediaPlayer")) {
            mapModeMediaLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Utilities.addUiEvent("V04B16");

                    Intent intent = new Intent(TAContext.getAppContext(), MediaChannelsFragmentActivity.class);
                    startActivity(intent);

                    // The slide-up transition has to be set immediately after startActivity to
                    // apply to it.
                    overridePendingTransition(R.anim.slide_up, R.anim.slide_static);
                }
            });

            mapModeMediaPlayButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The icon is switched at once. updateNowPlaying later resyncs it from the
                    // player's real state when the now-playing listener fires.
                    if (CurrentMediaPlayer.getInstance().isPlaying()) {
                        Utilities.addUiEvent("V04B17");

                        CurrentMediaPlayer.pauseMedia();
                        mapModeMediaPlayButton.setImageResource(android.R.drawable.ic_media_play);
                    } else {
                        Utilities.addUiEvent("V04B18");

                        CurrentMediaPlayer.startMedia();

                        mapModeMediaPlayButton.setImageResource(android.R.drawable.ic_media_pause);
                    }
                }
            });

            driveModeMediaLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Utilities.addUiEvent("V06B08");

                    Intent intent = new Intent(TAContext.getAppContext(), MediaChannelsFragmentActivity.class);
                    startActivity(intent);

                    overridePendingTransition(R.anim.slide_up, R.anim.slide_static);
                }
            });

            driveModeMediaPlayButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (CurrentMediaPlayer.getInstance().isPlaying()) {
                        Utilities.addUiEvent("V06B10");

                        CurrentMediaPlayer.pauseMedia();
                        driveModeMediaPlayButton.setImageResource(android.R.drawable.ic_media_play);
                    } else {
                        Utilities.addUiEvent("V06B09");

                        CurrentMediaPlayer.startMedia();

                        driveModeMediaPlayButton.setImageResource(android.R.drawable.ic_media_pause);
                    }
                }
            });
        }

        final LinearLayout mapModeAdLayout = (LinearLayout) findViewById(R.id.adLayout);
        final LinearLayout driveModeAdLayout = (LinearLayout) findViewById(R.id.adLayout2);

        if (TAConfigurations.getConfigurations().getBoolean("EnableAdMob")) {
            final AdSize[] sizes = {
                    new AdSize(TAConfigurations.getConfigurations().getInt("adSizeWidth1"), TAConfigurations.getConfigurations().getInt("adSizeHeight1")),
                    new AdSize(TAConfigurations.getConfigurations().getInt("adSizeWidth2"), TAConfigurations.getConfigurations().getInt("adSizeHeight2")),
                    new AdSize(TAConfigurations.getConfigurations().getInt("adSizeWidth3"), TAConfigurations.getConfigurations().getInt("adSizeHeight3"))
            };
            TAConfigurations.getConfigurations().getString("adUnitId");
        } else {
            // With AdMob off, both ad containers are removed from the layout in both modes.
            mapModeAdLayout.setVisibility(View.GONE);
            driveModeAdLayout.setVisibility(View.GONE);
        }

        if (TAConfigurations.getConfigurations().getBoolean("EnableMediaPlayer")) {
            // Keeps both bars' labels and icons in step with whatever CurrentMediaPlayer reports.
            nowPlayingListener = new CurrentMediaPlayer.NowPlayingListener() {
                public void onNowPlayingChanged() {
                    updateNowPlaying();
                }
            };
            CurrentMediaPlayer.addListener(nowPlayingListener);

            // The tab toggle and both bottom media bars are shown only when the media player is
            // enabled.
            findViewById(R.id.tb_tab).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_mapmode_bottom).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_drivemode_bottom).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tb_tab).setVisibility(View.GONE);
            findViewById(R.id.layout_mapmode_bottom).setVisibility(View.GONE);
            findViewById(R.id.layout_drivemode_bottom).setVisibility(View.GONE);
        }

        // A second location listener that ignores updates. It is removed together with the first
        // one in onDestroy.
        noOpLocationListener = new TALocationManager.TALocationListener() {
            public void locationUpdated(Location _newLocation) {
            }
        };
        TALocationManager.getInstance().addLocationListener(noOpLocationListener);
    }

    /**
     * Refreshes both now-playing labels and play/pause icons from CurrentMediaPlayer. It runs on
     * create, on resume, on mode switches and on each now-playing change, and does nothing while
     * the player is disabled.
     */
    private void updateNowPlaying() {
        if (TAConfigurations.getConfigurations().getBoolean("EnableMediaPlayer")) {
            // Podcasts show only the bold title. Other media show a bold artist line above the
            // title.
            if (CurrentMediaPlayer.isPodcast()) {
                mapModeMediaNowPlayingTextView.setText(Html.fromHtml("<b>" + CurrentMediaPlayer.getMediaTitle() + "</b>"));
                driveModeMediaNowPlayingTextView.setText(Html.fromHtml("<b>" + CurrentMediaPlayer.getMediaTitle() + "</b>"));
            } else {
                mapModeMediaNowPlayingTextView.setText(Html.fromHtml("<b>" + CurrentMediaPlayer.getMediaArtist() + "</b><br/>" +
                        CurrentMediaPlayer.getMediaTitle()));
                driveModeMediaNowPlayingTextView.setText(Html.fromHtml("<b>" + CurrentMediaPlayer.getMediaArtist() + "</b><br/>" +
                        CurrentMediaPlayer.getMediaTitle()));
            }
            Log.d("DOWNLOAD", "CurrentMediaPlayer.getInstance().isPlaying() = " + CurrentMediaPlayer.getInstance().isPlaying());

            if (CurrentMediaPlayer.getInstance().isPlaying()) {
                mapModeMediaPlayButton.setImageResource(android.R.drawable.ic_media_pause);
                driveModeMediaPlayButton.setImageResource(android.R.drawable.ic_media_pause);
            } else {
                mapModeMediaPlayButton.setImageResource(android.R.drawable.ic_media_play);
                driveModeMediaPlayButton.setImageResource(android.R.drawable.ic_media_play);
            }
        }
    }


    /**
     * Static and built on TAContext's current activity, so other screens can call it too. Yes
     * opens the survey page in a browser; Later just dismisses the dialog.
     */
    public static void showFillSurveyDialog() {
        final Dialog dialog = new Dialog(TAContext.getCurrentActivity());
        dialog.requestWindowFeature(dialog.getWindow().FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.survey_dialog);

        TextView text = (TextView) dialog.findViewById(R.id.surveytext);
        text.setText("Fill out the MTO Registration/trip questions before exiting (takes 2 minutes)?");
        Button dialogButtonYes = (Button) dialog.findViewById(R.id.btnYes);
        dialogButtonYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://survey.example/s/traffic"));
                TAContext.getCurrentActivity().startActivity(myIntent);

                dialog.dismiss();
            }
        });

        Button dialogButtonLater = (Button) dialog.findViewById(R.id.btnLater);
        dialogButtonLater.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        text = (TextView) dialog.findViewById(R.id.surveywarning);
        text.setText("WARNING: Ensure you are not driving when filling out this survey.");
        dialog.show();
    }

    /**
     * Logs a UI event each time the options menu is about to be shown.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        Utilities.addUiEvent("V04B05");

        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.main_menu, menu);

            return true;
        }
        catch(Throwable t){
            GUIUtilities.showError("Error creating options menu.", t);
            return false;
        }
    }

    /**
     * Feedback, exit and settings are handled here. Any other item goes to MenuItemsHandler, and
     * if that does not handle it, to the base class. A thrown error is reported and the method
     * returns false.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        try {
            if (item.getItemId() == R.id.mi_feedback) {
                Utilities.addUiEvent("V08B04");

                Intent intent = new Intent(TAContext.getAppContext(),FeedbackActivity.class);
                startActivity(intent);
            }
            else if (item.getItemId() == R.id.mi_exit) {
                // Exit only logs its event here; the back key logs the same code.
                Utilities.addUiEvent("V08B010");
            }
            else if (item.getItemId() == R.id.mi_settings) {
                Utilities.addUiEvent("V08B01");
                goToSettings();
            }
            else {
                // Tutorial opens its screen and is still passed on to MenuItemsHandler afterwards.
                if (item.getItemId() == R.id.mi_tutorial) {
                    Utilities.addUiEvent("V08B05");
                    showTutorial();
                }

                if (!MenuItemsHandler.onOptionsItemSelected(item)) {
                    result = super.onOptionsItemSelected(item);
                }
            }

         }
        catch(Throwable t){
            GUIUtilities.showError("Error handling menu item.", t);
            result = false;
         }
        return result;
   }

    /**
     * Request code 1616 is matched in onActivityResult; a RESULT_OK return resets the map to the
     * city view.
     */
    public void goToSettings() {
        Intent intent = new Intent();
        intent.setClassName(getBaseContext(), SettingsActivity.class.getName());
        startActivityForResult(intent, 1616);
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // Pairs with onEndSession in onStop.
            ClickStreamV2.onStartSession(this);

            TAContext.setCurrentActivity(this);
            TAContext.mainScreenStarted();
            // The volume may have changed while the screen was away, so the seek bar is synced to
            // the current DTMF level.
            volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_DTMF));

            String profileName = TARoutes.getRunningProfileName();
            final TextView routeDescriptionTextView = (TextView) findViewById(R.id.TextViewRouteDescription);
            if (profileName.equalsIgnoreCase("")) {
                routeDescriptionTextView.setText("No route selected");
            } else {
                routeDescriptionTextView.setText(profileName);
            }

            if (!TAConfigurations.getConfigurations().getBoolean("TravelTimeMinsEnabled")) {
                ((TextView) findViewById(R.id.tv_eta_status)).setText("Drive Mode");
            }

            // Tracking is turned off on each resume; the user turns it back on with the center
            // button.
            userRequestedRecenter = false;
            ((ToggleButton) findViewById(R.id.ImageButtonCenter)).setChecked(false);

            Log.d("activateroute", "getIntent().getAction()...");
            // An intent whose action is the package name plus ".ACTIVATE_ROUTE" frames the current
            // route. Unlike the other framing code, it does not add the extra zoomOut step.
            if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase(TAContext.getAppContext().getPackageName() + ".ACTIVATE_ROUTE")) {
                Log.d("activateroute", "spanning route...");
                try {
                    GeoPoint gp = Utilities.getCenterGeoPointForRoute(TARoutes.getCurrentRoute().getStartPoint().getLatitudeE6() / 1E6, TARoutes.getCurrentRoute().getStartPoint().getLongitudeE6() / 1E6,
                            TARoutes.getCurrentRoute().getEndPoint().getLatitudeE6() / 1E6, TARoutes.getCurrentRoute().getEndPoint().getLongitudeE6() / 1E6);
                    Log.d("locationta", gp.toString());
                    map.getController().setCenter(gp);
                    // Zoom the current running route to be able to see its start point & end point
                    int spanLat = Math.abs(TARoutes.getCurrentRoute().getStartPoint().getLatitudeE6() - TARoutes.getCurrentRoute().getEndPoint().getLatitudeE6());
                    int spanLog = Math.abs(TARoutes.getCurrentRoute().getStartPoint().getLongitudeE6() - TARoutes.getCurrentRoute().getEndPoint().getLongitudeE6());
                    Log.d("locationta", String.valueOf(TARoutes.getCurrentRoute().getStartPoint().getLatitudeE6()));
                    Log.d("locationta", String.valueOf(TARoutes.getCurrentRoute().getEndPoint().getLatitudeE6()));
                    Log.d("locationta", String.valueOf(TARoutes.getCurrentRoute().getStartPoint().getLongitudeE6()));
                    Log.d("locationta", String.valueOf(TARoutes.getCurrentRoute().getEndPoint().getLongitudeE6()));
                    map.getController().zoomToSpan(spanLat, spanLog);
                } catch (NullPointerException e) {
                    map.getController().setZoom(TAConfigurations.getConfigurations().getInt("Zoom-MjrHwy"));
                    map.getController().setCenter(new GeoPoint((int) (TAConfigurations.getConfigurations().getDouble("CityLat") * 1e6),
                            (int) (TAConfigurations.getConfigurations().getDouble("CityLon") * 1e6)));
                }
                map.invalidate();
            }

            if (TAConfigurations.getConfigurations().getBoolean("isVoiceSearchEnabled")){
                findViewById(R.id.btn_voice_search).setVisibility(View.VISIBLE);
            } else{
                findViewById(R.id.btn_voice_search).setVisibility(View.GONE);
            }

            // One-shot flag from AlertActivity. It is cleared here and brings the map mode back.
            if (AlertActivity.isAlertRed) {
                AlertActivity.isAlertRed = false;
                forceMapMode();
            }

            // Forces the community paths to rebuild and reloads the stored route without
            // reframing, so a route changed on another screen appears while the user's view is
            // kept.
            pathOverlay.enforceCreateTrafficStatePathsNextTime = true;
            pathOverlay.updateStoredRoute(false);

            // In this class the button's enabled state is set only here, and only while it is
            // disabled, using the flag kept by DriveModeFragmentActivity.
            if (!findViewById(R.id.btn_play_last_alert).isEnabled()) {
                findViewById(R.id.btn_play_last_alert).setEnabled(DriveModeFragmentActivity.isPlayLastAlertEnabled);
            }

            // The label matches what the button does: notifications when personal push is on, and
            // otherwise the record or stop text from TARoutes.
            if (TAConfigurations.getConfigurations().getBoolean("PersonalPushNotificationEnable")) {
                recordButtonInMap.setText("Notifications");
            } else {
                recordButtonInMap.setText(TARoutes.getRecordButtonText());
            }

            updateNowPlaying();
            // Starts the inactivity countdown again after the pause cancelled it.
            driveModeTimer.start();
        } catch (Throwable t) {
            GUIUtilities.showError("Error resuming activity.", t);
        }
    }

    /**
     * Starts an alternate-route search for the running profile. Queued clips are cleared and
     * alerts are suppressed until the search ends by error, by a final reply, or by a cancel or
     * timeout through the dialog's cancel listener. With no profile running, a clip plays and the
     * routes screen opens.
     */
    protected void startGetAltRoute() {
        TAAlerts.clearFilesToPlay();
        TAContext.setSuppressAlertsEnabled(true);

        if (TARoutes.isProfileRunning()) {
            // The first request of this search goes out at once, and later polls wait 3 seconds.
            isFirstCall = true;
            continueGettingAltRoutes = true;

            try {
                TAAlerts.addClipToClipsStack(TAAlerts.getAlert(Utilities.getMp3Name("FindingAlternateRouteMp3")));
            } catch (TAException e) {

            }

            // Cancelling this dialog, by the user or by altRouteTimer, lifts suppression and stops
            // the poll loop.
            GUIUtilities.startProgressDialog("Checking faster alternate route, please wait!", true);
            GUIUtilities.getProgressDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    TAContext.setSuppressAlertsEnabled(false);
                    continueGettingAltRoutes = false;
                    GUIUtilities.showText("Checking canceled", Toast.LENGTH_LONG);
                }
            });
            // The first poll sends -1 for both adjusted coordinates. Each later poll sends the
            // adjusted values from the reply before it.
            Point point = CurrentPosition.getCurrentPoint();
            getAltRoutes(point, -1, -1);
        } else {
            // No profile is running, so a clip says no route is selected, suppression is lifted,
            // and the routes screen opens.
            try {
                TAAlerts.addClipToClipsStack(TAAlerts.getAlert(Utilities.getMp3Name("NoRouteSelectedMp3")));
            } catch (TAException e) {

            }
            TAContext.setSuppressAlertsEnabled(false);
            startRoutes();
        }
    }

    /**
     * One poll of the alternate-route service. doInBackground fetches a reply, and onPostExecute
     * stops the search, shows the result, or starts the next poll as a new task, so each reply
     * chains at most one follow-up request.
     */
    private class GetAltRoutesAsyncTask extends AsyncTask<Void, Void, Void> {
        private Point currentPoint;
        private double adj_lat;
        private double adj_log;

        public GetAltRoutesAsyncTask(Point currentPoint, double adj_lat, double adj_log) {
            this.currentPoint = currentPoint;
            this.adj_lat = adj_lat;
            this.adj_log = adj_log;
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            try {
                // Once the search is cancelled no request is made, and altRoutesResponse keeps its
                // last value. onPostExecute checks the same flag, so it then does nothing.
                if (continueGettingAltRoutes) {
                    if (!isFirstCall) {
                        // The pause runs on the worker thread, spacing polls 3 seconds apart
                        // without blocking the UI.
                        Thread.sleep(3000);
                    }

                    altRoutesResponse = ServerDelegate.getAltRouteFinderResponseFromServer(currentPoint, adj_lat, adj_log);

                    Log.d("debug", "statusCode = " + altRoutesResponse.getStatusCode());
                }
            } catch (TAException e) {
                e.printStackTrace();
                // not the reply of an earlier call or search
                altRoutesResponse = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected synchronized void onPostExecute(Void nothing) {
            // Status -1 means an error, 1 means still processing (poll again with the adjusted
            // coordinates the server returned), and 2 means done. A failed call (null response)
            // ends the search as the timeout does.
            if (continueGettingAltRoutes && altRoutesResponse != null) {
                // Error
                if (altRoutesResponse.getStatusCode() == -1) {
                    // On an error, the timeout stops, suppression lifts, the dialog closes, the
                    // server's message shows, and its status clips play.
                    altRouteTimer.cancel();
                    TAContext.setSuppressAlertsEnabled(false);
                    GUIUtilities.stopProgressDialog();
                    GUIUtilities.showErrorWithAutoClose(altRoutesResponse.getErrorMessage());
                    TAAlerts.processMp3s(altRoutesResponse.getStatusMP3s());
                }
                // Server is still processing the alternate route, query again
                else if (altRoutesResponse.getStatusCode() == 1) {
                    // Only the first "still processing" reply starts the timeout and shows the
                    // server's status text; later ones just poll again. A search runs as: first
                    // reply status 1 (timer starts), 3-second pause, status 1 again, and so on
                    // until status 2, status -1, a null reply, or the timeout.
                    if (isFirstCall) {
                        altRouteTimer.start();
                        isFirstCall = false;
                        GUIUtilities.getProgressDialog().setMessage(altRoutesResponse.getStatusMessage());
                    }

                    // The next poll keeps the original position and passes the server's adjusted
                    // coordinates along.
                    getAltRoutes(currentPoint, altRoutesResponse.getAdjustedLatitude(), altRoutesResponse.getAdjustedLongitude());
                }
                // Status code = 2 when alternative route processing is done
                else if (altRoutesResponse.getStatusCode() == 2) {
                    altRouteTimer.cancel();
                    TAContext.setSuppressAlertsEnabled(false);
                    GUIUtilities.stopProgressDialog();
                    GUIUtilities.showText(altRoutesResponse.getStatusMessage(), Toast.LENGTH_LONG);
                    Log.d("debug", altRoutesResponse.getStatusMP3s().toString());
                    TAAlerts.processMp3s(altRoutesResponse.getStatusMP3s());

                    // One slot per returned route, filled when drawAltRouteLines next builds
                    // paths, which the forced flag brings about on the next draw. Zero routes give
                    // an empty array, so nothing is drawn.
                    pathOverlay.altRoutePaths = new Path[altRoutesResponse.getRoutes().length][];
                    pathOverlay.enforceCreateAltRoutePathNextTime = true;

                    // With at least one route, the first route's description plays, and a separate
                    // thread waits 10 seconds before the activation countdown appears on the UI
                    // thread.
                    if (altRoutesResponse.getRoutes().length > 0) {
                        TAAlerts.processMp3s(altRoutesResponse.getRoutes()[0].getDescription_mp3s());

                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    // wait(10000) on the Runnable's own monitor, which nothing in
                                    // this class notifies, works as a 10-second pause that gives
                                    // the description clip time to play.
                                    synchronized (this) {
                                        this.wait(10000);
                                    }
                                } catch (InterruptedException ex) {
                                    // do nothing
                                }

                                // Dialogs and CountDownTimer have to be created on the UI thread,
                                // so the rest is posted there.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            TAAlerts.addClipToClipsStack(TAAlerts.getAlert(Utilities.getMp3Name("ActivatingAlternateRouteMp3")));
                                        } catch (TAException e) {
                                        }
                                        GUIUtilities.startProgressDialog("Activating alternate route, touch screen to cancel...", true);
                                        GUIUtilities.getProgressDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            public void onCancel(DialogInterface dialog) {
                                                continueGettingAltRoutes = false;
                                                GUIUtilities.showText("Activation canceled", Toast.LENGTH_LONG);
                                            }
                                        });
                                        // The countdown starts at 11,000 ms and ticks each second.
                                        // Dividing millisUntilFinished by 1000 truncates, so
                                        // 10,999 ms shows "10".
                                        int delay = 11000;

                                        CountDownTimer timer = new CountDownTimer(delay, 1000) {
                                            public void onTick(long millisUntilFinished) {
                                                GUIUtilities.getProgressDialog().setMessage("Activating alternate route in " + (millisUntilFinished / 1000) + ", touch screen to cancel...");
                                            }

                                            public void onFinish() {
                                                // Activation goes ahead only if neither dialog was
                                                // cancelled; cancelling the activation dialog clears
                                                // continueGettingAltRoutes.
                                                if (continueGettingAltRoutes) {
                                                    GUIUtilities.stopProgressDialog();
                                                    try {
                                                        // An index error is swallowed so activation
                                                        // continues without the time-saving clips.
                                                        TAAlerts.processMp3s(altRoutesResponse.getRoutes()[0].getTime_saving_mp3s());
                                                    } catch (ArrayIndexOutOfBoundsException e) {
                                                        // Do nothing
                                                    }

                                                    new AsyncTask<Object, Object, AddRouteProfileResponse>() {
                                                        // The name and the first route are captured when the
                                                        // task is created on the UI thread, before
                                                        // doInBackground runs.
                                                        private String runningProfileName = TARoutes.getRunningProfileName();
                                                        private Routes route = altRoutesResponse.getRoutes()[0];

                                                        @Override
                                                        protected AddRouteProfileResponse doInBackground(Object... objects) {
                                                            AddRouteProfileResponse response = null;
                                                            // The prefix is added only once, so an alternate of
                                                            // an alternate keeps the name "Alternate to\n
                                                            // <original>" and does not nest the prefix.
                                                            if (!runningProfileName.startsWith("Alternate to")) {
                                                                runningProfileName = "Alternate to\n " + runningProfileName;
                                                            }

                                                            try {
                                                                if (TARoutes.isProfileRunning()) {
                                                                    TARoutes.stopProfileAction();
                                                                }
                                                                if (TARoutes.isRouteRecording()) {
                                                                    TARoutes.stopRecordAction();
                                                                }
                                                            } catch (TAException e) {
                                                            }

                                                            // A stored route already saved under the new name is
                                                            // removed before the new one is created under it.
                                                            StoredRouteType srt = TARoutes.getStoredRouteFromList(runningProfileName);
                                                            if (srt != null && TARoutes.isInsideStoredRouteVector(srt)) {
                                                                try {
                                                                    TARoutes.removeRouteFromStoredRouteVector(srt);
                                                                } catch (TAException e) {
                                                                }
                                                            }


                                                            // Resets the record of alerts already played, so
                                                            // alerts for the new route are not skipped as
                                                            // repeats.
                                                            TAAlerts.getAndClearPlayedIds();

                                                            GUIUtilities.startProgressDialog("Checking traffic, please wait...");
                                                            String mp3;
                                                            // With POIs enabled, the sponsorship clip replaces
                                                            // the checking-traffic clip once per interval. With
                                                            // a last play at 1000 s, an interval of 600 and now
                                                            // at 1700, 1000 ≤ 1100, so it plays and 1700 is
                                                            // stored. A stored value of 0 counts as never
                                                            // played.
                                                            if (TAConfigurations.getConfigurations().getBoolean("PoisEnabled")) {
                                                                int lastPlayedInSeconds = TAConfigurations.getConfigurations().getInt("RouteSponsorshipMp3LastPlayed");
                                                                long currentTimeInSeconds = new Date().getTime() / 1000;
                                                                if (lastPlayedInSeconds == 0 || lastPlayedInSeconds <= currentTimeInSeconds - TAConfigurations.getConfigurations().getInt("RouteSponsorshipMp3PlayInterval")) {
                                                                    mp3 = TAConfigurations.getConfigurations().getString("RouteSponsorshipMp3");

                                                                    try {
                                                                        ServerDelegate.postPlayAdRequest(mp3, null);
                                                                    } catch (TAException e) {
                                                                    }
                                                                    TAConfigurations.getConfigurations().setString("RouteSponsorshipMp3LastPlayed", String.valueOf(currentTimeInSeconds));
                                                                } else {
                                                                    mp3 = TAConfigurations.getConfigurations().getString("CheckingTrafficMp3");
                                                                }
                                                            } else {
                                                                mp3 = TAConfigurations.getConfigurations().getString("CheckingTrafficMp3");
                                                            }

                                                            // If the chosen clip name is empty,
                                                            // CheckingTrafficMp3 is queued again as the
                                                            // fallback.
                                                            if (mp3 != null && !"".equals(mp3)) {

                                                                try {
                                                                    TAAlerts.addClipToClipsStack(TAAlerts.getAlert(mp3));
                                                                } catch (TAException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            } else {

                                                                try {
                                                                    TAAlerts.addClipToClipsStack(TAAlerts.getAlert(TAConfigurations.getConfigurations().getString("CheckingTrafficMp3")));
                                                                } catch (TAException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }


                                                            try {
                                                                // If this fails, response stays null and
                                                                // onPostExecute shows "Error activating route!".
                                                                response = TARoutes.addProfile(runningProfileName, route.getId(), true, true);
                                                            } catch (Throwable t) {
                                                                GUIUtilities.showError("Error loading route.", t);
                                                            }

                                                            return response;
                                                        }

                                                        @Override
                                                        protected void onPostExecute(AddRouteProfileResponse response) {
                                                            // Builds the stored route from the server's sorted
                                                            // points when any are returned, and otherwise from
                                                            // the points populateSelectedRoutePoints loaded from
                                                            // the route. It uses the selected route's bounding
                                                            // box in both cases, then activates the route as a
                                                            // non-favourite.
                                                            if (response != null && !response.hasError()) {
                                                                try {
                                                                    TARoutes.populateSelectedRoutePoints(route);

                                                                    if (response.getSortedPoints() != null && response.getSortedPoints().size() > 0) {
                                                                        TARoutes.createStoredRoute(runningProfileName, response.getSortedPoints(), TARoutes.getSelectedRouteMaxLat(), TARoutes.getSelectedRouteMaxLog(),
                                                                                TARoutes.getSelectedRouteMinLat(), TARoutes.getSelectedRouteMinLog());
                                                                    }
                                                                    else {
                                                                        TARoutes.createStoredRoute(runningProfileName, TARoutes.getSelectedRoutePoints(), TARoutes.getSelectedRouteMaxLat(), TARoutes.getSelectedRouteMaxLog(),
                                                                                TARoutes.getSelectedRouteMinLat(), TARoutes.getSelectedRouteMinLog());
                                                                    }

                                                                    GUIUtilities.stopProgressDialog();
                                                                    TARoutes.activateProfile(new RouteProfile(response.getProfile_Id(), runningProfileName, false), false);
                                                                } catch (Throwable e) {
                                                                    GUIUtilities.stopProgressDialog();
                                                                }
                                                            } else {
                                                                GUIUtilities.stopProgressDialog();
                                                                GUIUtilities.showError("Error activating route!");
                                                            }
                                                        }
                                                    }.execute();
                                                }
                                            }
                                        };

                                        timer.start();
                                    }
                                });
                            }
                        }).start();
                    }
                }
            } else if (continueGettingAltRoutes) {
                // A failed poll (a null reply) during an active search is handled like a timeout:
                // the timer is stopped and its onFinish runs at once.
                altRouteTimer.cancel();
                altRouteTimer.onFinish();
            }
        }
    }

    /**
     * Each call starts a new task; the chain in onPostExecute depends on that, because an
     * AsyncTask instance can execute only once.
     */
    private void getAltRoutes(Point point, final double adj_lat, final double adj_log) {
        new GetAltRoutesAsyncTask(point, adj_lat, adj_log).execute();
    }

    /**
     * List labels come from each option's getPhone(). Tapping row i posts NOTINTERESTED with that
     * option's id on a worker thread.
     */
    private void openNotInterestedReasonDialog(
            final MasterOptionsResponse.Get_master_options_response.Options[] response) {
        String[] reasons = new String[response.length];
        for (int i = 0; i < response.length; i++) {
            reasons[i] = response[i].getPhone();
        }
        new AlertDialog.Builder(this)
                .setTitle("Reason")
                .setItems(reasons, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, final int i) {
                        Thread t = new Thread() {
                            public void run() {
                                try {
                                    ServerDelegate.submitUserActionToServer("NOTINTERESTED", response[i].getOptionid());
                                } catch (TAException e) {
                                    Log.e(TAContext.LOG_TAG, "Error submitting user action", e);
                                }
                            }
                        };
                        t.start();
                    }

                }).show();
    }


    private void openWelcomeDialogs() {
    }

    ///// display what's new message dialog
    private void showNewFeatureSurveyDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle("Coming Soon");
        alertBuilder.setMessage("We are planning to add popular news, sports and other audio podcasts that would be automatically downloaded before you drive so you can listen while on the road.\n\nWould you be interested in trying this out?");
        alertBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Utilities.addUiEvent("V04B14");
                dialog.dismiss();
            }
        });
        alertBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Utilities.addUiEvent("V04B15");
                dialog.dismiss();
            }
        });
        AlertDialog newAlert = alertBuilder.create();
        newAlert.show();
    }

    ///// display terms of service & privacy policy
    private void showStartupWarningDialog() {
        final Dialog dialog = new Dialog(TAContext.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_safety_prompt_dialog_layout);
        // Back cannot dismiss the dialog, so the user must agree or exit.
        dialog.setCancelable(false);

        TextView safePromptText = (TextView) dialog.findViewById(R.id.txtSafePromptText);

        String text = TAConfigurations.getConfigurations().getString("StartupWarningDialogText");
        safePromptText.setText(text);

        final CheckBox doNotShowMeAgainChkBx = (CheckBox) dialog.findViewById(R.id.cb_do_not_show_again);

        Button iAgreeButton = (Button) dialog.findViewById(R.id.btn_i_agree);
        iAgreeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only an agreement with the box checked stores "false" for
                // ShowStartupWarningDialogAgain; agreeing without it changes nothing stored.
                if (doNotShowMeAgainChkBx.isChecked()) {
                    TAConfigurations.getConfigurations().setString("ShowStartupWarningDialogAgain", "false");
                }

                dialog.dismiss();
            }
        });

        Button touButton = (Button) dialog.findViewById(R.id.btn_terms_of_use);
        touButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(TAConfigurations.getConfigurations().getString("terms_url")));
                startActivity(browserIntent);
            }
        });

        Button privacyButton = (Button) dialog.findViewById(R.id.btn_privacy);
        privacyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(TAConfigurations.getConfigurations().getString("privacy_url")));
                startActivity(browserIntent);
            }
        });

        Button disagreeButton = (Button) dialog.findViewById(R.id.btn_i_disagree);
        disagreeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GUIUtilities.exitApp();
            }
        });

        dialog.show();
    }

    /**
     * Adds one MarkerWithBrowserOverlay per POI, each holding a single item at the POI's position.
     * The callers clear mapOverlays first, so repeated calls do not duplicate markers. poiOverlay
     * ends up holding the last POI's overlay.
     */
    private synchronized void drawPois(Pois[] _pois) {
        for (int i = 0; i < _pois.length; i++) {
            // Draw POI marker
            try {
                // The second argument selects the bundled icon used for POIs when the named image
                // is not available.
                Drawable drawable = getIconImage(_pois[i].getIcon(), "mcdonalds");

                poiOverlay = new MarkerWithBrowserOverlay(drawable, this, _pois[i].getId(), _pois[i].getIcon(), _pois[i].getUrl());
                // Degrees become microdegrees for GeoPoint: 39.95 becomes 39,950,000, with the
                // cast dropping any fraction below one microdegree.
                GeoPoint poiPoint = new GeoPoint((int) (_pois[i].getLat() * 1e6), (int) (_pois[i].getLog() * 1e6));
                OverlayItem overlayitem = new OverlayItem(poiPoint, null, null);

                poiOverlay.addOverlay(overlayitem);

                mapOverlays.add(poiOverlay);
            } catch (ConcurrentModificationException ex) {
                Log.d("pois", "error trying to drawIncidents()");
            }
        }
        Log.d("pois", "end drawPois()...");
    }

    /**
     * Works like drawPois, but each incident gets a MarkerWithAudioOverlay carrying its clips. Any
     * other failure in the loop is logged and ends the loop.
     */
    private synchronized void drawIncidents(Incidents[] _incidents) {
        try {
            for (int i = 0; i < _incidents.length; i++) {

                // Draw POI marker representing the incident
                try {
                    Drawable drawable = getIconImage(_incidents[i].getIcon(), "incident");

                    Mp3[] incidentMp3s = _incidents[i].getMp3();
                    incidentOverlay = new MarkerWithAudioOverlay(drawable, this, incidentMp3s);
                    GeoPoint incidentPoint = new GeoPoint((int) (_incidents[i].getLocation().getLat() * 1e6), (int) (_incidents[i].getLocation().getLog() * 1e6));
                    OverlayItem overlayitem = new OverlayItem(incidentPoint, null, null);

                    incidentOverlay.addOverlay(overlayitem);

                    mapOverlays.add(incidentOverlay);
                } catch (ConcurrentModificationException ex) {
                    Log.d("debug", "error trying to drawIncidents()");
                }
            }
        } catch (Exception ex) {
            Log.d("debug", "error inside for loop when retreiving TrafficState.getCurrentIncidents()");
        }
    }

    /**
     * Finds an icon in three steps: a bundled drawable named like the file, then a previously
     * downloaded file, then a fallback icon chosen by type. A type other than the two checked
     * values returns null when the fallback is needed.
     */
    private Drawable getIconImage(final String pngName, String type) {
        Drawable img = null;

        String resourceName = pngName;
        // The extension is dropped for the resource lookup, so "pin.png" looks up "pin". A name
        // starting with a dot keeps its full text, because dotIndex 0 fails the check.
        int dotIndex = pngName.indexOf('.');
        if (dotIndex > 0) {
            resourceName = resourceName.substring(0, dotIndex);
        }

        if (getResources().getIdentifier(resourceName, "drawable", getPackageName()) != 0) {
            img = getResources().getDrawable(getResources().getIdentifier(resourceName, "drawable", getPackageName()));
        } else {
            // Downloaded icons are kept under their full file name in the app's private files
            // directory.
            File downloadedFile = new File(getFilesDir(), pngName);

            if (!downloadedFile.exists()) {
                if (type.equalsIgnoreCase("incident")) {
                    img = getResources().getDrawable(R.drawable.otherissues_icon);
                } else if (type.equalsIgnoreCase("mcdonalds")) {
                    img = getResources().getDrawable(R.drawable.mcdonalds_icon);
                }

                // The missing file is downloaded in the background. This call returns the
                // fallback, and a later call finds the file on disk.
                new Thread() {
                    public void run() {
                        try {
                            InternetUtilities.ensureFileDownloaded(pngName, InternetUtilities.FILE_TYPE.PNG);
                        } catch (Throwable ioe) {
                            new TAException("Couldn't download splash screen: " + pngName, ioe);
                        }
                    }
                }.start();
            } else {
                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeFile(downloadedFile.getAbsolutePath());

                    img = new BitmapDrawable(getResources(), bitmap);
                } catch (Exception e) {
                    if (type.equalsIgnoreCase("incident")) {
                        img = getResources().getDrawable(R.drawable.otherissues_icon);
                    } else if (type.equalsIgnoreCase("mcdonalds")) {
                        img = getResources().getDrawable(R.drawable.mcdonalds_icon);
                    }
                }
            }
        }
        return img;
    }

    /**
     * Draws traffic lines, highway lines, the stored route, alternate routes, pins and the car on
     * the map canvas. Listeners and handlers replace the source data and set forcing flags; draw
     * rebuilds Path objects only when needed, so points are not re-projected on every frame.
     * drawLock keeps a data swap and a draw from running at the same time.
     */
    class PathOverlay extends Overlay {
        /**
         * Points of the stored route that draw renders as a dashed line, set together with
         * storedRoute and cleared when there is no route to draw.
         */
        GeoPoint[] storedRoutePoints;
        StoredRouteType storedRoute;
        GeoPoint favRouteStart;
        GeoPoint favRouteEnd;

        /**
         * The cached screen path of the stored route. Setting it to null makes the next draw
         * rebuild it.
         */
        private Path storedRoutePath;
        /**
         * Cached paths in the same order as trafficStateLines; an entry is null when that line has
         * no point on screen.
         */
        private Path[] trafficStatePaths;
        private Path[] paths;

        /**
         * altRoutePaths[i][j] is the path of polyline j of alternate route i.
         */
        private Path[][] altRoutePaths;

        /**
         * Map center, zoom and orientation recorded at the last draw. needToCreateAllPaths
         * compares against them to detect zoom, pan and rotation.
         */
        private GeoPoint pathsMapCenter;
        private int pathsZoomLevel;
        private int pathsDeviceOrientation;

        /**
         * Degrees per screen pixel, used to shift lines sideways by the configured pixel offset.
         */
        double _latDiffPerPixel;

        double _lonDiffPerPixel;

        float newX;
        float newY;
        float oldX;
        float oldY;

        MapView map;

        Polylines[] lines;
        Polylines[] trafficStateLines;
        Projection projection;
        Paint paint;

        Bitmap carBitmap;
        private Bitmap startBitmap;
        private Bitmap endBitmap;
        /**
         * Held by the traffic listeners while they swap data and by draw while it renders.
         */
        Object drawLock = new Object();

        /**
         * Created when PathOverlay is constructed on the UI thread in onCreate, so any thread can
         * request a redraw through it.
         */
        Handler mapUpdaterHandler = new Handler() {
            public void handleMessage(Message msg) {
                try {
                    map.invalidate();
                } catch (Throwable t) {
                    Log.e(TAContext.LOG_TAG, "Error invalidating map.", t);
                }
            }
        };

        /**
         * Does the same reload as updateStoredRoute(false) for each recorded point, on the UI
         * thread. Nulling storedRoutePath makes the next draw rebuild the path with the new point.
         */
        Handler pointRecordedHandler = new Handler() {
            public void handleMessage(Message msg) {
                try {
                    StoredRouteType currentRoute = TARoutes.getCurrentRoute();
                    storedRoutePath = null;
                    if (currentRoute != null && currentRoute.needDrawPoint()) {
                        storedRoute = currentRoute;
                        storedRoutePoints = storedRoute.getPointsAsGeoPoints();
                    } else {
                        storedRoute = null;
                        storedRoutePoints = null;
                    }
                    map.invalidate();
                } catch (Throwable t) {
                    Log.e(TAContext.LOG_TAG, "Error handling point recorded.", t);
                }
            }
        };

        TrafficState.TrafficListener trafficListener;

        // hwy traffic is updated
        TrafficState.MjrHwyTrafficListener mjrHwyTrafficListener = new TrafficState.MjrHwyTrafficListener() {
            // Under drawLock, swaps in the new highway lines and forces a rebuild of their paths.
            // It then rebuilds the overlay list on the UI thread and requests a redraw.
            public void mjrHwyTrafficChanged() {
                try {
                    synchronized (drawLock) {
                        //draw the polyline based on the hwy traffic speed
                        lines = TrafficState.getCurrentMajorHighwayPolylines();
                        enforceCreatePathsNextTime = true;

                        // Have to clear, draw the icon on it, then draw the overlays back again
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // The overlay list is cleared and refilled so the markers sit
                                // above the freshly drawn lines without duplicates.
                                mapOverlays.clear();

                                try {
                                    mapOverlays.add(pathOverlay);
                                } catch (NullPointerException ex) {
                                    Log.d("debug", ex.toString());
                                }

                                try {
                                    if (pois != null) {
                                        drawPois(pois);
                                    }
                                } catch (NullPointerException ex) {
                                    Log.d("debug", ex.toString());
                                }
                            }
                        });

                        // The handler invalidates on the UI thread after the new lines are in
                        // place.
                        mapUpdaterHandler.sendEmptyMessage(1);
                    }
                } catch (Throwable t) {
                    Log.e(TAContext.LOG_TAG, "Error handling a change in HWY traffic.", t);
                }
            }
        };

        /**
         * Configures the shared Paint, loads the current traffic data and registers both traffic
         * listeners and the point-recorded listener. onDestroy removes the two traffic listeners
         * through the fields.
         */
        public PathOverlay(MapView _map, Projection _projection) {
            this.map = _map;
            this.projection = _projection;

            paint = new Paint();
            paint.setDither(true);
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(2);
            // Starts from whatever highway lines and traffic state TrafficState already holds; the
            // traffic state can still be null this early.
            lines = TrafficState.getCurrentMajorHighwayPolylines();

            if (TrafficState.getCurrentTrafficState() != null) {
                trafficStateLines = TrafficState.getCurrentTrafficState().getPolylines();
                updateRouteStartEnd();
            }

            TrafficState.addListener(mjrHwyTrafficListener);
            // On each traffic change, under drawLock, the UI thread rebuilds the overlays and
            // works out the travel-time text. Meanwhile this thread swaps in the new lines and
            // favourite pins and requests a redraw.
            trafficListener = new TrafficState.TrafficListener() {
                public void trafficChanged() {
                    try {
                        synchronized (drawLock) {
                            // Have to clear, draw the icon on it, then draw the overlays back again
                            runOnUiThread(new Runnable() {
                                public synchronized void run() {

                                    mapOverlays.clear();
                                    try {
                                        mapOverlays.add(pathOverlay);
                                    } catch (NullPointerException ex) {
                                        Log.d("debug", ex.toString());
                                    }

                                    try {
                                        if (pois != null) {
                                            // Draw pois periodically
                                            drawPois(pois);
                                        }
                                    } catch (NullPointerException ex) {
                                        Log.d("debug", ex.toString());
                                    }

                                    // Update travel time in drive mode
                                    try {
                                        if (TAConfigurations.getConfigurations().getBoolean("TravelTimeMinsEnabled")) {
                                            if (TARoutes.isProfileRunning()) {
                                                if (TAConfigurations.getConfigurations().getBoolean("PoisEnabled")) {
                                                    // POIs are refreshed together with the travel time
                                                    // while a route runs.
                                                    poisTimerTask.run();
                                                }

                                                // Negative values are status codes: -1 not on the
                                                // route, -2 arrived, -3 still waiting. Any other
                                                // value is minutes remaining.
                                                int minutes = TrafficState.getCurrentTrafficState().getTravelTimeMins();

                                                // TravelTimeMins not available
                                                if (minutes == -1) {
                                                    isShowEta = false;
                                                    ((TextView) findViewById(R.id.tv_eta_status)).setText("Not on selected route\ntravel time unavailable");
                                                }
                                                // TravelTimeMins = -2 indicates that end of route reached
                                                else if (minutes == -2) {
                                                    isShowEta = false;
                                                    ((TextView) findViewById(R.id.tv_eta_status)).setText("You have arrived\nat your Destination");

                                                    if (!findViewById(R.id.driveModeON).isShown()) {
                                                        ((TextView) findViewById(R.id.TextViewRouteDescription)).setText("Arrived at your destination");
                                                    }
                                                }
                                                else if (minutes == -3) {
                                                    isShowEta = false;
                                                    ((TextView) findViewById(R.id.tv_eta_status)).setText("Please wait for\ntravel time");
                                                }
                                                // TravelTimeMins returned from server to be displayed
                                                else {
                                                    // 75 minutes gives hrs 1 and mins 15, shown as "1 hr
                                                    // 15 min". 45 gives "45 min", and 0 gives "Less than
                                                    // 1 min".
                                                    int hrs = minutes / 60;
                                                    int mins = minutes % 60;

                                                    timeRemaining = "";
                                                    if (hrs < 1) {
                                                        timeRemaining = "Time remaining:\n" + (minutes >= 1 ? minutes + " min" : "Less than 1 min");
                                                    } else {
                                                        timeRemaining = "Time remaining:\n" + hrs + " hr " + mins + " min";
                                                    }

                                                    // The arrival time is now plus the minutes, in
                                                    // 12-hour form: 2:50 PM plus 75 minutes reads "4:05
                                                    // PM".
                                                    arrivalTime = "";
                                                    Calendar cal = Calendar.getInstance();
                                                    cal.add(Calendar.MINUTE, minutes);
                                                    Date date = cal.getTime();
                                                    arrivalTime = "Arrival time:\n" + new SimpleDateFormat("h:mm aa").format(date);

                                                    isShowEta = true;
                                                }
                                            } else {
                                                isShowEta = false;
                                                ((TextView) findViewById(R.id.tv_eta_status)).setText("Select route for\ntravel time");
                                            }
                                        }
                                    } catch (NullPointerException npe) {
                                        Log.e(TAContext.LOG_TAG, "Error retrieving travelTimeMins", npe);
                                    }
                                }
                            });

                            // This runs on the listener's thread while the UI work above is only
                            // posted, so the new lines and pins are in place before the redraw
                            // request below.
                            trafficStateLines = TrafficState.getCurrentTrafficState().getPolylines();

                            updateRouteStartEnd();

                            enforceCreateTrafficStatePathsNextTime = true;

                            mapUpdaterHandler.sendEmptyMessage(1);
                        }
                    } catch (Throwable t) {
                        Log.e(TAContext.LOG_TAG, "Error processing traffic state change.", t);
                    }
                }
            };
            TrafficState.addListener(trafficListener);

            // The callback goes through the handler so the reload and the invalidate run on the UI
            // thread.
            TARoutes.addPointRecordedListener(new PointRecordedListener() {
                public void pointRecorded() {
                    try {
                        pointRecordedHandler.sendEmptyMessage(1);
                    } catch (Throwable t) {
                        Log.e(TAContext.LOG_TAG, "Error handling point recorded.", t);
                    }
                }
            });

            Resources resources = getResources();
            // The pins are decoded once here and reused for every route and favourite-route
            // marker.
            startBitmap = BitmapFactory.decodeResource(resources, R.drawable.startpin);
            endBitmap = BitmapFactory.decodeResource(resources, R.drawable.endpin);
        }


        /**
         * Copies the community route's start and end into the favourite pins, but only while a
         * favourite route runs. Otherwise the pins keep their last values until the profile-name
         * listener clears them.
         */
        public void updateRouteStartEnd() {
            if (TARoutes.is_isFavoriteRouteRunning()) {
                TrafficState trafficState = TrafficState.getCurrentTrafficState();
                if (trafficState != null) {
                    // Locks the traffic state object so the start and end are read as a pair.
                    synchronized (trafficState) {
                        favRouteStart = trafficState.getCommunityRouteStart();
                        favRouteEnd = trafficState.getCommunityRouteEnd();
                    }
                }
            }

        }


        /**
         * Reloads the current route, and with shouldBoundedBox true also frames it and turns
         * tracking off. A route whose needDrawPoint() is false, or no route at all, clears the
         * drawn route.
         */
        public void updateStoredRoute(boolean shouldBoundedBox) {
            try {
                StoredRouteType currentRoute = TARoutes.getCurrentRoute();
                // Nulling the cached path makes the next draw rebuild it from the new points.
                storedRoutePath = null;
                if (currentRoute != null && currentRoute.needDrawPoint()) {
                    storedRoute = currentRoute;
                    storedRoutePoints = storedRoute.getPointsAsGeoPoints();

                    // Framing turns tracking off, since the next draw would otherwise pull the map
                    // back to the car. The saved state is updated so it survives the next onPause.
                    if (shouldBoundedBox) {
                        userRequestedRecenter = false;
                        ((ToggleButton) findViewById(R.id.ImageButtonCenter)).setChecked(userRequestedRecenter);
                        State state = TAContext.getMapActivityState();
                        if (state != null) {
                            state.userRequestedRecenter = userRequestedRecenter;
                        }

                        setStoreRouteBoundingBoxHandler.sendEmptyMessage(1);
                    }
                } else {
                    storedRoute = null;
                    storedRoutePoints = null;
                }
                mapUpdaterHandler.sendEmptyMessage(1);
            } catch (Throwable t) {
                Log.e(TAContext.LOG_TAG, "Error updating stored route.", t);
            }
        }

        /**
         * Framing goes through a handler so the map controller is called on the UI thread.
         */
        private Handler setStoreRouteBoundingBoxHandler = new Handler() {
            public void handleMessage(Message msg) {
                try {
                    if (storedRoute != null) {
                        setBoundingBox(storedRoute.getMinPoint(), storedRoute.getMaxPoint());
                    }
                } catch (Throwable t) {
                    Log.e(TAContext.LOG_TAG, "Error setting bound box.", t);
                }
            }
        };

        /**
         * Centers on the midpoint of the box and zooms to fit it. A box from 43,600,000 to
         * 43,700,000 latitude has a span of 100,000 and its center at 43,650,000.
         */
        private void setBoundingBox(GeoPoint minPoint, GeoPoint maxPoint) {
            int requiredLatSpan = maxPoint.getLatitudeE6() - minPoint.getLatitudeE6();
            int requiredLonSpan = maxPoint.getLongitudeE6() - minPoint.getLongitudeE6();
            map.getController().setCenter(new GeoPoint(minPoint.getLatitudeE6() + requiredLatSpan / 2, minPoint.getLongitudeE6() + requiredLonSpan / 2));
            map.getController().zoomToSpan(requiredLatSpan, requiredLonSpan);

            // The saved state gets the center and zoom the map actually settled on.
            State state = TAContext.getMapActivityState();
            if (state != null) {
                state.mapCenter = map.getMapCenter();
                state.zoomLevel = map.getZoomLevel();
            }
        }

        /**
         * True from finger down, or from the start of a scroll, until finger up. draw hides the
         * highway lines meanwhile.
         */
        protected boolean isUserInteractingWithMap = false;

        /**
         * A double tap zooms in while keeping the tapped pixel fixed, and a scroll turns tracking
         * off so the map stays where the user moved it.
         */
        private GestureDetector gDetector = new GestureDetector(MapActivity.this,
                new GestureDetector.SimpleOnGestureListener() {
                    public boolean onDoubleTap(MotionEvent ev) {
                        try {
                            map.getController().zoomInFixing((int) ev.getX(), (int) ev.getY());
                            return super.onDoubleTap(ev);
                        } catch (Throwable t) {
                            Log.e(TAContext.LOG_TAG, "Error handling double taps.", t);
                            return false;
                        }
                    }

                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        try {
                            userRequestedRecenter = false;
                            ((ToggleButton) findViewById(R.id.ImageButtonCenter)).setChecked(userRequestedRecenter);
                            isUserInteractingWithMap = true;
                            return super.onScroll(e1, e2, distanceX, distanceY);
                        } catch (Throwable t) {
                            Log.e(TAContext.LOG_TAG, "Error handling scrolling.", t);
                            return false;
                        }
                    }
                });

        /**
         * Each touch event restarts the drive-mode countdown. Lifting the finger forces the
         * highway, traffic and stored-route paths to rebuild; the alternate routes are picked up
         * by pan detection instead. The gesture detector's result decides whether the event is
         * consumed.
         */
        public boolean onTouchEvent(MotionEvent e, MapView mapView) {
            try {
                super.onTouchEvent(e, mapView);
                driveModeTimer.start();
                // On finger up, the rebuilt paths match where the map came to rest.
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    isUserInteractingWithMap = false;
                    enforceCreatePathsNextTime = true;
                    enforceCreateTrafficStatePathsNextTime = true;
                    enforceCreateStoredRoutePathNextTime = true;
                }
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    isUserInteractingWithMap = true;
                }

                return gDetector.onTouchEvent(e);
            } catch (Throwable t) {
                Log.e(TAContext.LOG_TAG, "Error handling touch event.", t);
                return false;
            }
        }

        /**
         * Decodes the unrotated icon on each call and rotates it by the absolute bearing, so
         * rotations do not add up across updates. A bearing of 90 turns the icon a quarter turn
         * clockwise about its center.
         */
        public void updateCarBitmap(float bearing) {
            carBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.red_n);
            Matrix matrix = new Matrix();
            matrix.postRotate(bearing, carBitmap.getWidth() / 2, carBitmap.getHeight() / 2);
            // A rotated bitmap can be larger than the source, for example at 45 degrees; drawCar
            // centers it using the new size.
            carBitmap = Bitmap.createBitmap(carBitmap, 0, 0, carBitmap.getWidth(), carBitmap.getHeight(), matrix, true);

            mapUpdaterHandler.sendEmptyMessage(1);
        }

        /**
         * Draws only in the non-shadow pass and only while the drive-mode layout is hidden. The
         * order is traffic lines, highway lines, stored route, alternate routes and then the car,
         * so the car is on top.
         */
        public void draw(Canvas canvas, MapView mapv, boolean shadow) {
            super.draw(canvas, mapv, shadow);
            if (!shadow) {
                try {
                    synchronized (drawLock) {
                        if (!findViewById(R.id.driveModeON).isShown()) {
                            // Movement is detected before saveCurrentMapState overwrites the
                            // snapshot it compares against.
                            boolean zoomOrPanDetected = needToCreateAllPaths();
                            GeoPoint carPosition = CurrentPosition.getCurrentPointAsGeoPoint();
                            // Recentering moves the map, so the path anchor is updated and every
                            // path is rebuilt for the new view.
                            if (carPosition != null && shouldRecenter(carPosition)) {
                                map.getController().setCenter(carPosition);
                                pathsMapCenter = map.getMapCenter();
                                zoomOrPanDetected = true;
                            }
                            // Saved on each draw, so the next draw detects only changes made since
                            // this one.
                            saveCurrentMapState();
                            drawTrafficStateLines(canvas, zoomOrPanDetected);
                            if (TrafficState.getCurrentMajorHighwayPolylines() != null &&
                                    hwyTrafficOn &&
                                    !isUserInteractingWithMap) {
                                drawLines(canvas, zoomOrPanDetected);
                            }
                            drawStoredRoute(canvas, zoomOrPanDetected, mPhase);
                            // Lowering the dash phase by 4 on each draw shifts the dashed route
                            // line a little each frame, which animates it.
                            mPhase = mPhase - 4;
                            drawAltRouteLines(canvas, zoomOrPanDetected);
                            drawCar(canvas, carPosition);
                        }
                    }
                } catch (Throwable t) {
                    Log.e(TAContext.LOG_TAG, "Error drawing the map.", t);
                }
            }
        }

        /**
         * Dash phase for the stored route, lowered by draw each frame.
         */
        private float mPhase = 0;

        /**
         * Rebuilds the dashed route path when the view moved or the path is missing, then draws
         * the start pin, and the end pin unless a route is being recorded.
         */
        private void drawStoredRoute(Canvas canvas, boolean zoomOrPanDetected, float phase) {
            if (storedRoute != null) {
                if (zoomOrPanDetected || needToCreateStoredRoutePath()) {
                    int latSpan = map.getLatitudeSpan();
                    int lonSpan = map.getLongitudeSpan();
                    GeoPoint minPoint = new GeoPoint(pathsMapCenter.getLatitudeE6() - latSpan / 2, pathsMapCenter.getLongitudeE6() - lonSpan / 2);
                    GeoPoint maxPoint = new GeoPoint(pathsMapCenter.getLatitudeE6() + latSpan / 2, pathsMapCenter.getLongitudeE6() + lonSpan / 2);
                    // The view's bounds come from the center saved at this draw, the same bounds
                    // createPaths uses.
                    storedRoutePath = createPath(storedRoutePoints, minPoint, maxPoint, true);
                }
                if (storedRoutePath != null) {
                    // Draws a 4-pixel dash, 8 on and 8 off, in translucent blue (alpha 0x60). The
                    // path effect is cleared afterwards because the Paint is shared with the other
                    // lines.
                    paint.setStrokeWidth(4);
                    paint.setPathEffect(new DashPathEffect(new float[]{8, 8}, phase));
                    paint.setColor(Color.parseColor("#600000FF"));
                    canvas.drawPath(storedRoutePath, paint);
                    paint.setPathEffect(null);
                }
                // Pins are anchored at the bottom center: left = x - width/2 and top = y - height,
                // so the tip sits on the point.
                if (startBitmap != null && endBitmap != null) {
                    android.graphics.Point point = new android.graphics.Point();
                    projection.toPixels(storedRoute.getStartPoint(), point);
                    float left = point.x - startBitmap.getWidth() / 2;
                    float top = point.y - startBitmap.getHeight();
                    canvas.drawBitmap(startBitmap, left, top, null);
                    // The end pin is left out while a route is being recorded.
                    if (!TARoutes.isRouteRecording()) {
                        projection.toPixels(storedRoute.getEndPoint(), point);
                        left = point.x - endBitmap.getWidth() / 2;
                        top = point.y - endBitmap.getHeight();
                        canvas.drawBitmap(endBitmap, left, top, null);
                    }
                }
            }
        }

        /**
         * Centers the car bitmap on the car's screen position.
         */
        private void drawCar(Canvas canvas, GeoPoint carPosition) throws TAException {
            if (carBitmap != null && carPosition != null) {
                android.graphics.Point screenCarCenter = new android.graphics.Point();
                projection.toPixels(carPosition, screenCarCenter);
                float left = screenCarCenter.x - carBitmap.getWidth() / 2;
                float top = screenCarCenter.y - carBitmap.getHeight() / 2;
                canvas.drawBitmap(carBitmap, left, top, null);
            }
        }

        /**
         * Returns true only when tracking is on and the map is not already centered on the car.
         * This keeps draw from resetting the center and rebuilding every path on each frame.
         */
        private boolean shouldRecenter(GeoPoint carPosition) throws TAException {
            if (userRequestedRecenter && map.getMapCenter().equals(carPosition)) {
                return false;
            }
            return userRequestedRecenter;
        }

        /**
         * Rebuilds the highway paths when the view moved or a rebuild is forced, then draws each
         * visible line with its own width, color and transparency.
         */
        private void drawLines(Canvas canvas, boolean zoomOrPanDetected) {
            if (zoomOrPanDetected || needToCreatePaths()) {
                paths = createPaths(lines);
            }
            if (paths != null) {
                for (int i = 0; i < paths.length; i++) {
                    if (paths[i] != null) {
                        Polylines line = lines[i];
                        line.setDisplay(line.getDisplay());
                        paint.setStrokeWidth(line.getWidth());
                        int colorWithoutAlpha = line.getColor();
                        // Transparency 0.5 gives alpha 127, which shifted into the top byte
                        // becomes 0x7F000000 and is ORed onto the RGB color.
                        int alpha = (int) (line.getTransparency() * 255f);
                        int colorWithAlpha = alpha << 24 | colorWithoutAlpha;
                        paint.setColor(colorWithAlpha);
                        canvas.drawPath(paths[i], paint);
                    }
                }
            }
        }

        /**
         * Draws the community traffic lines like drawLines, then the favourite route's start and
         * end pins when both are known.
         */
        private void drawTrafficStateLines(Canvas canvas, boolean zoomOrPanDetected) {
            if (zoomOrPanDetected || needToCreateTrafficStatePaths()) {
                trafficStatePaths = createPaths(trafficStateLines);
            }

            if (trafficStatePaths != null) {
                for (int i = 0; i < trafficStatePaths.length; i++) {
                    if (trafficStatePaths[i] != null) {
                        Polylines line = trafficStateLines[i];
                        line.setDisplay(line.getDisplay());

                        paint.setStrokeWidth(line.getWidth());
                        int colorWithoutAlpha = line.getColor();
                        int alpha = (int) (line.getTransparency() * 255f);
                        int colorWithAlpha = alpha << 24 | colorWithoutAlpha;
                        paint.setColor(colorWithAlpha);
                        canvas.drawPath(trafficStatePaths[i], paint);
                    }
                }
            }

            // draw favorite routes start & end
            if (startBitmap != null && endBitmap != null) {
                // Favourite pins use the same bottom-center anchoring as the stored-route pins.
                if (favRouteStart != null && favRouteEnd != null) {
                    android.graphics.Point point = new android.graphics.Point();
                    projection.toPixels(favRouteStart, point);
                    float left = point.x - startBitmap.getWidth() / 2;
                    float top = point.y - startBitmap.getHeight();
                    canvas.drawBitmap(startBitmap, left, top, null);
                    if (!TARoutes.isRouteRecording()) {
                        projection.toPixels(favRouteEnd, point);
                        left = point.x - endBitmap.getWidth() / 2;
                        top = point.y - endBitmap.getHeight();
                        canvas.drawBitmap(endBitmap, left, top, null);
                    }
                }
            }
        }

        /**
         * For each alternate route, rebuilds its paths when needed and draws them more faintly
         * than the traffic lines. Once no profile is running, the reply is dropped so the lines
         * disappear.
         */
        private void drawAltRouteLines(Canvas canvas, boolean zoomOrPanDetected) {
            if (altRoutesResponse != null && TARoutes.isProfileRunning()) {
                Polylines[][] lines = new Polylines[altRoutesResponse.getRoutes().length][];
                for (int i = 0; i < altRoutesResponse.getRoutes().length; i++) {
                    lines[i] = altRoutesResponse.getRoutes()[i].getPolylines();

                    // needToCreateAltRoutePath clears the forcing flag when it reads it, so the
                    // flag is set again for every route but the last. That way each route in this
                    // same pass sees the rebuild request.
                    if (zoomOrPanDetected || needToCreateAltRoutePath()) {
                        altRoutePaths[i] = createPaths(lines[i]);

                        // keep rebuilding until every route has its paths
                        if (i + 1 < altRoutesResponse.getRoutes().length) {
                            enforceCreateAltRoutePathNextTime = true;
                        }
                    }

                    if (altRoutePaths[i] != null) {
                        for (int j = 0; j < altRoutePaths[i].length; j++) {
                            if (altRoutePaths[i][j] != null) {
                                Polylines line = lines[i][j];
                                line.setDisplay(line.getDisplay());

                                paint.setStrokeWidth(line.getWidth());
                                int colorWithoutAlpha = line.getColor();
                                // Scaled to 136 instead of 255, so a fully opaque line gets alpha
                                // 136, a bit over half.
                                int alpha = (int) (line.getTransparency() * 136f);
                                int colorWithAlpha = alpha << 24 | colorWithoutAlpha;
                                paint.setColor(colorWithAlpha);
                                canvas.drawPath(altRoutePaths[i][j], paint);
                            }
                        }
                    }
                }
            } else {
                // Dropped as soon as no profile is running, so alternate routes vanish when the
                // route stops.
                altRoutesResponse = null;
            }
        }

        /**
         * Records the map center, zoom and orientation that the paths built during this draw
         * correspond to.
         */
        private void saveCurrentMapState() {
            pathsMapCenter = map.getMapCenter();
            pathsZoomLevel = map.getZoomLevel();
            Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            pathsDeviceOrientation = d.getOrientation();
        }

        /**
         * Builds one Path per polyline for the visible area, keeping the input's indices;
         * off-screen or too-short lines get null. A null input gives an empty array, which clears
         * whatever was drawn before.
         */
        private Path[] createPaths(Polylines[] _lines) {
            int latSpan = map.getLatitudeSpan();
            int lonSpan = map.getLongitudeSpan();
            GeoPoint minPoint = new GeoPoint(pathsMapCenter.getLatitudeE6() - latSpan / 2, pathsMapCenter.getLongitudeE6() - lonSpan / 2);
            GeoPoint maxPoint = new GeoPoint(pathsMapCenter.getLatitudeE6() + latSpan / 2, pathsMapCenter.getLongitudeE6() + lonSpan / 2);


            Path[] createdPath;
            if (_lines != null) {
                createdPath = new Path[_lines.length];
                // The per-pixel degrees are refreshed before any line is offset, because they
                // depend on the current zoom and view size.
                calculateDiffPerPixel();

                for (int i = 0; i < _lines.length; i++) {
                    Polylines line = _lines[i];

                    GeoPoint[] points = line.getGeoPoints();
                    Path path = createPath(points, minPoint, maxPoint, true);
                    createdPath[i] = path;
                }
            } else {
                createdPath = new Path[0];
            }
            return createdPath;
        }

        /**
         * Builds a path only for at least two points with at least one point inside the view; the
         * whole polyline is then projected, including its off-screen parts. With adjustPoints it
         * first shifts the points sideways.
         */
        private Path createPath(GeoPoint[] points, GeoPoint minPoint, GeoPoint maxPoint, boolean adjustPoints) {
            Path path = null;
            // A single point or an off-screen line gives null, and the callers skip null entries.
            if (points != null && points.length >= 2 && arePointsInRect(points, minPoint, maxPoint)) {
                GeoPoint[] adjustedPoints = points;
                if (adjustPoints) {
                    adjustedPoints = calculatePointsNewPosition(points);
                }

                path = new Path();
                android.graphics.Point originP = new android.graphics.Point();
                android.graphics.Point nextP = new android.graphics.Point();

                // Projection turns each geographic point into pixels for the current map view.
                projection.toPixels(adjustedPoints[0], originP);
                path.moveTo(originP.x, originP.y);
                for (int j = 1; j < adjustedPoints.length; j++) {
                    projection.toPixels(adjustedPoints[j], nextP);
                    path.lineTo(nextP.x, nextP.y);
                }
            }
            return path;
        }

        /**
         * True if any point lies strictly inside the rectangle; a point exactly on an edge does
         * not count.
         */
        private boolean arePointsInRect(GeoPoint[] _points, GeoPoint _minPoint, GeoPoint _maxPoint) {
            if (_points != null) {
                for (int i = 0; i < _points.length; i++) {
                    if (_points[i].getLatitudeE6() > _minPoint.getLatitudeE6() && _points[i].getLatitudeE6() < _maxPoint.getLatitudeE6() && _points[i].getLongitudeE6() > _minPoint.getLongitudeE6() && _points[i].getLongitudeE6() < _maxPoint.getLongitudeE6())
                        return true;

                }
                return false;
            } else {
                return false;
            }
        }

        /**
         * One-shot flags: each needToCreate method returns true once and then clears its flag.
         */
        private boolean enforceCreatePathsNextTime = false;
        private boolean enforceCreateTrafficStatePathsNextTime = false;
        private boolean enforceCreateStoredRoutePathNextTime = false;
        private boolean enforceCreateAltRoutePathNextTime = false;

        /**
         * Returns true once after a forced rebuild, or while no paths exist yet.
         */
        private boolean needToCreatePaths() {
            if (enforceCreatePathsNextTime) {
                enforceCreatePathsNextTime = false;
                return true;
            } else {
                return paths == null; //true first time
            }
        }

        private boolean needToCreateTrafficStatePaths() {
            if (enforceCreateTrafficStatePathsNextTime) {
                enforceCreateTrafficStatePathsNextTime = false;
                return true;
            } else {
                return trafficStatePaths == null; //true first time
            }
        }

        private boolean needToCreateStoredRoutePath() {
            if (enforceCreateStoredRoutePathNextTime) {
                enforceCreateStoredRoutePathNextTime = false;
                return true;
            } else {
                return storedRoutePath == null;
            }
        }

        private boolean needToCreateAltRoutePath() {
            if (enforceCreateAltRoutePathNextTime) {
                enforceCreateAltRoutePathNextTime = false;
                return true;
            } else {
                return altRoutePaths == null; //true first time
            }
        }

        private AsyncTask<Object, Object, Object> zoomRefresherTask;

        /**
         * A zoom change starts a debounce and reports no movement. Paths keep their old shape
         * until 500 ms after the last observed level change, when the task forces a rebuild and a
         * redraw. A pan or rotation reports movement at once, and so does the one-shot
         * highway-toggle flag.
         */
        private boolean needToCreateAllPaths() {
            boolean zoomOrPanDetected;
            if (pathsZoomLevel != map.getZoomLevel()) {
                if (zoomRefresherTask != null) {
                    zoomRefresherTask.cancel(true);
                }

                // Cancelling the previous task interrupts its sleep, and AsyncTask does not call
                // onPostExecute for a cancelled task, so only the last zoom change in a burst
                // triggers a rebuild.
                zoomRefresherTask = new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... objects) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            //do nothing
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        try {
                            super.onPostExecute(o);
                            enforceCreatePathsNextTime = true;
                            enforceCreateTrafficStatePathsNextTime = true;
                            enforceCreateStoredRoutePathNextTime = true;

                            map.invalidate();
                        } catch (Throwable t) {
                            Log.e(TAContext.LOG_TAG, "Error updating map for zoom.", t);
                        }
                    }
                };

                zoomRefresherTask.execute();
                // The stale paths are drawn until the debounce fires. saveCurrentMapState records
                // the new level, so later draws at that level do not start another debounce.
                zoomOrPanDetected = false;
            } else if (!map.getMapCenter().equals(pathsMapCenter) ||
                    pathsDeviceOrientation != ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getOrientation()) {
                // A moved center or a rotated display makes the cached pixel paths wrong, so
                // everything is rebuilt.
                zoomOrPanDetected = true;
            } else {
                zoomOrPanDetected = false;
                // Consumes the flag set when highway traffic was switched on, so its paths are
                // rebuilt once.
                if (hwyTrafficPressed) {
                    hwyTrafficPressed = false;
                    zoomOrPanDetected = true;
                }
            }
            return zoomOrPanDetected;
        }

        /**
         * Shifts each point sideways to the right of the direction toward the next point, so the
         * two directions of one road draw apart. Steep segments (|slope| > 1) move 1 offset in
         * longitude and 2 in latitude, and flatter ones the reverse. The last point reuses the
         * previous segment's shift.
         */
        public GeoPoint[] calculatePointsNewPosition(GeoPoint[] _points) {
            double newLat = 0;
            double newLog = 0;
            // The initial slope of 100 makes a vertical first segment (xDiff 0) count as steep.
            // Later vertical segments keep the slope of the segment before them.
            double slope = 100;

            int coorSize = _points.length;
            GeoPoint[] polyPoint = new GeoPoint[coorSize];
            for (int i = 0; i < coorSize; i++) {
                if (i < coorSize - 1) {
                    double xDiff = ((double) _points[i].getLongitudeE6() - (double) _points[i + 1].getLongitudeE6()) / 1e6;
                    double yDiff = ((double) _points[i].getLatitudeE6() - (double) _points[i + 1].getLatitudeE6()) / 1e6;
                    if (xDiff != 0) {
                        slope = yDiff / xDiff;
                    }

                    // Example: a segment going north (yDiff < 0) shifts east (newLog positive),
                    // and one going east (xDiff < 0) shifts south (newLat negative), so both move
                    // to the travel direction's right. A zero diff keeps the previous segment's
                    // value for that axis.
                    if (slope > 1.0 || slope < -1.0) {
                        if (yDiff > 0) {
                            newLog = -(getLonDiff() * 1);
                        } else if (yDiff < 0) {
                            newLog = getLonDiff() * 1;
                        }

                        if (xDiff > 0) {
                            newLat = getLatDiff() * 2;
                        } else if (xDiff < 0) {
                            newLat = -(getLatDiff() * 2);
                        }
                    } else {
                        if (yDiff > 0) {
                            newLog = -(getLonDiff() * 2);
                        } else if (yDiff < 0) {
                            newLog = getLonDiff() * 2;
                        }

                        if (xDiff > 0) {
                            newLat = getLatDiff() * 1;
                        } else if (xDiff < 0) {
                            newLat = -(getLatDiff() * 1);
                        }
                    }
                }

                // Degree offsets are turned back into microdegrees; the cast truncates toward
                // zero.
                int lat = _points[i].getLatitudeE6() + (int) (newLat * 1e6);
                int log = _points[i].getLongitudeE6() + (int) (newLog * 1e6);

                GeoPoint newTrackRoutePoint = new GeoPoint(lat, log);
                polyPoint[i] = newTrackRoutePoint;
            }

            return polyPoint;
        }

        /**
         * A longitude span of 200,000 microdegrees over an 800-pixel map is 0.2 / 800 = 0.00025
         * degrees per pixel. Until the first createPaths call with lines these stay 0, which gives
         * no shift.
         */
        private void calculateDiffPerPixel() {
            _lonDiffPerPixel = Math.abs((map.getLongitudeSpan() / 1e6) / (double) map.getWidth());
            _latDiffPerPixel = Math.abs((map.getLatitudeSpan() / 1e6) / (double) map.getHeight());
        }

        /**
         * Per-pixel degrees times the absolute lineOffset, so a negative setting shifts the same
         * way as a positive one: 0.00025 × 3 = 0.00075 degrees.
         */
        private double getLatDiff() {
            return _latDiffPerPixel * Math.abs(TAConfigurations.getConfigurations().getDouble("lineOffset"));
        }

        private double getLonDiff() {
            return _lonDiffPerPixel * Math.abs(TAConfigurations.getConfigurations().getDouble("lineOffset"));
        }
    }

    /**
     * Runs on a worker thread started in onActivityResult. It sends the matches with the position,
     * or -1, -1 when the position is invalid, and plays the alerts from the reply. On a 503 reply
     * it waits 5 seconds and calls itself again until the user cancels or another reply arrives.
     */
    protected synchronized void runVoiceSearchResults(ArrayList<String> matches) {
        String checkSearchTrafficResult = "";
        boolean localCancelSearch = false;

        try {
            if (CurrentPosition.isValid()) {
                checkSearchTrafficResult = ServerDelegate.getTrafficFromSearch(CurrentPosition.getCurrentPoint().getLat(), CurrentPosition.getCurrentPoint().getLog(), matches);
            } else {
                checkSearchTrafficResult = ServerDelegate.getTrafficFromSearch(-1, -1, matches);
            }

            // cancelSearch is copied after the request returns, so a cancel pressed while the
            // request was in flight drops the result.
            localCancelSearch = cancelSearch;

        } catch (Throwable t) {
            // On any failure the progress dialog closes, the no-match clip plays, and the method
            // returns.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            String mp3Name = TAConfigurations.getConfigurations().getString("VoiceSearchNoMatchMp3");
            if (mp3Name == null || mp3Name.equals("")) {
                mp3Name = "welcome_mute.mp3";
            }
            try {
                TAAlerts.addClipToClipsStack(TAAlerts.getAlert(mp3Name));
            } catch (TAException e) {
                e.printStackTrace();
            }

            Log.e(TAContext.LOG_TAG, "Error getting traffic via voice search!", t);
            return;
        }

        if (localCancelSearch) {
            return;
        }

        if (checkSearchTrafficResult == null || "".equals(checkSearchTrafficResult)) {
            return;
        }

        Gson gson = new Gson();

        // The reply is a JSON TrafficState: alerts on success, or an error with a code.
        searchedTrafficState = gson.fromJson(checkSearchTrafficResult, TrafficState.class);

        TrafficState.Alerts alerts = searchedTrafficState.getAlerts();
        TrafficState.Error error = searchedTrafficState.getError();

        // The result is dropped when the app is not in the foreground or while a call is ringing
        // or active.
        if (!TAContext.isInForground()) {
            return;
        }

        int phoneState = ((TelephonyManager) TAContext.getAppContext().getSystemService(Context.TELEPHONY_SERVICE)).getCallState();
        if (phoneState != TelephonyManager.CALL_STATE_IDLE) {
            return;
        }

        // No error
        if (error == null) {
            // Success: the dialog closes, the input and output are logged, and the alerts play. If
            // none of them plays, the no-match clip plays instead.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // For matches "north main" and "nor main" the input line reads "(0) north main (1) nor
            // main ". At most the first four matches are logged.
            voiceSearchLog += "INPUT\n==========\n";
            for (int i = 0; i < matches.size() && i < 4; i++) {
                voiceSearchLog += "(" + i + ") " + matches.get(i) + " ";
            }

            voiceSearchLog += "\n";
            voiceSearchLog += "OUTPUT\n==========\n";

            // With at least three "mp3" keys in the raw JSON, the text between them up to the
            // next "id" is logged; a reply with fewer logs no output text.
            String[] mp3Strings = checkSearchTrafficResult.split("\"mp3\"");
            voiceSearchLog += (mp3Strings.length > 3 ? mp3Strings[1] + mp3Strings[2] + mp3Strings[3].split("\"id\"")[0] : "") + "\n\n";

            // processAlerts returns false when nothing was played, and then the no-match clip
            // plays.
            boolean statusFlag = TAAlerts.processAlerts(alerts, true, false);
            if (!statusFlag) {
                String mp3Name = TAConfigurations.getConfigurations().getString("VoiceSearchNoMatchMp3");
                if (mp3Name == null || mp3Name.equals("")) {
                    mp3Name = "welcome_mute.mp3";
                }
                try {
                    TAAlerts.addClipToClipsStack(TAAlerts.getAlert(mp3Name));
                } catch (TAException e) {
                    e.printStackTrace();
                }
            }

            clear = false;
            // A new one-shot Timer sets clear 60 seconds after each successful search.
            new Timer().schedule(new ClearSearchedTrafficPaths(), 60 * 1000);
        }
        // Error presented
        else {
            // A 404 means the search matched nothing, so the no-match clip plays.
            if (error.getCode().equalsIgnoreCase("404")) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                String mp3Name = TAConfigurations.getConfigurations().getString("VoiceSearchNoMatchMp3");
                if (mp3Name == null || mp3Name.equals("")) {
                    mp3Name = "welcome_mute.mp3";
                }
                try {
                    TAAlerts.addClipToClipsStack(TAAlerts.getAlert(mp3Name));
                } catch (TAException e) {
                    e.printStackTrace();
                }
            }
            // Server down mp3
            else if (error.getCode().equalsIgnoreCase("503")) {
                // A 503 plays the server's error alerts once per search and then retries. The
                // progress dialog stays up across the retries.
                if (!isSearchingTrafficClipPlayed) {
                    isSearchingTrafficClipPlayed = true;
                    TAAlerts.processErrorAlerts(error);
                }

                try {
                    // The pause runs on this worker thread and spaces the retries 5 seconds apart.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                }
                // Each 503 adds one level of recursion until the user cancels or a different reply
                // arrives.
                if (!cancelSearch) {
                    runVoiceSearchResults(matches); // invoke a new search
                }
            }
        }
    }

    /**
     * Returns true for every key, so the system never receives any key event from this screen,
     * including keys with no case here.
     */
    public boolean onKeyDown(int keycode, KeyEvent event) {
        switch (keycode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Steps the DTMF and music streams by one each. setProgress then fires
                // onProgressChanged when the value changes, which sets both streams to the DTMF
                // level, so DTMF at 5 becomes 6 and music also ends at 6.
                audioManager.setStreamVolume(AudioManager.STREAM_DTMF, audioManager.getStreamVolume(AudioManager.STREAM_DTMF) + 1, 0);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, 0);
                volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_DTMF));
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.setStreamVolume(AudioManager.STREAM_DTMF, audioManager.getStreamVolume(AudioManager.STREAM_DTMF) - 1, 0);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1, 0);
                volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_DTMF));
                break;

            case KeyEvent.KEYCODE_SEARCH:
                if (TAConfigurations.getConfigurations().getBoolean("isVoiceSearchEnabled")) {
                    startVoiceRecognitionActivity();
                }
                break;

            case KeyEvent.KEYCODE_BACK:
                Utilities.addUiEvent("V08B010");
                finish();
                break;
        }
        // Keys with no case are consumed too, with no effect.
        return true;
    }

    /**
     * Binds the seek bar to the DTMF volume range. Moving it sets both the DTMF and music streams
     * to the same index, and only the end of a drag is logged.
     */
    public void initVolumeControls() {
        try {
            volumeSeekbar = (SeekBar) findViewById(R.id.sb_volume_rocker);

            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The seek bar runs from 0 to DTMF's maximum, so its progress can be passed straight
            // to setStreamVolume.
            volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF));
            volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_DTMF));

            volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {
                    Utilities.addUiEvent("V06S01");
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // This also fires for programmatic setProgress calls, such as those from onKeyDown
                // and onResume.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    audioManager.setStreamVolume(AudioManager.STREAM_DTMF, progress, 0);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the drive-mode layout, hides the map content and the footer, and cancels the
     * countdown, which has nothing left to do in drive mode.
     */
    private void forceDriveMode() {
        updateNowPlaying();

        if (TARoutes.getRunningProfileName().equalsIgnoreCase("")){
            ((TextView) findViewById(R.id.TextViewRouteDescription)).setText("No route selected");
        } else{
            ((TextView) findViewById(R.id.TextViewRouteDescription)).setText(TARoutes.getRunningProfileName());
        }

        findViewById(R.id.btn_map_mode).setVisibility(View.INVISIBLE);
        findViewById(R.id.driveModeON).setVisibility(View.VISIBLE);
        // Hiding the content with GONE leaves the drive layout the whole space, and draw skips all
        // map drawing while driveModeON is shown.
        findViewById(R.id.content).setVisibility(View.GONE);
        findViewById(R.id.footer).setVisibility(View.GONE);

        if (TARoutes.isProfileRunning()) {
            ((TextView) findViewById(R.id.TextViewRouteDescription)).setText(TARoutes.getRunningProfileName());
        }

        // Map-mode actions restart the countdown when the user returns to map mode.
        driveModeTimer.cancel();
    }

    /**
     * Shows the map content, hides the drive-mode layout and footer, and restarts the inactivity
     * countdown so the screen can return to drive mode later.
     */
    private void forceMapMode() {
        updateNowPlaying();

        findViewById(R.id.btn_map_mode).setVisibility(View.VISIBLE);
        findViewById(R.id.driveModeON).setVisibility(View.GONE);
        findViewById(R.id.content).setVisibility(View.VISIBLE);
        findViewById(R.id.footer).setVisibility(View.GONE);

        if (TARoutes.isProfileRunning()) {
            ((TextView) findViewById(R.id.TextViewRouteDescription)).setText(TARoutes.getRunningProfileName());
        }

        // Place the route description to the left of the map mode button
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((TextView) findViewById(R.id.TextViewRouteDescription)).getLayoutParams();
        // The rule keeps the route label from overlapping the drive-mode button shown in map mode.
        params.addRule(RelativeLayout.LEFT_OF, R.id.btn_map_mode);
        ((TextView) findViewById(R.id.TextViewRouteDescription)).setLayoutParams(params);

        // Restart the timer
        driveModeTimer.start();
    }

    private void startReportTraffic() {
        try {
            Intent intent = new Intent(TAContext.getAppContext(), ReportActivity.class);
            startActivity(intent);
        } catch (Throwable t) {
            GUIUtilities.showError("Error initiating Report Activity!", t);
        }
    }

    /**
     * Request code 1 opens the routes screen. onActivityResult reacts to its result codes 13, 14
     * and 15 without checking the request code.
     */
    private void startRoutes() {
        try {
            Intent intent = new Intent();
            intent.setClassName(getBaseContext(), RoutesActivity.class.getName());
            startActivityForResult(intent, 1);
        } catch (Throwable t) {
            GUIUtilities.showError("Error going to routes screen!", t);
        }
    }

    private void startDestinations() {
    }

    /**
     * Both screens' record buttons are passed to GUIUtilities.recordClicked.
     */
    private void startRecording() {
        try {
            GUIUtilities.recordClicked(recordButtonInMap, RoutesActivity.recordButtonInRoutes, null);
        } catch (Throwable t) {
            GUIUtilities.showError("Error executing record/stop!", t);
        }
    }

    private void showWhatsNew() {
        Intent intent = new Intent(TAContext.getAppContext(), WhatsNewActivity.class);
        startActivity(intent);
    }

    private void showTutorial() {
        Intent intent = new Intent(TAContext.getAppContext(), TutorialActivity.class);
        startActivity(intent);
    }

    private void showVoiceRecord() {
        Intent intent = new Intent(TAContext.getAppContext(), VoiceRecorderActivity.class);
        startActivity(intent);
    }

    /**
     * The maps library's MapActivity requires this method; false reports that no route is being
     * displayed.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Stops the inactivity countdown, saves the last position for the next onCreate, and stores a
     * snapshot of the map view in TAContext.
     */
    @Override
    protected void onPause() {
        try {
            super.onPause();
            driveModeTimer.cancel();

            Point currentLocation = CurrentPosition.getCurrentPoint();
            // With no position yet, the previously saved LastLat and LastLon are kept.
            if (currentLocation != null) {
                TAConfigurations.getConfigurations().setStrings(new String[] {"LastLat", "LastLon" }, new String[] { currentLocation.getLat() + "", currentLocation.getLog() + "" });
            }

            // A new snapshot replaces the old one each time. setBoundingBox and updateStoredRoute
            // later change it in place.
            State state = new State();
            state.mapCenter = map.getMapCenter();
            state.userRequestedRecenter = userRequestedRecenter;
            state.zoomLevel = map.getZoomLevel();
            state.hwyTrafficOn = hwyTrafficOn;
            TAContext.setMapActivityState(state);
        } catch (Throwable e) {
            GUIUtilities.showError("Error pausing activity.");
        }
    }

    @Override
    protected void onStop() {
        // Ends the session started in onResume and marks the main screen as stopped.
        super.onStop();
        ClickStreamV2.onEndSession(this);
        TAContext.mainScreenStopped();
    }


    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            // The null check covers the case where onCreate returned early or failed before
            // creating the listener.
            if (profileNameListener != null) {
                TARoutes.removeProfileNameListener(profileNameListener);
            }
            // The timers would otherwise keep updating and fetching for a screen that is gone,
            // and the listeners keep updating it and holding it in memory
            etaTimer.cancel();
            if (poisTimer != null) {
                poisTimer.cancel();
            }
            TALocationManager.getInstance().removeLocationListener(locationListener);
            TALocationManager.getInstance().removeLocationListener(noOpLocationListener);
            CurrentMediaPlayer.removeListener(nowPlayingListener);
            TrafficState.removeListener(pathOverlay.mjrHwyTrafficListener);
            TrafficState.removeListener(pathOverlay.trafficListener);
        } catch (Throwable e) {
            Log.e(TAContext.LOG_TAG, "Error destroying activity.");
        }
    }

    /**
     * Snapshot of the map view settings saved in TAContext by onPause.
     */
    class State {
        boolean userRequestedRecenter;
        GeoPoint mapCenter;
        int zoomLevel;
        boolean hwyTrafficOn;
    }

    /**
     * Plays the instructions clip during the first three sessions (counter 0, 1 and 2; the stored
     * count then reaches 3), then opens the system speech recognizer. The 3.5-second sleep on the
     * calling thread gives the clip a head start before the recognizer appears.
     */
    private void startVoiceRecognitionActivity() {
        int voiceSearchCounter = TAConfigurations.getConfigurations().getInt("VoiceSearchSessionCount");

        // The count is saved in the configuration, so the limit of three holds across launches.
        if (!isVoiceSearchInstructionsClipPlayed && voiceSearchCounter < 3) {
            String mp3Name = TAConfigurations.getConfigurations().getString("VoiceSearchInstructionsMp3");
            if (mp3Name == null || mp3Name.equals("")) {
                mp3Name = "welcome_mute.mp3";
            }
            try {
                TAAlerts.addClipToClipsStack(TAAlerts.getAlert(mp3Name));
                isVoiceSearchInstructionsClipPlayed = true;

                voiceSearchCounter++;
                TAConfigurations.getConfigurations().setString("VoiceSearchSessionCount", Integer.toString(voiceSearchCounter));
            } catch (TAException e) {
                e.printStackTrace();
            }

            try {
                Thread.sleep(3500);
            } catch (InterruptedException e) {

            }
        }
        // The web-search language model suits short phrases. The prompt tells the user to say a
        // direction and a street name.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say: [Direction] and [Street Name]");
        startActivityForResult(intent, REQUEST_CODE);

        // Each recognizer session starts with a fresh 503 flag and no dialog, so onActivityResult
        // builds a new dialog.
        isSearchingTrafficClipPlayed = false;
        progressDialog = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-registers this screen as current and the main screen as started, as onResume does,
        // because a result can arrive before onResume runs.
        TAContext.setCurrentActivity(this);
        TAContext.mainScreenStarted();

        // The recognizer returns its candidate phrases, best first, under EXTRA_RESULTS, and they
        // are all sent to the server.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) { // Voice search
            final ArrayList<String> matches = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);


            // Cancellation dialog
            if (progressDialog == null) {
                // The dialog is not cancelable by back or outside touch. Its Cancel button closes
                // it and sets cancelSearch, which the worker checks after its request and before
                // each retry.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Searching traffic. Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        cancelSearch = true;
                    }
                });

                progressDialog.show();
            }
            // cancelSearch is reset on the worker before the search starts, so a cancel from an
            // earlier search does not carry over.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    cancelSearch = false;
                    runVoiceSearchResults(matches);
                }
            });
            t.start();
        } else if (resultCode == 13 || resultCode == 14 || resultCode == 15) {
            // Tracking and highway traffic go off so the framing below stays in view.
            if (resultCode == 14 || resultCode == 15) {
                userRequestedRecenter = false;
                ((ToggleButton) findViewById(R.id.ImageButtonCenter)).setChecked(false);

                // Turn off the hwy traffic manually when coming back from routes mode
                if (((ToggleButton) findViewById(R.id.ToggleButtonHwyTraffic)).isChecked()) {
                    ((ToggleButton) findViewById(R.id.ToggleButtonHwyTraffic)).performClick();
                }

                // Starts the alternate-route search through the map-mode button's listener.
                if (resultCode == 15) {
                    ((Button) findViewById(R.id.ImageButtonGetAltRoute)).performClick();
                }

                // Frames the current route from its start and end and steps out one zoom level.
                // Without a route, the null dereference falls back to the city view.
                try {
                    double startLatitude = TARoutes.getCurrentRoute().getStartPoint().getLatitudeE6() / 1E6;
                    double startLongitude = TARoutes.getCurrentRoute().getStartPoint().getLongitudeE6() / 1E6;
                    double endLatitude = TARoutes.getCurrentRoute().getEndPoint().getLatitudeE6() / 1E6;
                    double endLongitude = TARoutes.getCurrentRoute().getEndPoint().getLongitudeE6() / 1E6;

                    GeoPoint gp = Utilities.getCenterGeoPointForRoute(startLatitude, startLongitude, endLatitude, endLongitude);

                    map.getController().setCenter(gp);

                    // Zoom the current running route to be able to see its start point & end point
                    int spanLat = Math.abs(TARoutes.getCurrentRoute().getStartPoint().getLatitudeE6() - TARoutes.getCurrentRoute().getEndPoint().getLatitudeE6());
                    int spanLog = Math.abs(TARoutes.getCurrentRoute().getStartPoint().getLongitudeE6() - TARoutes.getCurrentRoute().getEndPoint().getLongitudeE6());
                    map.getController().zoomToSpan(spanLat, spanLog);
                    map.getController().zoomOut();
                } catch (NullPointerException e) {
                    map.getController().setZoom(TAConfigurations.getConfigurations().getInt("Zoom-MjrHwy"));
                    map.getController().setCenter(new GeoPoint((int) (TAConfigurations.getConfigurations().getDouble("CityLat") * 1e6),
                            (int) (TAConfigurations.getConfigurations().getDouble("CityLon") * 1e6)));
                }

                forceMapMode();
            }

            // Tips dialog
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            // The tips prompt is built for all three codes but shown only while
            // ShowNotificationPrompt is true, and "No" sets it to false.
            alert.setTitle("Tips");
            alert.setMessage("Would you like to add personal traffic notification to this route?");
            alert.setCancelable(false);
            alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Saved in the configuration, so the prompt stays off across launches.
                    TAConfigurations.getConfigurations().setString("ShowNotificationPrompt", "false");

                    dialog.dismiss();
                }
            });
            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(TAContext.getAppContext(), NotificationCentreAddOrEditActivity.class);

                    NotificationData notification = new NotificationData();

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    String timestamp = sdf.format(new Date());

                    notification.setAppVersion(TAContext.getAppVersion());
                    // The name joins the running profile's name with "#schedule-" and a 14-digit
                    // timestamp in the yyyyMMddHHmmss pattern.
                    notification.setName(TARoutes.getRunningProfileName() + "#schedule-" + timestamp);
                    notification.setDeviceId(TAContext.getHashedDeviceID());
                    notification.setRouteName(TARoutes.getRunningProfileName());
                    notification.setProfileId(TARoutes.getRunningProfileID());
                    notification.setActive(true);

                    intent.putExtra("notificationObject", notification);
                    intent.putExtra("isAddingRunningRoute", true);

                    startActivity(intent);
                }
            });

            // With the setting false, the builder is discarded without showing.
            if (TAConfigurations.getConfigurations().getBoolean("ShowNotificationPrompt")) {
                alert.create().show();
            }
        } else if (resultCode == RESULT_OK && requestCode == 1616) {
            userRequestedRecenter = false;
            ((ToggleButton) findViewById(R.id.ImageButtonCenter)).setChecked(false);
            map.getController().setZoom(TAConfigurations.getConfigurations().getInt("Zoom-MjrHwy"));
            map.getController().setCenter(new GeoPoint((int) (TAConfigurations.getConfigurations().getDouble("CityLat") * 1e6),
                    (int) (TAConfigurations.getConfigurations().getDouble("CityLon") * 1e6)));
            map.invalidate();
            forceMapMode();
        }
    }

    /**
     * Runs once on its Timer's thread, 60 seconds after a successful voice search, and only sets
     * the clear flag.
     */
    class ClearSearchedTrafficPaths extends TimerTask {

        @Override
        public void run() {
            clear = true;
        }

    }
}
