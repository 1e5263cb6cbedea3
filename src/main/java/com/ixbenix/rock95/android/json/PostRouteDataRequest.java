/*
 * Packs recorded GPS fixes for upload. Callers build Point objects, gather them into an array, and
 * pass it to setPoints on the Inner from getRoute_data(), together with the route id and app
 * version.
 */
package com.ixbenix.rock95.android.json;

/**
 * A batch of GPS fixes nested under route_data.
 */
public class PostRouteDataRequest {
	/**
	 * Initialised here, so getRoute_data() always returns the same non-null Inner for this
	 * request.
	 */
	private Inner route_data = new Inner();

	public Inner getRoute_data() {
		return route_data;
	}

	public class Inner {
		private String route_id;
		private String app_version;
		private Point[] points;

		public void setRoute_id(String route_id) {
			this.route_id = route_id;
		}

		public void setApp_version(String app_version) {
			this.app_version = app_version;
		}

		public void setPoints(Point[] points) {
			this.points = points;
		}
	}

	/**
	 * Static, so it is created without a request: new PostRouteDataRequest.Point().
	 */
	public static class Point {
		private double lat;
		private double log;
		/**
		 * The fix time travels as text, in whatever form the caller formats it.
		 */
		private String timestamp;
		private float accuracy;
		private float speed;

		public void setLat(double lat) {
			this.lat = lat;
		}

		public void setLog(double log) {
			this.log = log;
		}

		public void setTimestamp(String timestamp) {
			this.timestamp = timestamp;
		}

		public void setAccuracy(float accuracy) {
			this.accuracy = accuracy;
		}

		public void setSpeed(float speed) {
			this.speed = speed;
		}
	}
}
