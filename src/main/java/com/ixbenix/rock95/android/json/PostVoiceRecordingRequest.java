/*
 * Describes a voice report for the upload. A caller fills the Inner from getRequest() with the
 * file name, device, report type, position, route, report number and caller id. The keys mix
 * styles: deviceId is camelCase, app_version and caller_id use underscores, routeid and reportid
 * use neither, and the position is latitude/longitude rather than lat/log.
 */
package com.ixbenix.rock95.android.json;

/**
 * Details of a recorded voice report, nested under request; the Inner alone goes as JSON beside
 * the audio file in the multipart upload.
 */
public class PostVoiceRecordingRequest {
	private Inner request = new Inner();

	public Inner getRequest() {
		return request;
	}

	public class Inner {
		private String filename;
		private String deviceId;
		private String type;
		private double latitude;
		private double longitude;
		private String app_version;
		private String routeid;
		/**
		 * An int, so it reads 0 when never set.
		 */
		private int reportid;
		private String caller_id;

		public void setFilename(String filename) {
			this.filename = filename;
		}

		public void setDeviceId(String deviceId) {
			this.deviceId = deviceId;
		}

		public void setType(String type) {
			this.type = type;
		}

		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}

		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}

		public void setApp_version(String app_version) {
			this.app_version = app_version;
		}

		public void setRouteid(String routeid) {
			this.routeid = routeid;
		}

		public void setReportid(int reportid) {
			this.reportid = reportid;
		}

		public void setCaller_id(String caller_id) {
			this.caller_id = caller_id;
		}
	}
}
