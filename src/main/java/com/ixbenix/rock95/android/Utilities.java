package com.ixbenix.rock95.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.maps.GeoPoint;
import com.ixbenix.rock95.android.json.UI_Events;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the screens: click-stream events, distances and headings, geocoding,
 * time formatting, object storage in the app's files folder and image loading tasks.
 */
public class Utilities {

	/**
	 * Click-stream events collected since start; ServerDelegate.sendClickStreamEventsToServer
	 * sends this list.
	 */
	public static ArrayList<UI_Events> ui_events = new ArrayList<UI_Events>();

	// Heading change, in degrees, above which the car counts as having turned.
	private static final double TURN_ANGLE = 45;

	private static final String[] CREATED_AT_FORMATS = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

	public static void addUiEvent(String code) {
		// Adds lock on the list so concurrent callers cannot corrupt it. Whatever reads or sends
		// the list must hold the same lock.
		synchronized (ui_events) {
			ui_events.add(new UI_Events(code, System.currentTimeMillis()));
		}
	}

	public static boolean checkLocationServicesEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// True even with GPS off, as long as network location is on.
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Distance in metres.
	 */
	public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
		float[] results = new float[1];
		// distanceBetween puts the distance in metres in results[0]. A one-element array gets no
		// bearing.
		Location.distanceBetween(lat1, lon1, lat2, lon2, results);
		return results[0];
	}

	/**
	 * Distance in metres.
	 */
	public static double distance(LatLng a, LatLng b) {
		return getDistance(a.latitude, a.longitude, b.latitude, b.longitude);
	}

	/**
	 * Compass heading (0-359 degrees) from the previous point to the current one; oldDirection
	 * when there is no previous point or the position has not changed.
	 */
	public static int calculateDirection(Point current, Point previous, int oldDirection) {
		if (current == null || previous == null)
			return oldDirection;
		// A repeated position has no direction of travel, so the previous heading is kept.
		if (current.getLat() == previous.getLat() && current.getLog() == previous.getLog())
			return oldDirection;
		float[] results = new float[2];
		Location.distanceBetween(previous.getLat(), previous.getLog(), current.getLat(), current.getLog(), results);
		// results[1] is the initial bearing in -180..180; +360 and %360 map it to 0..359. E.g. -90
		// gives 270 and -180 gives 180.
		return ((int) Math.round(results[1]) + 360) % 360;
	}

	/**
	 * The current heading in degrees, null while no heading is known.
	 */
	public static Double getDirectionAngle() {
		int direction = CurrentPosition.getCurrentDirection();
		// A negative stored direction means none is known yet.
		if (direction < 0)
			return null;
		return Double.valueOf(direction);
	}

	public static boolean hasCarTurned(Double previousDirection, Double currentDirection) {
		if (previousDirection == null || currentDirection == null)
			return false;
		// The shorter way round the circle counts: 350 and 10 differ by 20, not 340, so that is no
		// turn. Exactly 45 is not a turn either.
		double change = Math.abs(currentDirection - previousDirection) % 360;
		if (change > 180)
			change = 360 - change;
		return change > TURN_ANGLE;
	}

	/**
	 * Midpoint of the route's start and end, given in degrees.
	 */
	public static GeoPoint getCenterGeoPointForRoute(double startLat, double startLon, double endLat, double endLon) {
		// Plain averages of the degrees, e.g. (43, -79) and (44, -80) give GeoPoint(43500000,
		// -79500000).
		return new GeoPoint((int) ((startLat + endLat) / 2 * 1E6), (int) ((startLon + endLon) / 2 * 1E6));
	}

	/**
	 * Forward geocode; null when the address cannot be found.
	 */
	public static LatLng getLatLongFromAddress(String address) {
		try {
			// Geocoder looks up synchronously, so callers should not be on the UI thread. Only the
			// first match is used.
			List<Address> addresses = new Geocoder(TAContext.getAppContext()).getFromLocationName(address, 1);
			if (addresses == null || addresses.isEmpty())
				return null;
			return new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
		} catch (IOException e) {
			Log.e(TAContext.LOG_TAG, "Could not geocode " + address, e);
			return null;
		}
	}

	/**
	 * Reverse geocode: the address lines joined with ", "; null when nothing is found.
	 */
	public static String getAddressFromLatLong(double lat, double lng) {
		try {
			List<Address> addresses = new Geocoder(TAContext.getAppContext()).getFromLocation(lat, lng, 1);
			if (addresses == null || addresses.isEmpty())
				return null;
			Address address = addresses.get(0);
			StringBuilder text = new StringBuilder();
			// The last line index is inclusive; with no lines it is -1 and the result is "".
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				if (i > 0)
					text.append(", ");
				text.append(address.getAddressLine(i));
			}
			return text.toString();
		} catch (IOException e) {
			Log.e(TAContext.LOG_TAG, "Could not reverse geocode " + lat + "," + lng, e);
			return null;
		}
	}

	/**
	 * The mp3 file name configured under the key, "welcome_mute.mp3" when none is set.
	 */
	public static String getMp3Name(String configKey) {
		String mp3Name = TAConfigurations.getConfigurations().getString(configKey);
		if (mp3Name == null || mp3Name.equals(""))
			mp3Name = "welcome_mute.mp3";
		return mp3Name;
	}

	/**
	 * True for a signed decimal number such as "43.65" or " -79.38".
	 */
	public static boolean isNumeric(String text) {
		// At least one digit must follow any point: ".5" passes, "5.", "1e3" and "" fail.
		return text != null && text.trim().matches("[-+]?\\d*\\.?\\d+");
	}

	public static long getCurrentTimeInMilliseconds() {
		return System.currentTimeMillis();
	}

	public static void deleteFilesInFolder(File folder) {
		// listFiles gives null when the folder is not a directory or cannot be read.
		File[] files = folder.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			// A subfolder is emptied first, since a non-empty folder cannot be deleted. The folder
			// passed in is itself kept.
			if (file.isDirectory())
				deleteFilesInFolder(file);
			file.delete();
		}
	}

	/**
	 * Formats a media item's creation date with the given pattern; the text is returned as it is
	 * when it is not a date.
	 */
	public static String getDate(String createdAt, String pattern) {
		// parse accepts a matching prefix and ignores the rest, so the date-only pattern must stay
		// last, or the time part would be lost.
		for (String format : CREATED_AT_FORMATS) {
			try {
				return new SimpleDateFormat(pattern, Locale.US).format(new SimpleDateFormat(format, Locale.US).parse(createdAt));
			} catch (ParseException e) {
				// try the next format
			}
		}
		return createdAt;
	}

	/**
	 * Seconds as "HH:MM:SS".
	 */
	public static String formatIntoHHMMSS(int seconds) {
		// E.g. 3725 gives "01:02:05". Hours above 99 take more digits.
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
	}

	/**
	 * Milliseconds as "M:SS", or "H:MM:SS" from one hour on.
	 */
	public static String milliSecondsToTimer(long milliseconds) {
		int hours = (int) (milliseconds / (1000 * 60 * 60));
		// E.g. 3,725,000 ms gives 1 h, 2 min, 5 s, shown as "1:02:05"; 65,000 ms gives "1:05".
		int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
		int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}

	/**
	 * Position as a percentage (0-100) of the total length; 0 while the length is unknown.
	 */
	public static int getProgressPercentage(long currentDuration, long totalDuration) {
		if (totalDuration <= 0)
			return 0;
		// Multiplied before dividing, in long, so small fractions don't round to 0. E.g. 30,000 of
		// 120,000 gives 25; the division truncates.
		return (int) (currentDuration * 100 / totalDuration);
	}

	/**
	 * A percentage (0-100) of the total length, back in milliseconds.
	 */
	public static int progressToTimer(int progress, int totalDuration) {
		// Widened to long so the product cannot overflow int. E.g. 25 of 120,000 gives 30,000.
		return (int) ((long) progress * totalDuration / 100);
	}

	/**
	 * "HH:mm" (24-hour) as 12-hour time, e.g. "17:30" gives "5:30 PM".
	 */
	public static String convertArmyTime(String armyTime) {
		try {
			// Locale.US keeps the AM/PM marker in English. Text that does not parse as HH:mm comes
			// back unchanged.
			return new SimpleDateFormat("h:mm a", Locale.US).format(new SimpleDateFormat("HH:mm", Locale.US).parse(armyTime));
		} catch (ParseException e) {
			return armyTime;
		}
	}

	/**
	 * Writes the object with Java serialization to a private file in the app's files folder.
	 */
	public static void storeObject(String fileName, Object object) throws TAException {
		try {
			// MODE_PRIVATE replaces any earlier file of the same name. The object must be
			// Serializable, or an IOException turns into a TAException.
			ObjectOutputStream out = new ObjectOutputStream(TAContext.getAppContext().openFileOutput(fileName, Context.MODE_PRIVATE));
			out.writeObject(object);
			out.close();
		} catch (IOException e) {
			throw new TAException("Could not store " + fileName, e);
		}
	}

	/**
	 * Reads an object stored by storeObject; null when the file is missing or unreadable.
	 */
	public static Object readObject(String fileName) {
		try {
			ObjectInputStream in = new ObjectInputStream(TAContext.getAppContext().openFileInput(fileName));
			// Any failure, including a class that no longer matches the stored form, gives null.
			// Callers must treat null as nothing stored.
			Object object = in.readObject();
			in.close();
			return object;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Loads an image URL into the view, showing the placeholder when it cannot be loaded.
	 */
	public static class DownloadImageTask extends AsyncTask<Void, Void, Bitmap> {
		private ImageView imageView;
		private String imageUrl;
		private Drawable placeholder;

		public DownloadImageTask(ImageView imageView, String imageUrl, Drawable placeholder) {
			this.imageView = imageView;
			this.imageUrl = imageUrl;
			this.placeholder = placeholder;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Runs on a worker thread; onPostExecute runs back on the UI thread and may touch the
			// view.
			return InternetUtilities.loadBitmap(imageUrl);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
			else
				imageView.setImageDrawable(placeholder);
		}
	}

	/**
	 * Loads an image URL into the view, with the progress bar shown while it loads.
	 */
	public static class DownloadMediaImageTask extends AsyncTask<Void, Void, Bitmap> {
		private ImageView imageView;
		private ProgressBar progressBar;
		private String imageUrl;

		public DownloadMediaImageTask(ImageView imageView, ProgressBar progressBar, String imageUrl) {
			this.imageView = imageView;
			this.progressBar = progressBar;
			this.imageUrl = imageUrl;
		}

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return InternetUtilities.loadBitmap(imageUrl);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// On failure the view keeps what it showed before; only the progress bar is hidden.
			progressBar.setVisibility(View.GONE);
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
		}
	}
}
