package com.ixbenix.rock95.android;

/**
 * Pairs a setting id with its values; the array is stored and returned as given, not copied.
 */
public class UserSetting {
	private String settingID;
	private String values[];

	public UserSetting(String settingID, String values[]) {
		super();
		this.settingID = settingID;
		this.values = values;
	}

	/**
	 * @return the settingID
	 */
	public String getSettingID() {
		return settingID;
	}

	/**
	 * @param settingID the settingID to set
	 */
	public void setSettingID(String settingID) {
		this.settingID = settingID;
	}

	/**
	 * @return the values
	 */
	public String[] getValues() {
		return values;
	}

	/**
	 * @param values the values to set
	 */
	public void setValues(String[] values) {
		this.values = values;
	}
	
}
