/*
 * Keeps process-wide static state for route profiles: server-fetched profile lists split into
 * favorite, non-favorite and recent arrays, a locally persisted vector of recorded routes, the
 * route being recorded or run, and a persisted table of which numeric suffixes of default "route"
 * names are taken. Recording runs createNewStoredRoute, then recordRoute for each fix, then
 * stopRecordAction, which appends the route to the vector and saves it. initStoredRouteList and
 * initRoutesNames must run before the rest, since other methods dereference the vector and table
 * without null checks. The profile getters fetch lazily from ServerDelegate under _lock while
 * _needUpdateRouteList is set. Renames and deletes go to the server first and then mirror the
 * change in the local arrays, vector and name table, while listener lists are told when the
 * running name changes or a point is recorded.
 */
package com.ixbenix.rock95.android;

import android.util.Log;

import com.ixbenix.rock95.android.json.AddRouteProfileResponse;
import com.ixbenix.rock95.android.json.EditRouteProfileResponse;
import com.ixbenix.rock95.android.json.Polylines;
import com.ixbenix.rock95.android.json.Routes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class TARoutes {
	private static final String ROUTES_FILE_NAME		= "ROUTES";
	private static final String ROUTES_NAMES_FILE_NAME = "ROUTES_NAMES";
	/**
	 * Route being recorded, or the stored route matching an activated non-favorite profile; null
	 * when there is none, and recordRoute dereferences it unchecked.
	 */
	private static StoredRouteType _currentRoute = null;	
	
	/**
	 * Rebuilt by ensureRoutesProfilesRetrieved; the non-favorite array is also replaced by the
	 * add, remove and modify helpers below.
	 */
	private static RouteProfile[] _favoriteProfile;
	private static RouteProfile[] _nonFavoriteProfile;
	private static RouteProfile[] _recentProfile;
	
	/**
	 * Recorded routes persisted under ROUTES_FILE_NAME; the methods here that change it save the
	 * whole vector afterward.
	 */
	private static Vector<StoredRouteType> _storedRouteVector;
	/**
	 * Empty string means no profile is running, which getRouteStatusText checks by length.
	 */
	private static String _runningProfileID = "";
	private static String _runningProfileName = "";
	
	private static boolean _isRouteRecording = false;
	private static boolean _isProfileRunning = false;

	private static String _errorMsg;
	private static String _editErrMsg;
	
	/**
	 * Integer keys are the default-name indexes in use, each mapped to ""; the "min" key holds the
	 * smallest used index and "next" the lowest free one. An empty table means no index is used.
	 */
	private static Hashtable<Object, Object> _profileNameHash; 

	/**
	 * Guards the recording and running flag flips and the lazy profile fetch; other fields are
	 * written without it.
	 */
	public static Object _lock = new Object();
	
	private static boolean _isRouteGotFromServer = false;
	
	/**
	 * Setting this to true makes the next profile getter refetch all three arrays from the server.
	 */
	public static boolean _needUpdateRouteList = true;
	
	public static String _lastRunRouteID;
	public static String _lastRunRouteName;
	
	private static boolean _runningProfileNeedPoints = false;
	public static StoredRouteType _lastRunRoute = null;
	
	public static boolean _isFavoriteRouteRunning = false;
	
	public static boolean is_isFavoriteRouteRunning() {
		
		return _isFavoriteRouteRunning;	
	}

	
	public static void initRoutesNames() {		
		// A null read result is replaced by an empty table, which getDefaultIndex reads as index 1
		// being free.
		_profileNameHash = (Hashtable) Utilities.readObject(ROUTES_NAMES_FILE_NAME);
		if (_profileNameHash == null) {
			_profileNameHash = new Hashtable<Object,Object>();
		}		
	}
	
	private synchronized static void saveProfileNames() throws TAException {

		Utilities.storeObject(ROUTES_NAMES_FILE_NAME, _profileNameHash);
	}
	
		
	public static void initStoredRouteList() {		
	    // A null read result is replaced by an empty vector so later size and contains calls work.
	    _storedRouteVector = (Vector<StoredRouteType>) Utilities.readObject(ROUTES_FILE_NAME);
	    Log.d("storeroutetag", "init stored route list...");
		if (_storedRouteVector == null) {
		    Log.d("storeroutetag", "stored route is null");
			_storedRouteVector = new Vector<StoredRouteType>();
		} else {
			Log.d("storeroutetag", "stored routes in _storedRouteVector: ");
			for (StoredRouteType r : _storedRouteVector) {
				Log.d("storeroutetag", r.getName());
			}
		}
	    
	}
	
	private synchronized static void saveStoredRouteList() throws TAException {
		
		Log.d("storeroutetag", "storing... " + ROUTES_FILE_NAME);
		Utilities.storeObject(ROUTES_FILE_NAME, _storedRouteVector);
	}
	
	public static boolean isRouteRecording() {

		return _isRouteRecording;
	}
	
	/**
	 * The no-profile check comes first, so an empty profile id reports "No Route Selected" even
	 * while the recording flag is set.
	 */
	public static String getRouteStatusText() {

		if (_runningProfileID == null || _runningProfileID.length() <= 0) {
			return "No Route Selected";
		}else if (isRouteRecording()){
			return "Recording Route";
		}else {
			return "Active Route";
		}
					
	}

	public static String getRecordButtonText() {

		
		if (_isRouteRecording) {
			return "Stop";
		} else {
			return "Record";
		}
	}

	/**
	 * A toggle, not a setter: createNewStoredRoute turns recording on and stopRecordAction turns
	 * it off, so the two must be called in pairs.
	 */
	public static void changeRouteRecordingState() {

		synchronized(_lock) {	
			_isRouteRecording = !_isRouteRecording;
		}
	}

	public static boolean isInsideStoredRouteVector(StoredRouteType storedRouteType) {

		if (storedRouteType != null) {
			return _storedRouteVector.contains(storedRouteType);
		} else {
			return false;
		}
	}

	/**
	 * Removing and re-adding moves the renamed route to the end of the vector before the whole
	 * list is saved.
	 */
	public static void updateStoredRouteVector(StoredRouteType storedRouteType, String newName) throws TAException {

		if (storedRouteType != null) {			
			_storedRouteVector.removeElement(storedRouteType);
			storedRouteType.changeName(newName);
			_storedRouteVector.addElement(storedRouteType);
			saveStoredRouteList();
		}
	}
	
	public static void removeRouteFromStoredRouteVector(StoredRouteType storedRouteType) throws TAException {

		if (storedRouteType != null) {			
			_storedRouteVector.removeElement(storedRouteType);	
			saveStoredRouteList();
		}
	}
	
	public static boolean isProfileRunning() {
	
		return _isProfileRunning;
	}
	
	public static void changeProfileRunningState(boolean isActivatingRoute) {		

		synchronized(_lock) {		 	
			_isProfileRunning = isActivatingRoute;
		}
	}
	
	public static void setRunningProfile(String runningProfileID, String runningProfileName) {
		
		_runningProfileID = runningProfileID;
		setRunningProfileName(runningProfileName);
	}
	
	public static void setRunningProfile(String runningProfileID, String runningProfileName, boolean need_points) {
		_runningProfileID = runningProfileID;
		setRunningProfileName(runningProfileName);
		setRunningProfileNeedPoints(need_points);
	}
	
	public static String getRunningProfileID() {
		
		return _runningProfileID;
	}
	
	public static String getRunningProfileName() {
		
		return _runningProfileName;
	}
	
	/**
	 * Listeners run synchronously on the caller's thread with the new name; setCurrentRouteToNull
	 * fires them with "".
	 */
	public static void setRunningProfileName(String name) {
		_runningProfileName = name;
		for (ProfileNameListener listner : profileNameListeners) {
			listner.nameChanged(_runningProfileName);
		}
	}
	
	public static String getErrorMsg() {
		
		return _errorMsg;
	}
	
	public static void setErrorMsg(String errorMsg) {
		
		_errorMsg = errorMsg;
	}
	
	public static String getEditErrorMsg() {
		
		return _editErrMsg;
	}
	
	public static AddRouteProfileResponse addProfile(final String name, final String vehicleProfileID, 
			final boolean isFavorite, final boolean allowPoints) throws TAException {
		
		return ServerDelegate.addProfile(name, vehicleProfileID, isFavorite, allowPoints);
	}
	
	/**
	 * Looks up the stored route by the old name before the server call, since the lookup is by
	 * name. A server exception propagates before any local change; a non-empty error message
	 * returns false and stays readable through getEditErrorMsg, while success renames the stored
	 * route, the non-favorite entry and the default-name bookkeeping.
	 */
	public static boolean renameProfile (final String newName, final RouteProfile routeProfile) throws TAException{	
		
		String oldName = routeProfile.getName();
		StoredRouteType sr = getStoredRouteFromList(routeProfile.getName());

		EditRouteProfileResponse response = ServerDelegate.renameProfile(newName, routeProfile.getProfile_id());
		
		_editErrMsg  = response.getError_msg();
		
		if (_editErrMsg == null || "".equals(_editErrMsg)){
			if(sr != null && isInsideStoredRouteVector(sr)){	
				if (isInsideStoredRouteVector(sr)){
					updateStoredRouteVector(sr, newName);
				}
			}
			modifyRouteInNonFavoriteProfile(oldName, newName);
			
			// Lower-casing makes "Route" and "route" prefixes count alike in the default-name
			// table.
			renameUsedDefaultProfileName(oldName.toLowerCase(), newName.toLowerCase());
			
			return true;
		}else{
			return false;
		}		
	}

	/**
	 * The server removal comes first, so if it throws no local list changes. Only names starting
	 * with "route" in any case reach the name table, and there a suffix that is not an integer is
	 * ignored.
	 */
	public static void deleteProfile(final RouteProfile routeProfile) throws TAException {

		ServerDelegate.removeProfile(routeProfile.getProfile_id());
		removeRouteFromNonFavoriteProfile(routeProfile.getName());
		
		StoredRouteType sr = getStoredRouteFromList(routeProfile.getName());				
		if(sr != null && isInsideStoredRouteVector(sr)){
			removeRouteFromStoredRouteVector(sr);				
		}
		
		if (routeProfile.getName().toLowerCase().startsWith("route")) {
			removeUsedDefaultProfileName(routeProfile.getName());
		}

	}
	
	/**
	 * Stamps the route time, turns recording off, appends and saves the recorded route, then
	 * clears the current route and running profile, which fires name listeners with "". If saving
	 * throws, the clearing step is not reached.
	 */
	public static void stopRecordAction() throws TAException{
		TAContext.updateRouteTime();
		changeRouteRecordingState();
		if (_currentRoute != null){		
			_storedRouteVector.addElement(_currentRoute);
			saveStoredRouteList();
		}
		setCurrentRouteToNull();
	}
	
	/**
	 * Nothing is saved here; only the running flags and current route are cleared.
	 */
	public static void stopProfileAction() {
		
		changeProfileRunningState(false);
		_isFavoriteRouteRunning = false;
		setCurrentRouteToNull();		
	}
	
	public static void setCurrentRouteToNull() {
		
		_currentRoute = null;
		setRunningProfile("", "");
	}
		
	/**
	 * Asks each stored route for a match through getStoredRouteByName and returns the first
	 * non-null answer; with no match or an empty vector the result is null, because the last value
	 * held is either a null element or a null lookup.
	 */
	public static StoredRouteType getStoredRouteFromList(String routeName) {

		Log.d("storeroutetag", "getting store route, " + routeName + " from list");
		
		StoredRouteType toReturn = null;
		
		for(int i = 0; i < _storedRouteVector.size(); i++) {
			
			toReturn = _storedRouteVector.elementAt(i);
			
			if (toReturn != null) {
				toReturn = toReturn.getStoredRouteByName(routeName);
				
				if (toReturn != null) {
					return toReturn;
				}
			}
		}

		return toReturn;		
	}
	
	/**
	 * Starts a recording under the running profile id: the recording flag is toggled on, so it
	 * must be off beforehand, and the new profile is put first in the non-favorite array. The
	 * route is not saved until stopRecordAction.
	 */
	public static void createNewStoredRoute(String newName) {
		
		_currentRoute = new StoredRouteType(_runningProfileID, newName);
		setRunningProfileName(newName);
		
		changeRouteRecordingState();
		RouteProfile rp = new RouteProfile(_runningProfileID, newName, false);
		addRouteToNonFavoriteProfile(rp);
		
		TAContext.clearUnrecordedPoints();
	}	
	
	/**
	 * Unlike createNewStoredRoute, the route arrives complete with its points and bounds, becomes
	 * current and is saved at once.
	 */
	public static void createStoredRoute(String newName, Vector<Point> newRoute, 
			double maxLat, double maxLong, double minLat, double minLong) throws TAException {		
		
		Log.d("storeroutetag", "creating stored route... " + newName);
		_currentRoute = new StoredRouteType(_runningProfileID, newName, 
				newRoute, maxLat, maxLong, minLat, minLong);			
		
		_storedRouteVector.addElement(_currentRoute);
		
		saveStoredRouteList();
	}	
	
	public static void recordRoute(double latitude, double longitude){
		
		// Point takes longitude first, then latitude.
		_currentRoute.recordPoint(new Point(longitude, latitude));
	}
	
	public static void setCurrentRouteByStoredRoute(StoredRouteType storedRouteType){
		
		_currentRoute = storedRouteType;
	}
	
	public static StoredRouteType getCurrentRoute() {
		
		return _currentRoute;
	}
	
	public static boolean isRouteGotFromServer() {
		
		return _isRouteGotFromServer;
	}
		
		
	public static RouteProfile[] getFavoriteProfile() throws TAException {
		ensureRoutesProfilesRetrieved();
		return _favoriteProfile;
	}
	
	public static RouteProfile[] getNonFavoriteProfile() throws TAException {
		ensureRoutesProfilesRetrieved();
		return _nonFavoriteProfile;
	}
	
	public static RouteProfile[] getRecentProfile() throws TAException {
		ensureRoutesProfilesRetrieved();
		return _recentProfile;
	}	
	
	/**
	 * On refetch, a profile counts as recent when the configuration string keyed by its id is
	 * non-empty; that string is parsed as a long into its recent time. Example: 5 profiles with 2
	 * favorites give a favorite array of 2 and a non-favorite array of 3; 7 recent profiles with
	 * maxNumOfRecentRoutes of 5 give a recent array of 5, filled in sorted order. Recent times of
	 * -1 are skipped, so trailing slots can stay null.
	 */
	private static void ensureRoutesProfilesRetrieved() throws TAException {
		synchronized(_lock) {
			if(_needUpdateRouteList){
				RouteProfile[] profile = ServerDelegate.getRoutesProfiles();
				
				int numOfFavorite = 0;
				int numOfRecent = 0;
				ArrayList<RouteProfile> al = new ArrayList<RouteProfile>();
				
				for (RouteProfile routeProfile : profile) {
					if (!TAConfigurations.getConfigurations().getString(routeProfile.getProfile_id()).equalsIgnoreCase("")) {
						routeProfile.setRecentTime(Long.parseLong(TAConfigurations.getConfigurations().getString(routeProfile.getProfile_id())));
						numOfRecent++;
						al.add(routeProfile);
					}
					
					if(routeProfile.isIs_favorite()){
						numOfFavorite++;
					}
				}
				
				int numOfNonFavorite = profile.length-numOfFavorite;
				
				_favoriteProfile = new RouteProfile[numOfFavorite];
				_nonFavoriteProfile = new RouteProfile[numOfNonFavorite];
				
				int ithFavorite = 0;
				int ithNonFavorite = 0;
				
				for(RouteProfile routeProfile : profile){
					if(routeProfile.isIs_favorite()){
						_favoriteProfile[ithFavorite++] = routeProfile;
					}else{
						_nonFavoriteProfile[ithNonFavorite++] = routeProfile;
					}
				}
				
				// Uses RouteProfile's own compareTo for the recent order.
				Collections.sort(al);
				
				if (al != null && al.size()>TAConfigurations.getConfigurations().getInt("maxNumOfRecentRoutes")) {
					numOfRecent = TAConfigurations.getConfigurations().getInt("maxNumOfRecentRoutes");
				}
				
				_recentProfile = new RouteProfile[numOfRecent];
				
				int ithRecent = 0;
				for(RouteProfile routeProfile:al){
					if (ithRecent >= TAConfigurations.getConfigurations().getInt("maxNumOfRecentRoutes")) {
						break;
					}
					if (routeProfile.getRecentTime()!=-1) {
						_recentProfile[ithRecent++] = routeProfile;
					}
				}
				
				// Cleared only after all arrays are rebuilt, so an exception from the server or
				// parsing leaves it set and the next getter retries.
				_needUpdateRouteList = false;
			}
		}
	}	

	public static void modifyRouteInNonFavoriteProfile(String oldName, String newName){

		// Only the first entry with the old name is renamed.
		for(int i = 0, n = _nonFavoriteProfile.length; i < n; i++){		
			if(_nonFavoriteProfile[i].getName().equals(oldName)){				
				_nonFavoriteProfile[i].changeName(newName);			
				break;
			}
		}
	}
	
	/**
	 * Builds a new array with the added profile at index 0, so arrays handed out earlier keep
	 * their old contents.
	 */
	public static void addRouteToNonFavoriteProfile(RouteProfile routeProfile) {
		
		if (_nonFavoriteProfile != null) {
			RouteProfile routeProfileNew[] = new RouteProfile[_nonFavoriteProfile.length + 1];
			System.arraycopy(_nonFavoriteProfile, 0, routeProfileNew, 1, _nonFavoriteProfile.length);
			routeProfileNew[0] = routeProfile;
			_nonFavoriteProfile = routeProfileNew;
		} else {
			
			_nonFavoriteProfile = new RouteProfile[1];
			_nonFavoriteProfile[0] = routeProfile;
		}
	}
	
	/**
	 * Appends after the existing entries; the non-favorite array must already exist.
	 */
	public static void addRoutesToNonFavoriteProfile(RouteProfile[] routeProfiles) {
		
		RouteProfile routeProfileNew[] = new RouteProfile[_nonFavoriteProfile.length + routeProfiles.length];
		System.arraycopy(_nonFavoriteProfile, 0, routeProfileNew, 0, _nonFavoriteProfile.length);
		System.arraycopy(routeProfiles, 0, routeProfileNew, _nonFavoriteProfile.length, routeProfiles.length);
		_nonFavoriteProfile = routeProfileNew;
	}
	
	public static void removeRouteFromNonFavoriteProfile(String routeName) {

	    	// Every entry with the given name is dropped; example: names a, b, c with "b" removed
	    	// give a, c.
	    	RouteProfile[] newTempArray = new RouteProfile[_nonFavoriteProfile.length - 1];
			int element = 0;
			for (int i = 0, n = _nonFavoriteProfile.length; i < n; i++) {
				if (!routeName.equals(_nonFavoriteProfile[i].getName())) {
					newTempArray[element] = _nonFavoriteProfile[i];
					element++;
				}
			}
			_nonFavoriteProfile = newTempArray;
	}	
	
	/**
	 * Reads the integer after the sixth character as the index. On an empty table it records the
	 * index, sets min to it and next to 1, or 2 when the index is 1; example: adding suffix 3
	 * gives {3, min 3, next 1}. Otherwise it marks the index, lowers min if needed and, when it
	 * took next, moves next past used indexes. A non-integer suffix throws before any change and
	 * nothing is saved.
	 */
	public static void addUsedDefaultProfileName(String RouteName) throws TAException {
		try{
			int nameIdx = Integer.parseInt(RouteName.substring(6));
			Integer routeNameIdxInt = new Integer(nameIdx);
			if(_profileNameHash.isEmpty()){
				_profileNameHash.put(routeNameIdxInt, "");
				_profileNameHash.put("min", routeNameIdxInt);
				if(nameIdx!=1){
					_profileNameHash.put("next", new Integer(1));
				}else{
					_profileNameHash.put("next", new Integer(2));
				}			
			}else{
				_profileNameHash.put(routeNameIdxInt, "");
				
				int minIdx = ((Integer)_profileNameHash.get("min")).intValue();
				int nextIdx = ((Integer)_profileNameHash.get("next")).intValue();
				
				if(nameIdx < minIdx){
					_profileNameHash.put("min", routeNameIdxInt);
				}
				
				if(nameIdx == nextIdx){			
					// Example: used indexes 1, 2 and 4 with next 3; adding 3 steps next to 4,
					// which is used, then to 5.
					while(isIndexUsed(++nextIdx))
						continue;
					
					_profileNameHash.put("next", new Integer(nextIdx));
				}
			}
			
			saveProfileNames();
		} catch(NumberFormatException nfe) {
		}			
	}
		
	/**
	 * Does nothing unless the index is recorded. Example: used 2 and 5 with min 2 and next 1;
	 * removing 2 keeps next at 1 and moves min up to 5. A suffix that is missing or not an integer
	 * is ignored.
	 */
	public static void removeUsedDefaultProfileName(String RouteName) throws TAException {
		
		try {
			int nameIdx = Integer.parseInt(RouteName.substring(6));
			Integer routeNameIdxInt = new Integer(nameIdx);
			
			if (_profileNameHash.get(routeNameIdxInt) != null) {
				_profileNameHash.remove(routeNameIdxInt);
				
				// Only the "min" and "next" keys remain, so no index is used and the table resets
				// to the empty state.
				if(_profileNameHash.size() == 2){
					_profileNameHash = new Hashtable<Object, Object>();				
				}else{
					int minIdx = ((Integer)_profileNameHash.get("min")).intValue();
					int nextIdx = ((Integer)_profileNameHash.get("next")).intValue();
					
					if(nextIdx > nameIdx){
						_profileNameHash.put("next", new Integer(nameIdx));
					}
					
					if(minIdx == nameIdx){
						// This scan ends because at least one used index is still in the table
						// when this branch runs.
						while(!isIndexUsed(++minIdx))
							continue;
						
						_profileNameHash.put("min", new Integer(minIdx));
					}
				}
				
				saveProfileNames();
			}
		} catch(NumberFormatException | StringIndexOutOfBoundsException nfe) {
		}		
	}		
	
	/**
	 * Both names arrive lower-cased. Flag 0 means both names look like defaults, flag 1 means only
	 * the old one does and flag 2 means only the new one does. Names that are not "route", a
	 * separator and more after it (such as "route" alone) leave the index bookkeeping untouched.
	 */
	public static void renameUsedDefaultProfileName(String oldRouteName, String newRouteName) throws TAException {
		
		boolean needChangeOldIndex = false;
		boolean needChangeNewIndex = false;
			
		int flag = 0;
		if (oldRouteName.startsWith("route") && oldRouteName.length() > 6) {
			if (newRouteName.startsWith("route") && newRouteName.length() > 6) {
				flag = 0;
			} else {
				flag = 1;
			}
		} else if (newRouteName.startsWith("route") && newRouteName.length() > 6) {				
			flag = 2;
		} else {
			return;
		}			
		
		if (flag == 0) {
			needChangeOldIndex = isStringInInt(oldRouteName.substring(6));
			needChangeNewIndex = isStringInInt(newRouteName.substring(6));
			
			if (needChangeOldIndex) {
				if (needChangeNewIndex) {
					removeUsedDefaultProfileName(oldRouteName);
					addUsedDefaultProfileName(newRouteName);	
				} else {
					removeUsedDefaultProfileName(oldRouteName);
				}
			} else {
				if (needChangeNewIndex) {
					addUsedDefaultProfileName(newRouteName);
				}
			}
		} else if (flag == 1) {			
			needChangeOldIndex = isStringInInt(oldRouteName.substring(6));

			if (needChangeOldIndex) {
				removeUsedDefaultProfileName(oldRouteName);
			}
		} else if (flag == 2) {				
			needChangeNewIndex = isStringInInt(newRouteName.substring(6));

			if (needChangeNewIndex) {
				addUsedDefaultProfileName(newRouteName);
			}
		}
	}	
	
	/**
	 * True whenever parseInt succeeds, such as "12" or "-3"; false for "" or "12a".
	 */
	public static boolean isStringInInt(String num) {
		
		boolean isStringInInt = false;
		
		try{
			Integer.parseInt(num);
			
			isStringInInt = true;
		}catch(NumberFormatException nfe){
			
			isStringInInt = false;
		}
		
		return isStringInInt;
	}
	
	public static boolean isIndexUsed(int routeNumIdx) {
	
		return _profileNameHash.get(new Integer(routeNumIdx)) != null;
	}
	
	/**
	 * Returns 1 on an empty table, otherwise the stored "next" value, or 0 when that key is
	 * missing.
	 */
	public static int getDefaultIndex() {
		
		int idxNum = 0;
		
		if (_profileNameHash.isEmpty()){
			idxNum = 1;
		} else {
			Integer defaultIdx = (Integer)_profileNameHash.get("next");
			idxNum = defaultIdx == null ? 0 : defaultIdx.intValue();
		}
		
		return idxNum;
	}
	
	/**
	 * A non-favorite profile makes the stored route of the same name current, which is null when
	 * none matches. The running profile, flags and last-run configuration are then set; with
	 * needPlaying a clip is queued.
	 */
	public static void activateProfile(RouteProfile routeProfile, boolean needPlaying) throws TAException {
		if(!routeProfile.isIs_favorite()){
			Log.d("storeroutetag", "set current route (" + routeProfile.getName() + ")by stored route...");
			StoredRouteType storedRouteType = getStoredRouteFromList(routeProfile.getName());
			setCurrentRouteByStoredRoute(storedRouteType);			
		}				
			
		TARoutes.setRunningProfile(routeProfile.getProfile_id(), routeProfile.getName(), routeProfile.isNeed_points());


		TARoutes.changeProfileRunningState(true);
		_isFavoriteRouteRunning = routeProfile.isIs_favorite();
			
		TAConfigurations.getConfigurations().setStrings(new String[]{"LastRunRoute","IsLastRunRouteFavorite","LastRunRouteName"}, new String[]{TARoutes.getRunningProfileID(), routeProfile.isIs_favorite() ? "true" : "false", routeProfile.getName()});
		
		if (needPlaying) {
			String checkingTrafficMp3 = "";
			if (TAConfigurations.getConfigurations().getBoolean("PoisEnabled")) {
				int lastTimePlayed = TAConfigurations.getConfigurations().getInt("RouteSponsorshipMp3LastPlayed");
				// Seconds since the epoch, the unit the last-played value is stored in.
				long currentTime  = new Date().getTime()/1000;
				
				// Example: with an interval of 3600 and the sponsorship clip played 1000 seconds
				// ago, the checking-traffic clip is chosen; a stored 0 means never played, so the
				// sponsorship clip plays. A failed ad request is ignored and the play time is
				// still recorded.
				if (lastTimePlayed != 0 && lastTimePlayed > currentTime - TAConfigurations.getConfigurations().getInt("RouteSponsorshipMp3PlayInterval")) {
					checkingTrafficMp3 = TAConfigurations.getConfigurations().getString("CheckingTrafficMp3");
				} else {
					checkingTrafficMp3 = TAConfigurations.getConfigurations().getString("RouteSponsorshipMp3");
					try {
						ServerDelegate.postPlayAdRequest(checkingTrafficMp3, null);
					} catch (TAException e) {	
					}
					TAConfigurations.getConfigurations().setString("RouteSponsorshipMp3LastPlayed", String.valueOf(currentTime));
				}
			} else {
				checkingTrafficMp3 = TAConfigurations.getConfigurations().getString("CheckingTrafficMp3");				
			}
			Log.d("tester",checkingTrafficMp3);
			if (checkingTrafficMp3 != null && ! "".equals(checkingTrafficMp3)) {
				TAAlerts.addClipToClipsStack(TAAlerts.getAlert(checkingTrafficMp3));
			} else {
				// When the chosen clip name is empty, only non-favorite profiles retry with the
				// CheckingTrafficMp3 value.
				if (!routeProfile.isIs_favorite()) {
					TAAlerts.addClipToClipsStack(TAAlerts.getAlert(TAConfigurations.getConfigurations().getString("CheckingTrafficMp3")));
				}
			}
		}
	}
	
	public static void activateProfile(RouteProfile routeProfile) throws TAException {
		activateProfile(routeProfile, true);
	}
	
	/**
	 * Adding skips a listener already present, so each is called once per name change.
	 */
	public static ArrayList<ProfileNameListener> profileNameListeners = new ArrayList<ProfileNameListener>();
	public static void addProfileNameListener(ProfileNameListener listener) {
		if (!profileNameListeners.contains(listener)) {
			profileNameListeners.add(listener);
		}
	}
	public static void removeProfileNameListener(ProfileNameListener listener) {
		profileNameListeners.remove(listener);
	}
	
	
	/**
	 * Unlike name listeners, adding the same point listener twice makes it called twice.
	 */
	public static ArrayList<PointRecordedListener> pointRecordedListeners = new ArrayList<PointRecordedListener>();
	public static void addPointRecordedListener(PointRecordedListener listener) {		
		pointRecordedListeners.add(listener);
	}

	public static void removePointRecordedListener(PointRecordedListener listener) {
		pointRecordedListeners.remove(listener);
	}
	
	public static void firePointRecorded() {
		for (PointRecordedListener listener: pointRecordedListeners) {
			listener.pointRecorded();
		}
	}
	
	public static void setRunningProfileNeedPoints(boolean need_points) {
		_runningProfileNeedPoints = need_points;
	}
	
	public static boolean isRunningProfileNeedPoints() {
		return _runningProfileNeedPoints;
	}
	
	/**
	 * Filled by populateSelectedRoutePoints together with the bounds below.
	 */
	private static Vector<Point> _selectedRoutePoints;
	
	private static double _selectedRouteMaxLat;
	private static double _selectedRouteMinLat;
	private static double _selectedRouteMaxLog;
	private static double _selectedRouteMinLog;
	
	/**
	 * Prefers the route's sorted points and uses its polylines only when those are null or empty.
	 * The bounds start from the first point and stay 0 when there is none; example: latitudes 10,
	 * 12 and 9 give max 12 and min 9.
	 */
	public static void populateSelectedRoutePoints(Routes route) {
		_selectedRoutePoints = new Vector<Point>();
		
		
		_selectedRouteMaxLat = 0;
		_selectedRouteMinLat = 0;
		_selectedRouteMaxLog = 0;
		_selectedRouteMinLog = 0;
		
		boolean first = true;
		

		if (route.getSortedPoints() != null && route.getSortedPoints().length > 0) {
			for (Point p : route.getSortedPoints()) {
				_selectedRoutePoints.add(p);
						
				if (first) {
					_selectedRouteMaxLat = p.getLat();
					_selectedRouteMinLat = p.getLat();
					_selectedRouteMaxLog = p.getLog();
					_selectedRouteMinLog = p.getLog();
					
					first = false;
				}
				
				// The else is enough because a value above the maximum cannot also be below the
				// minimum.
				if (p.getLat() > _selectedRouteMaxLat) {
					_selectedRouteMaxLat = p.getLat();
				} else {
					if (p.getLat() < _selectedRouteMinLat) {
						_selectedRouteMinLat = p.getLat();
					}
				}
				
				if (p.getLog() > _selectedRouteMaxLog) {
					_selectedRouteMaxLog = p.getLog();
				} else {
					if (p.getLog() < _selectedRouteMinLog) {
						_selectedRouteMinLog = p.getLog();
					}
				}
			}
		} else {
			for (Polylines polyline : route.getPolylines()) {
				for (Point p : polyline.getPoints()) {
					_selectedRoutePoints.add(p);
							
					if (first) {
						_selectedRouteMaxLat = p.getLat();
						_selectedRouteMinLat = p.getLat();
						_selectedRouteMaxLog = p.getLog();
						_selectedRouteMinLog = p.getLog();
						
						first = false;
					}
					
					if (p.getLat() > _selectedRouteMaxLat) {
						_selectedRouteMaxLat = p.getLat();
					} else {
						if (p.getLat() < _selectedRouteMinLat) {
							_selectedRouteMinLat = p.getLat();
						}
					}
					
					if (p.getLog() > _selectedRouteMaxLog) {
						_selectedRouteMaxLog = p.getLog();
					} else {
						if (p.getLog() < _selectedRouteMinLog) {
							_selectedRouteMinLog = p.getLog();
						}
					}
				}
			}			
		}
	}
	
	public static Vector<Point> getSelectedRoutePoints() {
		return _selectedRoutePoints;
	}
	
	public static double getSelectedRouteMaxLat() {
		return _selectedRouteMaxLat;
	}
	
	public static double getSelectedRouteMinLat() {
		return _selectedRouteMinLat;
	}
	
	public static double getSelectedRouteMaxLog() {
		return _selectedRouteMaxLog;
	}
	
	public static double getSelectedRouteMinLog() {
		return _selectedRouteMinLog;
	}
}
