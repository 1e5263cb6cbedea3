/*
 * Keeps the device's recent GPS fixes in a fixed-size ring buffer, fed by a TALocationManager
 * listener that init registers. It answers queries for the newest and previous point, speed,
 * accuracy, direction and freshness. Each updatePoint call stores the fix, recomputes the heading
 * from the two newest points, hands the position to route recording or to the unrecorded-point
 * list, and posts the whole buffer to the server each time it fills. init must run before any
 * update. Until the first fix, the point getters return null, getCurrentSpeed returns NaN, and
 * getAccuracy and getCurrentDirection return -1.
 */
package com.ixbenix.rock95.android;

import android.location.Location;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CurrentPosition
{
    private static Location currentPosition;

    /**
     * The default coordinates serve only getDefaultLat, getDefaultLon and getDefaultPoint. The
     * current-point getters return null instead of falling back to them.
     */
    private static double _lat = 22.30416; // default latitude
    private static double _lon = 114.25233; // default longitude
    private static String _timeStamp;
    /**
     * Timestamps are formatted in GMT (set in the static block), with a colon rather than a dot
     * before the milliseconds.
     */
    private static SimpleDateFormat _df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSS");
    private static GPSPoint[] _gpsBuffer;
    private static int _bufferSize;
    private static int _pointIndex;
    /**
     * Counts every fix since init, not only those still in the buffer. It drives both the slot
     * choice and the upload timing.
     */
    private static int _totalPointCount;
    private static int oldDirection;
    private static int currentDirection;

    static
    {
        _df.setTimeZone(TimeZone.getTimeZone("GMT"));
        oldDirection = -1;
        currentDirection = -1;
    }

    static public void setCurrentPosition(Location _currentPosition)
    {
        currentPosition = _currentPosition;
    }

    static public Location getCurrentPosition()
    {
        return currentPosition;
    }

    static public double getDefaultLat()
    {
        return _lat;
    }

    static public double getDefaultLon()
    {
        return _lon;
    }

    static public Point getDefaultPoint()
    {
        // Point takes longitude first, then latitude.
        return new Point(_lon, _lat);
    }

    /**
     * _pointIndex is the slot of the newest point; returns null until the first update.
     */
    static public Point getCurrentPoint()
    {
        if (_totalPointCount < 1)
            return null;
        else
            return _gpsBuffer[_pointIndex].getPoint();
    }

    /**
     * Works like getCurrentPoint, but also returns null when the newest fix's accuracy exceeds the
     * "GpsAccuracy" setting. A value equal to the limit passes.
     */
    static public Point getAccurateCurrentPoint()
    {
        if (_totalPointCount < 1)
        {
            return null;
        }
        else
        {
            if (_gpsBuffer[_pointIndex].getAccuracy() <= TAConfigurations.getConfigurations().getInt("GpsAccuracy"))
            {
                return _gpsBuffer[_pointIndex].getPoint();
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * Converts to the integer microdegrees GeoPoint uses; for example, latitude 1.5 becomes
     * 1500000. The cast drops any fraction.
     */
    static public GeoPoint getCurrentPointAsGeoPoint()
    {
        Point tmp = getCurrentPoint();
        if (tmp == null)
            return null;
        else
            return new GeoPoint((int) (tmp.getLat() * 1E6), (int) (tmp.getLog() * 1E6));
    }

    /**
     * Looks one slot behind the newest. When the newest is in slot 0, the previous fix has wrapped
     * to the last slot, which (_totalPointCount - 2) % _bufferSize gives: with a buffer of 10 and
     * 11 fixes, the newest is slot 0 and the previous is slot 9.
     */
    static public Point getPreviousPoint()
    {
        if (_totalPointCount < 2)
            return null;
        else
        {
            if (_pointIndex == 0)
                return _gpsBuffer[(_totalPointCount - 2) % _bufferSize].getPoint();
            else
                return _gpsBuffer[_pointIndex - 1].getPoint();
        }
    }

    /**
     * Uses the same slot choice as getPreviousPoint, with the accuracy check of
     * getAccurateCurrentPoint.
     */
    static public Point getAccuratePreviousPoint()
    {
        if (_totalPointCount < 2)
        {
            return null;
        }
        else
        {
            if (_pointIndex == 0)
            {
                if (_gpsBuffer[(_totalPointCount - 2) % _bufferSize].getAccuracy() <= TAConfigurations.getConfigurations().getInt("GpsAccuracy"))
                {
                    return _gpsBuffer[(_totalPointCount - 2) % _bufferSize].getPoint();
                }
                else
                {
                    return null;
                }
            }
            else
            {
                if (_gpsBuffer[_pointIndex - 1].getAccuracy() <= TAConfigurations.getConfigurations().getInt("GpsAccuracy"))
                {
                    return _gpsBuffer[_pointIndex - 1].getPoint();
                }
                else
                {
                    return null;
                }
            }
        }
    }

    /**
     * Must run before the first location update, because updatePoint writes into _gpsBuffer and
     * takes the count modulo _bufferSize. A bufferSize of 0 would make that modulo throw.
     */
    static public void init(int bufferSize)
    {
        _bufferSize = bufferSize;
        _pointIndex = 0;
        _totalPointCount = 0;
        _gpsBuffer = new GPSPoint[_bufferSize];

        TALocationManager.getInstance().addLocationListener(new TALocationManager.TALocationListener() {
            @Override
            public void locationUpdated(Location newLocation) {
                // Catching Throwable keeps any error raised while processing a fix from
                // propagating into TALocationManager. The error is only logged.
                try{
                    updatePoint(newLocation);
                }
                catch(Throwable t)
                {
                    Log.e(TAContext.LOG_TAG, "Error updating location", t);
                }
            }
        });
    }

    /**
     * Returns NaN before the first fix, so callers must test with Float.isNaN, because NaN never
     * compares equal.
     */
    public static float getCurrentSpeed()
    {
        if (_totalPointCount < 1)
        {
            return Float.NaN;
        }
        else
        {
            return _gpsBuffer[_pointIndex].getSpeed();
        }
    }

    public static GPSPoint getCurrentGPSPoint()
    {
        if (_totalPointCount < 1)
        {
            return null;
        }
        else
        {
            return _gpsBuffer[_pointIndex];
        }
    }

    /**
     * Returns -1 before the first fix to mean that no accuracy is known.
     */
    public static double getAccuracy()
    {
        if (CurrentPosition.getCurrentGPSPoint() != null)
            return CurrentPosition.getCurrentGPSPoint().getAccuracy();
        else
            return -1;
    }

    public static int getTotalPointCount()
    {
        return _totalPointCount;
    }

    public static void updatePoint(Location newLocation)
    {
        _timeStamp = _df.format(new Date(newLocation.getTime()));
        _totalPointCount++;
        // Trace with a buffer of 10: the 1st fix goes to slot 0, the 10th to slot 9, and the 11th
        // overwrites slot 0.
        _pointIndex = (_totalPointCount - 1) % _bufferSize;
        _gpsBuffer[_pointIndex] = new GPSPoint(new Point(newLocation.getLongitude(), newLocation.getLatitude()), newLocation, _timeStamp);

        // calculate direction
        oldDirection = currentDirection;
        // oldDirection keeps the heading from the previous update and is passed in with the two
        // newest points. On the first fix, the previous point is null and oldDirection is still
        // -1.
        currentDirection = Utilities.calculateDirection(getCurrentPoint(), getPreviousPoint(), oldDirection);

        // Each fix goes to exactly one place: the recorded route while recording is on, otherwise
        // the unrecorded-point list.
        if( TARoutes.isRouteRecording() ){
            TARoutes.recordRoute(newLocation.getLatitude(), newLocation.getLongitude() );
        } else {
            TAContext.addUnrecordedPoint(newLocation.getLatitude(), newLocation.getLongitude());
        }

        // send batch data to server when buffer is full
        if (_totalPointCount % _bufferSize == 0 && _totalPointCount > 0)
        {
            // The upload fires when the newest fix fills the last slot, so the posted array holds
            // the last bufferSize fixes in slot order. A failed upload is only logged here, and
            // the next fixes overwrite the slots regardless.
            try {
                ServerDelegate.postRouteData(_gpsBuffer);
            }catch (Throwable e){
                Log.e(TAContext.LOG_TAG, "Error sending route information to server. If the problem persist, please ensure your device is connected to the Internet and restart the application.", e);
            }
        }
    }

    /**
     * If reading any of the four "Coverage-" values throws NumberFormatException, all four are
     * taken from the "Local-Coverage-" keys instead. At least one fix is required, because
     * getCurrentPoint is null before that. The bounds are strict, so with MinLat 22 a latitude of
     * exactly 22.0 counts as outside.
     */
    public static boolean isOutOfCoverageArea()
    {
        TAConfigurations configs = TAConfigurations.getConfigurations();

        double minLat;
        double minLon;
        double maxLat;
        double maxLon;

        try{
            minLat = configs.getDouble("Coverage-MinLat");
            minLon = configs.getDouble("Coverage-MinLog");
            maxLat = configs.getDouble("Coverage-MaxLat");
            maxLon = configs.getDouble("Coverage-MaxLog");
        }catch(NumberFormatException e){
            minLat = configs.getDouble("Local-Coverage-MinLat");
            minLon = configs.getDouble("Local-Coverage-MinLog");
            maxLat = configs.getDouble("Local-Coverage-MaxLat");
            maxLon = configs.getDouble("Local-Coverage-MaxLog");
        }

        Point cpoint = getCurrentPoint();

        // check if out of coverage area
        if (!(cpoint.getLog() > minLon && cpoint.getLat() > minLat && cpoint.getLog() < maxLon && cpoint.getLat() < maxLat))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static int getCurrentDirection()
    {
        return currentDirection;
    }

    /**
     * The newest fix is valid while its age, now minus the fix time, is at most "PointExpirySec"
     * seconds. With a setting of 30, a fix 30,000 ms old is valid and one 30,001 ms old is not.
     */
    public static boolean isValid()
    {
        GPSPoint currentPoint = getCurrentGPSPoint();

        if (currentPoint == null){
            return false;
        }else{
            long pointlatency = System.currentTimeMillis() - currentPoint.getTime();

            long pointExpiryTimeMilliSeconds = TAConfigurations.getConfigurations().getInt("PointExpirySec") * 1000;

            if( pointlatency <= pointExpiryTimeMilliSeconds )
            {
                return true;
            }
            else
            {
                return false;
            }
        }

    }
}
