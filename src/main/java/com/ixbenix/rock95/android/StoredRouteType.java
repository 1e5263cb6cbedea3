/*
 * Holds a recorded route as a list of points together with a latitude and longitude bounding box.
 * recordPoint skips a point that lies closer than a configured minimum distance to the last stored
 * point, widens the bounding box, appends the point and notifies TARoutes. The getters turn stored
 * points and bounds into map GeoPoints.
 */
package com.ixbenix.rock95.android;

import com.google.android.maps.GeoPoint;

import java.io.Serializable;
import java.util.Vector;

public class StoredRouteType implements Serializable {
	/**
	 * Static, so recordPoint calls on different routes also wait on one shared lock.
	 */
	private static Object _lock = new Object();
	/**
	 * Read from configuration once, when the class is first loaded.
	 */
	private static int MINIMUM_RECORDING_DISTANCE = TAConfigurations.getConfigurations().getInt("MinimumRecordingDistance");
	private Vector<Point> _routeDataVector;
	private String _profileID;
	private String _name;
	private double _maxLon;
	private double _maxLat;
	private double _minLon;
	private double _minLat;
	
	
	public StoredRouteType() {
		_profileID = "";
		_name = "";
		_routeDataVector = new Vector<Point> ();
	}
		
	public StoredRouteType(String profileID, String name) {
		_profileID = profileID;
		_name = name;
		_routeDataVector = new Vector<Point> ();
		_maxLat=0.0;
		_maxLon=0.0;
		_minLat = 0.0;
		_minLon=0.0;
	}
	
	public StoredRouteType(String profileID, String name, Vector<Point> routeDataVector, double maxLat , double maxLon, double minLat, double minLon ) {
		_profileID = profileID;
		_name = name;
		_routeDataVector = routeDataVector;
		_maxLat = maxLat;
		_maxLon = maxLon;
		_minLat = minLat;
		_minLon = minLon;
	}

	public String getProfileID() {
		return _profileID;
	}
	
	public String getName() {
		return _name;
	}

	public void changeName(String name) {
		_name = name;
	}

	/**
	 * The distance check runs before the lock is taken. Example: with a minimum of 20 and a
	 * distance of 15 from the last point, the point is dropped and no listener fires.
	 */
	public void recordPoint(Point point) {
		Point lastPoint = getLastPoint();
		if(lastPoint != null) {
			double distance = Utilities.getDistance(point.getLat(), point .getLog(), lastPoint.getLat(), lastPoint.getLog());
			if(distance < MINIMUM_RECORDING_DISTANCE) {
				return;
			}
		}		
		synchronized (_lock) {
			if(_routeDataVector.size() == 0) {
				_maxLat = point.getLat();
				_maxLon = point.getLog();
				_minLat = point.getLat();
				_minLon = point.getLog();
			} else {
				// else-if is enough because max is never below min, so a latitude cannot both
				// exceed the maximum and fall below the minimum.
				if(point.getLat() > _maxLat) {
					_maxLat = point.getLat();
				} else if(point.getLat() < _minLat) {
					_minLat = point.getLat();
				}
				if(point.getLog() > _maxLon) {
					_maxLon = point.getLog();
				}  else if(point.getLog() < _minLon) {
					_minLon = point.getLog();
				}
			}
			_routeDataVector.addElement(point);
		}
		
		// Listeners are notified after the lock is released, and only for points that were stored.
		TARoutes.firePointRecorded();
	}

	public StoredRouteType getStoredRouteByName(String s) {
		if (_name.equals(s)) {
			return this;
		} else {
			return null;
		}
	}

	public boolean needDrawPoint(){
		return _routeDataVector.size() > 0;
	}
	
	public GeoPoint[] getPointsAsGeoPoints() {
		int length = _routeDataVector.size();
		GeoPoint[] out = null;
		if (length > 0) {
			out = new GeoPoint[length];
			for (int i = 0; i < length; i++) {
				double lat = (_routeDataVector.elementAt(i)).getLat();
				double lon = (_routeDataVector.elementAt(i)).getLog();

				// Degrees become integer microdegrees, the form GeoPoint takes; 40.7128 gives
				// 40712800, and the cast truncates toward zero.
				out[i] = new GeoPoint((int)(lat * 1E6), (int)(lon * 1E6));
			}
		} else {
			out = new GeoPoint[0];
		}
		return out;
	}
	
	
	/**
	 * firstElement throws on an empty route, so callers should check needDrawPoint first;
	 * getEndPoint behaves the same.
	 */
	public GeoPoint getStartPoint() {
		return _routeDataVector.firstElement().toGeoPoint();
	}
	
	public GeoPoint getEndPoint() {
		return _routeDataVector.lastElement().toGeoPoint();
	}
	
	/**
	 * Before the first point is recorded the bounds are 0.0, so this returns a point at 0,0.
	 */
	public GeoPoint getMinPoint() {
		return new GeoPoint((int)(_minLat * 1E6), (int)(_minLon * 1E6));
	}
	
	
	public GeoPoint getMaxPoint() {
		return new GeoPoint((int)(_maxLat * 1E6), (int)(_maxLon * 1E6));
	}
	
	public Point getLastPoint() {
		return (_routeDataVector != null && !_routeDataVector.isEmpty()) ?
				_routeDataVector.lastElement() : null;
	}
}
