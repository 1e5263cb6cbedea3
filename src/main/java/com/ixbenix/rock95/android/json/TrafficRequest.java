/*
 * Builds a traffic request. The outer object holds one Inner, created up front. Inner carries the
 * app version, position, route and profile ids, played alerts, query entries, profile points,
 * options, a peer-to-peer flag and a prompt response. Options, Query, Alert and PlayedAlert are
 * the element types for Inner's arrays. Every member is a plain accessor with no checks.
 */
package com.ixbenix.rock95.android.json;

public class TrafficRequest {
	/**
	 * Created up front, so a caller can fill it in straight away through getGet_traffic_request.
	 */
	private Inner get_traffic_request = new Inner();

	public Inner getGet_traffic_request() {
		return get_traffic_request;
	}

	public void setGet_traffic_request(Inner get_traffic_request) {
		this.get_traffic_request = get_traffic_request;
	}

	/**
	 * Like every nested class in this file, Inner is non-static, so each instance needs an
	 * enclosing TrafficRequest, as in request.new Inner() or request.new Query().
	 */
	public class Inner {
		private String app_version;
		/**
		 * Primitive doubles default to 0.0, so an unset position reads as 0, 0 rather than as
		 * missing.
		 */
		private double lat;
		private double log;
		private String route_id;
		private String profile_id;
		/**
		 * all_played_alerts holds PlayedAlert entries that have only an id, while played_alerts
		 * holds Alert entries with an id and an alert_identifier. The two arrays are set
		 * independently.
		 */
		private PlayedAlert[] all_played_alerts;
		private Alert[] played_alerts;
		private Query[] q;
		private ProfilePoints[] profile_points;
		private Options[] options;
		/**
		 * This stays false until setALLOW_P2P is called.
		 */
		private boolean ALLOW_P2P ;
		private PromptResponse prompt;

		public String getRoute_id() {
			return route_id;
		}

		public void setRoute_id(String route_id) {
			this.route_id = route_id;
		}

		public String getApp_version() {
			return app_version;
		}

		public void setApp_version(String app_version) {
			this.app_version = app_version;
		}

		public double getLat() {
			return lat;
		}

		public void setLat(double lat) {
			this.lat = lat;
		}

		public double getLog() {
			return log;
		}

		public void setLog(double log) {
			this.log = log;
		}

		public String getProfile_id() {
			return profile_id;
		}
		
		public void setProfile_id(String profile_id) {
			this.profile_id = profile_id;
		}
		
		public PlayedAlert[] getAll_played_alerts() {
			return all_played_alerts;
		}
		
		public void setAll_played_alerts(PlayedAlert[] all_played_alerts) {
			this.all_played_alerts = all_played_alerts;
		}
		
		public Alert[] getPlayed_alerts()
		{
			return this.played_alerts;
		}

		public void setPlayed_alerts(Alert[] played_alerts)
		{
			this.played_alerts = played_alerts;
		}

		public Query[] getQ() {
			return q;
		}

		public void setQ(Query[] q) {
			this.q = q;
		}

		public void setProfile_points(ProfilePoints[] profile_points) {
			this.profile_points = profile_points;
		}

		public ProfilePoints[] getProfile_points() {
			return profile_points;
		}

		public void setOptions(Options[] options) {
			this.options = options;
		}

		public Options[] getOptions() {
			return options;
		}
		
		public void setALLOW_P2P(boolean aLLOW_P2P) {
			ALLOW_P2P = aLLOW_P2P;
		}
		
		public boolean isALLOW_P2P() {
			return ALLOW_P2P;
		}
		
		public void setPrompt(PromptResponse prompt) {
			this.prompt = prompt;
		}
		
		public PromptResponse getPrompt() {
			return prompt;
		}
	}

	public class Options {
		private boolean gas_prices;

		public void setGas_prices(boolean gas_prices) {
			this.gas_prices = gas_prices;
		}

		public boolean isGas_prices() {
			return gas_prices;
		}
	}

	public class Query {
		/**
		 * Stored as given, and nothing here sorts Query entries by order or checks for duplicate
		 * order values.
		 */
		private int order;
		private String text;

		public int getOrder() {
			return order;
		}

		public void setOrder(int order) {
			this.order = order;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}
	}
	
	public class Alert
	{
		
		private String id;
		private String alert_identifier;
		
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getAlert_identifier() {
			return alert_identifier;
		}
		public void setAlert_identifier(String alert_identifier) {
			this.alert_identifier = alert_identifier;
		}
		
	}
	
	public class PlayedAlert
	{
		private String id;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}
		
	}
}
