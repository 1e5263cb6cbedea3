package com.ixbenix.rock95.android;

import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;

/**
 * Lazily created singleton; the first getInstance call connects to location services using
 * TAContext's app context.
 */
public class TALocationManager implements
												GooglePlayServicesClient.ConnectionCallbacks,
												GooglePlayServicesClient.OnConnectionFailedListener,
												LocationListener{
	
	private static TALocationManager INSTANCE = null;
	
	LocationClient mLocationClient;	
	
	LocationRequest mLocationRequest;
	
	boolean mUpdatesRequested ;
	
	private ArrayList<TALocationListener> locationListeners = new ArrayList<TALocationListener>();
	
	// Milliseconds per second
    private static final int MILLISECONDS_PER_SECOND = 1000;
    // Update frequency in seconds
    public static final int UPDATE_INTERVAL_IN_SECONDS = 5;
    // Update frequency in milliseconds
    private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
    // The fastest update frequency, in seconds
    private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
    // A fast frequency ceiling in milliseconds
    private static final long FASTEST_INTERVAL =	MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;
    
	public interface TALocationListener {
		public void locationUpdated(Location location);		
	}
	
	public TALocationManager(){
		mLocationRequest = LocationRequest.create();
		
		// Use high accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Set the update interval to 5 seconds
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        // Set the fastest update interval to 1 second
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
		
        //Create a new location client, using the enclosing class to handle callbacks.
        mLocationClient = new LocationClient(TAContext.getAppContext(), this, this);
        
        // Start with updates turned on
        mUpdatesRequested = true;   
        
        mLocationClient.connect();
	}
	
	public void addLocationListener(TALocationListener _listener){
		locationListeners.add(_listener);
	}
	
	public void removeLocationListener(TALocationListener _listener){
		locationListeners.remove(_listener);
	}
	
	/**
	 * Not synchronized, so concurrent first calls could each create a client.
	 */
	public static TALocationManager getInstance(){
		if(INSTANCE == null)
			INSTANCE = new TALocationManager();
		
		return INSTANCE;
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Toast.makeText(TAContext.getAppContext(), "Connection failed. Re-trying...", Toast.LENGTH_SHORT).show();
		
		//Create a new location client, using the enclosing class to handle callbacks.
		
		mLocationRequest = LocationRequest.create();
		
		// Use high accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Set the update interval to 5 seconds
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        // Set the fastest update interval to 1 second
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        
        mLocationClient = new LocationClient(TAContext.getAppContext(), this, this);
        // Start with updates turned on
        mUpdatesRequested = true;
        mLocationClient.connect();
	}

	@Override
	public void onConnected(Bundle dataBundle) {
		Toast.makeText(TAContext.getAppContext(), "Connected.", Toast.LENGTH_SHORT).show();
		
		// If already requested, start periodic updates
        if (mUpdatesRequested) {
        	// Updates are requested at a 5 s interval, while deliveries may come as fast as every
        	// 1 s.
        	mLocationClient.requestLocationUpdates(mLocationRequest, this);
        }
        
	}

	@Override
	public void onDisconnected() {
		Toast.makeText(TAContext.getAppContext(), "Disconnected. Reconnecting...", Toast.LENGTH_SHORT).show();
		
		//Create a new location client, using the enclosing class to handle callbacks.
		mLocationRequest = LocationRequest.create();
		// Use high accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Set the update interval to 5 seconds
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        // Set the fastest update interval to 1 second
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        
        mLocationClient = new LocationClient(TAContext.getAppContext(), this, this);
        // Start with updates turned on
        mUpdatesRequested = true;
        mLocationClient.connect();
        
	}

	@Override
	public void onLocationChanged(Location location) {
		if(locationListeners != null){
			for(TALocationListener locationListener: locationListeners){
				CurrentPosition.setCurrentPosition(location);
		    	locationListener.locationUpdated(location);
			}
	    }
	}

}
