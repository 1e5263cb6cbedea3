package com.ixbenix.rock95.android.json;

/**
 * A traffic report from the user, nested under user_call_request, with the ads played since the
 * last report.
 */
public class UserCallRequest {
	private Inner user_call_request = new Inner();

	public Inner getUser_call_request() {
		return user_call_request;
	}

	public class Inner {
		private String app_version;
		private String phone_id;
		private double lat;
		private double log;
		private String email;
		private String route_id;
		/**
		 * An int, sent as 0 when never set.
		 */
		private int rep_id;
		/**
		 * The ads played since the last report. Each Alert is made through a request, as
		 * request.new Alert().
		 */
		private Alert[] played_alerts;

		public void setApp_version(String app_version) {
			this.app_version = app_version;
		}

		public void setPhone_id(String phone_id) {
			this.phone_id = phone_id;
		}

		public void setLat(double lat) {
			this.lat = lat;
		}

		public void setLog(double log) {
			this.log = log;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public void setRoute_id(String route_id) {
			this.route_id = route_id;
		}

		public void setRep_id(int rep_id) {
			this.rep_id = rep_id;
		}

		public void setPlayed_alerts(Alert[] played_alerts) {
			this.played_alerts = played_alerts;
		}
	}

	/**
	 * Non-static, so it is created through a request: _request.new Alert().
	 */
	public class Alert {
		/**
		 * The only key of a played alert.
		 */
		private String alert_identifier;

		public void setAlert_identifier(String alert_identifier) {
			this.alert_identifier = alert_identifier;
		}
	}
}
