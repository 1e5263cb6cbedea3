/*
 * Holds string codes that name user actions, grouped by screen in the section comments; every
 * member is a public static final String, and the class has no behaviour. A consumer tells actions
 * apart only by exact string match.
 */
package com.ixbenix.rock95.android;

/**
 * These are compile-time constants, which Java inlines into each class that uses them, so changing
 * a value takes effect only after every such class is recompiled.
 */
public class ClickStream {
	//REGISTRATION
    public static final String REGISTRATION_TWITTER = "V01B02";
    public static final String REGISTRATION_FACEBOOK = "V01B03";
    public static final String REGISTRATION_EMAIL = "V01B04";
    public static final String REGISTRATION_LATER = "V01B05";
    /**
     * ANDROID_BACK_BUTTON is listed under registration but has a value of its own, like any other
     * constant here.
     */
    public static final String ANDROID_BACK_BUTTON = "V01B01";
    //TUTORIAL
    public static final String TUTORIAL_SKIP = "V03B01";
    public static final String TUTORIAL_NEXT = "V03B02";
    public static final String TUTORIAL_DONE = "V03B03";
    public static final String TUTORIAL_PREVIOUS = "V03B04";
    //TRAFFIC
    public static final String MAPMODE_DRIVE = "V04B01";
    public static final String MAPMODE_CENTER = "V04B02";
    public static final String MAPMODE_ROUTES = "V04B03";
    public static final String MAPMODE_RECORD = "V04B04";
    public static final String MAPMODE_MENU = "V04B05";
    public static final String MAPMODE_REPORTTRAFFIC = "V04B06";
    public static final String MAPMODE_VOICESEARCH = "V04B07";
    public static final String MAPMODE_CHECKNEWS = "V04B08";
    public static final String MAPMODE_HWYTRAFFIC = "V04B09";
    public static final String MAPMODE_NOTIFICATIONCENTRE = "V04B10";
    public static final String MAPMODE_INCIDENT_ICON = "V04B11";
    public static final String MAPMODE_ICON = "V04B12";
    public static final String MAPMODE_GETALTROUTE = "V04B13";
    public static final String MAPMODE_NEW_FEATURE_YES = "V04B14";
    public static final String MAPMODE_NEW_FEATURE_NO = "V04B15";
    public static final String MAPMODE_MEDIA_OPEN_CHANNELS = "V04B16";
    public static final String MAPMODE_MEDIA_PAUSE = "V04B17";
    public static final String MAPMODE_MEDIA_PLAY = "V04B18";
    public static final String MAPMODE_MEDIA_HIDE = "V04B19";
    public static final String MAPMODE_MEDIA_SHOW = "V04B20";
    //REPORT
    public static final String REPORT_ACCIDENT = "V05B01";
    public static final String REPORT_CONSTRUCTION = "V05B02";
    public static final String REPORT_SLOWTRAFFIC = "V05B03";
    public static final String REPORT_WRONGALERT = "V05B04";
    public static final String REPORT_CALL = "V05B05";
    public static final String REPORT_DISMISS = "V05B06";
    public static final String REPORT_VOICE_RECORD_START = "V05B07";
    public static final String REPORT_VOICE_RECORD_CANCEL = "V05B08";
    public static final String REPORT_VOICE_RECORD_PROMPT = "V05B09";
    //DRIVE
    public static final String DRIVEMODE_MAP = "V06B01";
    public static final String DRIVEMODE_REPORTTRAFFIC = "V06B02";
    public static final String DRIVEMODE_ROUTES = "V06B03";
    public static final String DRIVEMODE_RECORD = "V06B04";
    public static final String DRIVEMODE_PLAYLASTALERT = "V06B05";
    public static final String DRIVEMODE_VOICESEARCH = "V06B06";
    public static final String DRIVEMODE_GETALTROUTE = "V06B07";
    public static final String DRIVEMODE_MEDIA_OPEN_CHANNELS = "V06B08";
    public static final String DRIVEMODE_MEDIA_PLAY = "V06B09";
    public static final String DRIVEMODE_MEDIA_PAUSE = "V06B10";
    /**
     * DRIVEMODE_SPEAKERVOLUME is the only drive-mode code whose value does not follow the button
     * pattern of its neighbours, so code that treats these values alike should not assume one
     * shape.
     */
    public static final String DRIVEMODE_SPEAKERVOLUME= "V06S01";
    //MAIN MENU
    public static final String MENU_SETTINGS = "V08B01";
    public static final String MENU_REGISTRATION = "V08B02";
    public static final String MENU_TELLAFRIEND = "V08B03";
    public static final String MENU_FEEDBACK = "V08B04";
    public static final String MENU_ABOUT = "V08B09";
    public static final String MENU_TUTORIAL = "V08B05";
    public static final String MENU_TOS = "V08B06";
    public static final String MENU_SELECTCITY = "V08B07";
    public static final String MENU_DONE = "V08B08";
    public static final String MENU_EXIT = "V08B010";
    public static final String EXIT = "V08B011";
    //Settings
    public static final String SETTINGS_BACK = "V09B01";
    public static final String SETTINGS_DONE = "V09B02";
    /**
     * Each settings toggle has a paired ON and OFF code, so a switch change reports the new state
     * rather than just a tap; SETTINGS_CITY has a single code.
     */
    public static final String SETTINGS_DRIVEMODE_ON = "V09T01A";
    public static final String SETTINGS_DRIVEMODE_OFF = "V09T01B";
    public static final String SETTINGS_HWYVIEW_ON = "V09T02A";
    public static final String SETTINGS_HWYVIEW_OFF = "V09T02B";
    public static final String SETTINGS_BLUETOOTH_ON = "V09T03A";
    public static final String SETTINGS_BLUETOOTH_OFF = "V09T03B";
    public static final String SETTINGS_NOTIFICATIONS_ON = "V09T04A";
    public static final String SETTINGS_NOTIFICATIONS_OFF = "V09T04B";
    public static final String SETTINGS_CITY = "V09T05";
    public static final String SETTINGS_GASPRICE_ON = "V09T06A";
    public static final String SETTINGS_GASPRICE_OFF = "V09T06B";
    //WHATS NEW
    public static final String WHATSNEW_SKIP = "V11T01";
    public static final String WHATSNEW_TUTORIAL = "V11T02";
    //ROUTES
    public static final String ROUTES_RECORD = "V07B01";
    public static final String ROUTES_FINDROUTE = "V07B02";
    public static final String ROUTES_MAP = "V07B03";
    public static final String ROUTES_RECENT = "V07T01";
    public static final String ROUTES_SAVED = "V07T02";
    public static final String ROUTES_COMMUNITY = "V07T03";
    //GUIDES
    public static final String DRIVEMODEGUIDE_DONE = "V10T01";
    public static final String NOTIFICATIONCENTREGUIDE_DONE = "V10T02";
    //CHANNELS
    public static final String CHANNELS_MEDIA_BACK = "V12B02";
    public static final String CHANNELS_MEDIA_NOW_PLAYING = "V12B01";
    public static final String CHANNELS_ITEMS_NOW_PLAYING = "V12B03";
    //SECTION
    public static final String SECTIONS_MEDIA_BACK = "V13B01";
    public static final String SECTIONS_MEDIA_NOW_PLAYING = "V13B02";
    //ITEMS
    public static final String ITEMS_BACK = "V14B01";
    public static final String ITEMS_MEDIA_BACK = "V14B02";
    public static final String ITEMS_MEDIA_NOW_PLAYING = "V14B03";
    //NOW PLAYING
    public static final String NOW_PLAYING_MEDIA_MAP = "V15B01";
    public static final String NOW_PLAYING_MEDIA_PAUSE = "V15B02";
    public static final String NOW_PLAYING_MEDIA_PLAY = "V15B03";
    public static final String NOW_PLAYING_MEDIA_PREVIOUS = "V15B04";
    public static final String NOW_PLAYING_MEDIA_NEXT = "V15B05";
    public static final String NOW_PLAYING_MEDIA_BACK = "V15B06";
    
}
