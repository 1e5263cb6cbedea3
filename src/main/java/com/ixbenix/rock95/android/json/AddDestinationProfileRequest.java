/*
 * Holds a new destination's details for sending. A caller takes the Inner from
 * getAdd_destination_request() and fills it through its setters, and the field names serve as the
 * keys.
 */
package com.ixbenix.rock95.android.json;

/**
 * New destination, nested under add_destination_request. The longitude key is spelled log.
 */
public class AddDestinationProfileRequest {
	/**
	 * Created together with the request, so getAdd_destination_request() never returns null and
	 * always hands back the same Inner, ready for chained setters.
	 */
	private Inner add_destination_request = new Inner();

	public Inner getAdd_destination_request() {
		return add_destination_request;
	}

	public class Inner {
		private String app_version;
		private String phone_id;
		private String name;
		private String address;
		private double lat;
		private double log;

		public void setApp_version(String app_version) {
			this.app_version = app_version;
		}

		public void setPhone_id(String phone_id) {
			this.phone_id = phone_id;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public void setLat(double lat) {
			this.lat = lat;
		}

		public void setLog(double log) {
			this.log = log;
		}
	}
}
