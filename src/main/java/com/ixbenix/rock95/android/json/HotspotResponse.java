/*
 * Wraps a static nested Get_hotspot_response that holds a Hotspots array. Unlike the request
 * classes, nothing is created by default, so both the wrapper field and the array may be null.
 */
package com.ixbenix.rock95.android.json;

public class HotspotResponse {
	private Get_hotspot_response get_hotspot_response;

	public void setGet_hotspot_response(Get_hotspot_response get_hotspot_response) {
		this.get_hotspot_response = get_hotspot_response;

	}

	public Get_hotspot_response getGet_hotspot_response() {
		return get_hotspot_response;
	}
	
	public static class Get_hotspot_response {
		private Hotspots[] hotspots;

		public void setHotspots(Hotspots[] hotspots) {
			this.hotspots = hotspots;
		}

		public Hotspots[] getHotspots() {
			return hotspots;
		}
	}

}
