/*
 * Decides on each launch where the app goes next and finishes itself on every path it completes.
 * onCreate first handles geofence notification actions, or goes straight to the start screen when
 * the app context is already set. Otherwise it sets up TAContext, the window and the preferences,
 * checks location services, reads an optional google.navigation intent URI and picks a city
 * configuration. The city is auto-detected from a coverage box, taken from the last saved city or
 * picked in a dialog. showSplashScreen then refreshes configurations, starts the highway timer and
 * hands off to GetStartedActivity, or to MapActivity when a notification message is attached.
 */
package com.ixbenix.rock95.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class WelcomeActivity extends Activity {

    /**
     * Static handle to the default shared preferences; it is assigned only on the onCreate path
     * where location services are enabled.
     */
    public static SharedPreferences mySettings;
    /**
     * Splash image file name read in changeSplashImage; kept as a field because the background
     * download thread reads it.
     */
    String pngName = "";
    private Context context;
    /**
     * Set from a google.navigation intent URI in onCreate and forwarded by goToMapActivity to
     * MapActivity and RouteFinderActivity.
     */
    private boolean isFromGoogleMaps;
    /**
     * Latitude and longitude are the text before and after the comma of the URI's "ll" parameter;
     * the destination is its "q" parameter.
     */
    private String latFromGoogleMaps;
    private String logFromGoogleMaps;
    private String destFromGoogleMaps;

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume opens a click-stream session, and onStop closes it.
        ClickStreamV2.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ClickStreamV2.onEndSession(this);
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // Back is consumed by returning true, so it cannot leave this screen; every other key
        // returns false, reporting it unhandled.
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK: {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Stored before anything else so that the toast and the intents built later can use it.
        context = this;
        try {
            super.onCreate(savedInstanceState);

            // Clears an exiting-app flag left set by an earlier exit, at the start of each launch.
            if (GUIUtilities.isExitingApp()) {
                GUIUtilities.setExitingApp(false);
            }

            // Any intent with an action takes this branch; only ExitTA returns early, while
            // EnterTA and other actions fall through to full initialisation.
            if (getIntent().getAction() != null) {
                TAContext.setAppContext(getApplicationContext());
                // "ExitTA" sets the app context on the line above, so the exitApp branch is the
                // one normally taken; this screen closes as well.
                if (getIntent().getAction().equalsIgnoreCase("ExitTA")) {
                    ClickStreamV2.logEvent("Geofence - [Geofence notification exit app]");
                    Log.d("Geofence Detection", "add click stream event: Geofence - [Geofence notification exit app]");
                    if (TAContext.getAppContext() != null) {
                        GUIUtilities.exitApp();
                        finish();
                    } else {
                        finish();
                    }
                    return;
                } else if (getIntent().getAction().equalsIgnoreCase("EnterTA")) {
                    ClickStreamV2.logEvent("Geofence - [Geofence notification enter app]");
                    Log.d("Geofence Detection", "add click stream event: Geofence - [Geofence notification enter app]");
                }
            } else {
                // App context already exists: go straight to the start screen
                if (TAContext.getAppContext() != null) {
                    goToGetStartedActivity();
                    return;
                }
            }

            // Dialogs in selectCity and showGPSSettings are built on
            // TAContext.getCurrentActivity(), so this must run before them.
            TAContext.setCurrentActivity(this);
            TAContext.setAppContext(getApplicationContext());

            // Must come before setContentView, which is called further down.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Together with FLAG_SHOW_WHEN_LOCKED this lets the screen appear over the lock
            // screen.
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

            // With location services off nothing else is initialised and no layout is set; a toast
            // asks for a restart and this screen closes.
            if (!Utilities.checkLocationServicesEnabled(context)) {
                Toast.makeText(context,
                        "Restart application after turning Location Services ON",
                        Toast.LENGTH_LONG).show();
                finish();
            } else {

                try {
                    // A failed init is only printed; start-up still goes on to load the layout and
                    // read configuration.
                    TAContext.init(getApplicationContext(), this);
                } catch (TAException e) {
                    e.printStackTrace();
                }

                setContentView(R.layout.layout_welcome);

                // While this screen is in front, the volume keys adjust the DTMF stream.
                setVolumeControlStream(android.media.AudioManager.STREAM_DTMF);

                mySettings = PreferenceManager.getDefaultSharedPreferences(this);

                // Reset first so that an intent without map data leaves it false.
                isFromGoogleMaps = false;
                // A missing data URI or query parameter throws NullPointerException, which is
                // swallowed; values set before the throw keep them. For example, ll "43.65,-79.38"
                // gives latitude "43.65" and longitude "-79.38".
                try {
                    Intent intent = getIntent();
                    Log.d("debug", "intent=" + intent.toString());
                    Uri data = intent.getData();
                    isFromGoogleMaps = data.getScheme().equalsIgnoreCase("google.navigation");
                    latFromGoogleMaps = data.getQueryParameter("ll").split(",")[0];
                    logFromGoogleMaps = data.getQueryParameter("ll").split(",")[1];
                    destFromGoogleMaps = data.getQueryParameter("q");
                    Log.d("debug", "isFromGoogleMaps=" + isFromGoogleMaps);
                    Log.d("debug", "lat=" + latFromGoogleMaps);
                    Log.d("debug", "log=" + logFromGoogleMaps);
                    Log.d("debug", "q=" + destFromGoogleMaps);
                } catch (NullPointerException e) {

                }
                // In city mode push registration is skipped, and showSplashScreen waits for the
                // dialog whenever the city must be picked by hand.
                if (TAConfigurations.getConfigurations().getBoolean(
                        "SelectCityEnable")) { // If City
                    // specific
                    // configurations is
                    // enabled
                    if (CurrentPosition.getCurrentPoint() == null) {
                        // If Current location is null
                        if (TAConfigurations.getConfigurations()
                                .getString("SelectedCity")
                                .equalsIgnoreCase("")) {
                            // No current position and no saved city leave a manual choice as the
                            // only option.
                            selectCity();
                        } else {
                            // Load city specific configuration from last city picked
                            TAConfigurations.setCityConfigurations(
                                    TAConfigurations.getConfigurations().getString(
                                            "SelectedCity"), false);
                            showSplashScreen();
                        }
                    } else {
                        // Auto detect city based on location
                        String city = getCityNameBasedOnCurrentLocation(
                                TAConfigurations.getAvailableCities(), CurrentPosition.getCurrentPoint().getLat(),
                                CurrentPosition.getCurrentPoint().getLog());
                        // Null means no configured coverage box contains the position.
                        if (city != null) {
                            TAConfigurations.setCityConfigurations(city, false);
                            showSplashScreen();
                        } else {
                            selectCity();
                        }
                    }
                } else {
                    // Push registration runs only on API level 8 or later and only when the
                    // PushNotificationEnable feature flag is on; isPushNotificationEnabled then
                    // picks register or unregister.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                        if (TAConfigurations.getConfigurations().getBoolean("PushNotificationEnable")) {
                            if (TAConfigurations.getConfigurations().getBoolean(
                                    "isPushNotificationEnabled"))
                                TAContext.registerC2DM();
                            else
                                TAContext.unregisterC2DM();
                        }
                    }
                    showSplashScreen();
                }
            }
        } catch (Throwable e) {
            // Catches every failure in onCreate; the nested try logs a failure of the error report
            // itself instead of throwing it.
            try {
                GUIUtilities.showError("Error starting the application!", e);
            } catch (Throwable e2) {
                Log.e(TAContext.LOG_TAG, "Error reporting error to user: "
                        + e.getMessage(), e2);
            }
        }
    }

    /**
     * Builds four keys per city, such as cityName + "_Coverage-MinLat", and returns the first
     * city, in array order, whose box contains the point. Overlapping boxes resolve to the earlier
     * city, and an empty array returns null.
     */
    private String getCityNameBasedOnCurrentLocation(String[] cities, double c_lat, double c_log) {
        for (String cityName : cities) {
            double cityminlat = TAConfigurations.getConfigurations().getDouble(cityName + "_Coverage-MinLat");
            double citymaxlat = TAConfigurations.getConfigurations().getDouble(cityName + "_Coverage-MaxLat");
            double cityminlog = TAConfigurations.getConfigurations().getDouble(cityName + "_Coverage-MinLog");
            double citymaxlog = TAConfigurations.getConfigurations().getDouble(cityName + "_Coverage-MaxLog");

            if (isLocationInCity(c_lat, c_log, cityminlat, citymaxlat, cityminlog, citymaxlog)) {
                return cityName;
            }
        }
        return null;
    }

    /**
     * Minimum bounds are inclusive and maximum bounds exclusive: with MinLat 43.5 and MaxLat 43.9,
     * a latitude of 43.5 is inside and 43.9 is outside, so boxes that share an edge do not both
     * match.
     */
    private boolean isLocationInCity(double currentLat, double currentLog, double minLat, double maxLat, double minLog, double maxLog) {
        return minLat <= currentLat && currentLat < maxLat &&
                minLog <= currentLog && currentLog < maxLog;
    }

    /**
     * The dialog cannot be cancelled, so a city must be picked. The chosen index is looked up in a
     * second getAvailableCities() call, which must return the cities in the same order as the list
     * shown.
     */
    private void selectCity() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TAContext.getCurrentActivity());
        builder.setTitle("Select a City");
        builder.setCancelable(false);
        builder.setItems(TAConfigurations.getAvailableCities(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                TAConfigurations.setCityConfigurations(TAConfigurations.getAvailableCities()[item], false);
                showSplashScreen();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Requests a configuration update with -1.0 for both coordinates, starts the highway timer and
     * leaves the screen. In city mode it is reached only after setCityConfigurations has run.
     */
    protected void showSplashScreen() {
        TAConfigurations.getConfigurations().updateConfigsFromServer(-1.0, -1.0);
        TrafficState.startHwyTimer();
        goToGetStartedActivity();
    }

    /**
     * Strips the extension at the first dot (not at index 0) and looks the rest up as a bundled
     * drawable; "splash_v2.png" becomes "splash_v2". getIdentifier returns 0 when there is no such
     * drawable.
     */
    private void changeSplashImage(String imgName) {
        ImageView splashImageView = (ImageView) findViewById(R.id.SplashImageView);
        pngName = TAConfigurations.getConfigurations().getString(imgName);
        Log.d("debug", "pngName = " + pngName);

        String resourceName = pngName;
        int dotIndex = pngName.indexOf('.');
        if (dotIndex > 0) {
            resourceName = resourceName.substring(0, dotIndex);
        }

        int pngNameResourceId =
                getBaseContext().getResources().getIdentifier(resourceName, "drawable", getBaseContext().getPackageName());

        Log.d("debug", "getPackageName() = " + getPackageName());
        Log.d("debug", "pngNameResourceId = " + pngNameResourceId);

        if (pngNameResourceId != 0) {
            Log.d("debug", "show stored splash screen...");
            splashImageView.setImageResource(pngNameResourceId);
        } else {

            // Not a bundled drawable: use the downloaded copy or fetch it in the background

            File downloadedFile = new File(getFilesDir(), pngName);
            // The default splash is shown while the file downloads; the downloaded copy is
            // displayed only by a later call that finds the file present.
            if (!downloadedFile.exists()) {
                Log.d("debug", pngName + " doesn't exist, downloading splash screen in bg...");
                splashImageView.setImageResource(R.drawable.rock95_splash_screen);
                Thread downloadThread = new Thread() {
                    public void run() {
                        try {
                            InternetUtilities.ensureFileDownloaded(pngName, InternetUtilities.FILE_TYPE.PNG);
                        } catch (Throwable ioe) {
                            new TAException("Couldn't download splash screen: "
                                    + pngName, ioe);
                            return;
                        }
                    }
                };
                downloadThread.start();
            } else {
                Log.d("debug", "downloadedFile.isFile() = " + downloadedFile.isFile());
                Log.d("debug", "downloadedFile.length() in bytes = " + downloadedFile.length());
                Log.d("debug", "showing downloaded splash screen...");
                // BitmapFactory.decodeFile returns null when the file cannot be decoded, which
                // leaves the image view empty.
                Bitmap bitmap = BitmapFactory.decodeFile(downloadedFile.getAbsolutePath());
                splashImageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * With no connectivity an error is shown and the screen stays put; otherwise it continues to
     * the start screen.
     */
    private void splashFinished() throws TAException {

        // The application must not be started without an internet connection

        boolean hasInternetConnection = InternetUtilities.hasInternetConnectivity();

        if (!hasInternetConnection) {
            GUIUtilities.showError(
                    "No Internet Connection. A connection to the internet is required to use the application!",
                    true);
        } else {
            goToGetStartedActivity();
        }
    }

    /**
     * Both buttons end in goToGetStartedActivity; Yes also opens the system location settings
     * screen.
     */
    private void showGPSSettings() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                TAContext.getCurrentActivity());

        String message = "This application requires your location services to be active. Show location settings?";

        builder.setMessage(message)
                .setTitle("GPS is disabled")
                .setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                goToGetStartedActivity();
                                Intent myIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(myIntent);
                            }
                        })
                .setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                dialog.cancel();
                                goToGetStartedActivity();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void goToGetStartedActivity() {
        // A tapped push notification opens the map, which shows its alert
        if (getIntent().hasExtra("notificationMessage")) {
            goToMapActivity();
            return;
        }
        // Finishing removes this screen from the back stack once the start screen is launched.
        Intent getStartedIntent = new Intent(context, GetStartedActivity.class);
        startActivity(getStartedIntent);
        finish();
    }

    /**
     * Forwards the notification extras and any map data to MapActivity, then starts
     * RouteFinderActivity on top when the launch came from a navigation URI.
     */
    private void goToMapActivity() {
        Intent myIntent = new Intent(TAContext.getCurrentActivity(),
                MapActivity.class);

        // CLEAR_TOP with SINGLE_TOP reuses a running MapActivity; setFlags in either notification
        // branch replaces both with EXCLUDE_FROM_RECENTS alone.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);



        // Intent coming from notification
        if (getIntent().hasExtra("notificationProfileId")) {
            myIntent.putExtra("notificationProfileId", getIntent().getStringExtra("notificationProfileId"));
            myIntent.putExtra("notificationRouteName", getIntent().getStringExtra("notificationRouteName"));
            // A missing favourite extra is passed on as false.
            myIntent.putExtra("notificationIsFavourite", getIntent().getBooleanExtra("notificationIsFavourite", false));
            myIntent.putExtra("notificationTravelTime", getIntent().getStringExtra("notificationTravelTime"));
            myIntent.putExtra("notificationMessage", getIntent().getStringExtra("notificationMessage"));
            myIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        // Intent coming from a push notification
        else if (getIntent().hasExtra("notificationMessage")) {
            myIntent.putExtra("notificationMessage", getIntent().getStringExtra("notificationMessage"));
            myIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        // Always put, so MapActivity gets false for ordinary launches.
        myIntent.putExtra("isFromGoogleMaps", isFromGoogleMaps);
        startActivity(myIntent);
        // Started after MapActivity, so the route finder opens above the map with the coordinates
        // and destination taken from the URI.
        if(isFromGoogleMaps)
        {
            Intent myIntent1 = new Intent(TAContext.getCurrentActivity(),
                    RouteFinderActivity.class);

            myIntent1.putExtra("isFromGoogleMaps", isFromGoogleMaps);
            myIntent1.putExtra("latFromGoogleMaps", latFromGoogleMaps);
            myIntent1.putExtra("logFromGoogleMaps", logFromGoogleMaps);
            myIntent1.putExtra("destFromGoogleMaps", destFromGoogleMaps);

            startActivity(myIntent1);
        }
        finish();
    }
}
