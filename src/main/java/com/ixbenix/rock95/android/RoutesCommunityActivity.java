/*
 * Lists the favourite route profiles from TARoutes in an expandable list with a single group, and
 * lets the user activate, deactivate or return one. The list loads once in an AsyncTask at
 * creation, and later reloads through listUpdaterHandler, which is passed to the recording toggle.
 * Both row taps and the context menu lead to activateProfile. That method acts on the mode flags
 * in this screen's intent and on what TARoutes reports as running or recording: it returns the
 * profile to the tab host's caller, stops the active route or recording after a confirmation, or
 * activates the profile, stores the activation time and moves on through goToMap. Child ids hold
 * the row position as 1000 plus its index, and the context-menu code reads it back.
 */
package com.ixbenix.rock95.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixbenix.rock95.android.fragments.SeeLiveTrafficFragmentActivity;

import java.util.Date;

/*
 * This class lists the community favourite routes and 
 * activates the selected one.
 */
public class RoutesCommunityActivity extends Activity {
	
	private CommunityRoutesExpandableListAdapter listAdapter; // reference to CommunityRoutesExpandableListAdapter
	private String groups = "Community"; // title of the single group row
	/**
	 * Starts as an empty array, so the adapter reports zero rows and the empty view shows until
	 * the first load. Each load replaces the whole array instead of changing it in place.
	 */
	private RouteProfile[] children = new RouteProfile[0]; // child rows for the favourite routes
	private ExpandableListView routesList; // reference to ExpandableListView that hold both group & their child
	private Handler listUpdaterHandler;
	/**
	 * Child ids are (group + 1) * GROUP_ORDER + child; group ids are plain positions below it.
	 * This lets the context menu tell rows apart by id alone.
	 */
	private static final int GROUP_ORDER = 1000;
	
	@Override
	protected void onStop() {
		super.onStop();
		//user usage logging
        ClickStreamV2.onEndSession(this);
	}
	
	@Override
	protected void onResume() {
		// A UI event is logged each time this tab becomes visible.
		Utilities.addUiEvent("V07T03");
		super.onResume();
		  //user usage logging
        ClickStreamV2.onStartSession(this);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
    	try{
    		super.onCreate(savedInstanceState);
    		// Without an application context the welcome screen is started again and this one
    		// finishes before any view is built.
    		if(TAContext.getAppContext()==null)
    		{
    			Intent mainIntent = new Intent();
    			mainIntent.setClassName(this.getBaseContext(),WelcomeActivity.class.getName());
    			startActivity(mainIntent);
    			finish();
    		}
    		else {
		        // requestWindowFeature must run before setContentView, otherwise Android throws.
		        requestWindowFeature(Window.FEATURE_NO_TITLE);
		        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		        setContentView(R.layout.routes);
		        // volume keys control the DTMF stream
				setVolumeControlStream(AudioManager.STREAM_DTMF);
				routesList = (ExpandableListView) findViewById(R.id.ListViewRoutes);
				
				TextView emptyText = (TextView)findViewById(R.id.empty);
				emptyText.setText("No community routes.");
				// The "No community routes." text replaces the list whenever the adapter's isEmpty
				// returns true.
				routesList.setEmptyView(emptyText);
				listAdapter = new CommunityRoutesExpandableListAdapter();
		        routesList.setAdapter(listAdapter);
		        routesList.setClickable(true);
		        routesList.setTextFilterEnabled(true);
		        // A tap on a route goes through activateProfile; returning true marks the click as
		        // handled, and on failure an error is shown and false is returned.
		        routesList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					
					public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
							long id) {
						try{
					    	activateProfile(groupPosition, childPosition);
					    	return true;
						}
						catch(Throwable t){
							GUIUtilities.showError("Error executing command!", t);
						}
						return false;
					}
					
				});

		        // Passed to GUIUtilities.recordClicked in activateProfile. Any message it receives
		        // fetches the favourites again on a worker thread, then swaps the array and
		        // refreshes the list together on the UI thread.
		        listUpdaterHandler = new Handler(){
	                public void handleMessage(Message m){
	                	new Thread(){
	            			public void run()
	            			{
	            				if (children!=null) {
	    			    	        try{	            					
	    		    	        		TARoutes._needUpdateRouteList = true;
	    		    					final RouteProfile[] profiles = TARoutes.getFavoriteProfile();
	    		    					// the list and its data change together on the UI thread
	    		    					runOnUiThread(new Runnable() {
	    		    						public void run() {
	    		    							children = profiles;
	    		    							listAdapter.notifyDataSetChanged();
	    		    						}
	    		    					});
	    			    			}catch(Throwable tae){
	    			    				GUIUtilities.showError("Error retrieving routes list!",tae);
	    			    			}
	    				        }
	            			}
	            		}.start();
	                }
	            };
			    
	            //A task that retrieves the favourite routes in the background.
	            new AsyncTask<Object, Object,Object>(){
	        		@Override
	        	    protected Object doInBackground(Object... object){
			        	Throwable tret = null;
			        	try {
							children = TARoutes.getFavoriteProfile();
	        			} catch (Throwable e) {
							tret = e;
	        			}
	        			return tret;
	        		}
	        		@Override
	                protected void onPostExecute(Object result) {
		                try{
				        	super.onPostExecute(result);
				        	if (result instanceof Throwable) {
								Throwable t = (Throwable)result;
				        		GUIUtilities.showError("Error getting routes list!", t);
				        	}
				        	else {
				        		// Expands the single group so the routes show without a tap on the
				        		// header.
				        		routesList.expandGroup(0);
				        	}
			        	}
						catch(Throwable tae){
							GUIUtilities.showError("Error displaying routes!",tae);
						}
	        		}
	            }.execute();
	            // Long presses on the list now build a menu through onCreateContextMenu.
	            registerForContextMenu(routesList);
    		}
    	}
    	catch(Throwable e){
    		// Any failure during setup, including inflation and finding views, ends up in one
    		// error dialog.
    		GUIUtilities.showError("Error creating RoutesActivity!",e);
    	}
    }

	/*
	 * This method opens the live traffic screen for the activated community route.
	 */
	protected void goToMap() {
		// If it is seeing if there is an active route to show, do not go to map
		if(getIntent().getBooleanExtra("isActivatingAlternateRoute", false)){
			// The tab host's result is set here because this screen runs inside it; finishing
			// closes the tab host, and the caller then activates the route and asks for an alternate.
			getParent().setResult(RoutesActivity.ROUTES_ACTIVATE_AND_GET_ALT);
			finish();
		} else {
			// Otherwise it opens the live traffic screen with an action made from the package name
			// plus "ACTIVATING_EXISTING_ROUTE".
			Intent routeIntent = new Intent(TAContext.getAppContext(),SeeLiveTrafficFragmentActivity.class); 
			routeIntent.setAction(TAContext.getAppContext().getPackageName()+"ACTIVATING_EXISTING_ROUTE");
			startActivity(routeIntent); 
		}
	}

	/*
	 * This method activate the selected profile
	 */
	protected void activateProfile(int groupPosition, int childPosition) {
		try {
			// Only childPosition picks the profile, since the adapter has a single group.
			final RouteProfile profile = children[childPosition];

			// return the selected profile to the caller
			if(getIntent().getBooleanExtra("isRetrievingRouteProfile", false)){
				getIntent().putExtra("routeName", profile.getName());
	        	getIntent().putExtra("profileId", profile.getProfile_id());
	        	getIntent().putExtra("isFavourite", profile.isIs_favorite());
	        	getParent().setResult(RESULT_OK,getIntent());
	        	finish();
			} else if (isActiveProfile(profile)) {
				if (TARoutes.isRouteRecording()) {	
					GUIUtilities.recordClicked(MapActivity.recordButtonInMap, RoutesActivity.recordButtonInRoutes, listUpdaterHandler);
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(TAContext.getCurrentActivity());
					builder.setMessage("Would you like to stop running route?")
					.setCancelable(false)
					.setTitle("Deactivating Route:")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								TARoutes.stopProfileAction();
								// Refreshes the rows so the active marker disappears from the
								// stopped route.
								listAdapter.notifyDataSetChanged();
							} catch (Throwable t) {
								Log.e(TAContext.LOG_TAG, "Error retrieving routes list!", t);
							}
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			} else {
				// Activating a different route while recording first asks to stop recording, then
				// activates the new profile on Yes; No leaves everything as it was.
				if(TARoutes.isRouteRecording()){
					AlertDialog.Builder builder = new AlertDialog.Builder(TAContext.getCurrentActivity());
					builder.setMessage("Would you like to stop recording route?")
					.setCancelable(false)
					.setTitle("Activating Route:")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								// stop route recording
								TARoutes.stopRecordAction();
								//activate the route
								TARoutes.activateProfile(profile);
								// The activation time is stored as milliseconds since the epoch,
								// under the profile id as key, for example "1700000000000".
								Date d=new Date();
								//save the activating latest time stamp to the local cache
								TAConfigurations.getConfigurations().setString(profile.getProfile_id(), Long.toString(d.getTime()));
								TARoutes._needUpdateRouteList = true;
								goToMap();
							} catch (Throwable tae) {
								GUIUtilities.showError("Error activating route!", tae);
							}
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				} else if (TARoutes.isProfileRunning()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(TAContext.getCurrentActivity());
					builder.setMessage("Would you like to stop running route?")
					.setCancelable(false)
					.setTitle("Activating Route:")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								// stop the running route
								TARoutes.stopProfileAction();
								//activate the route
								TARoutes.activateProfile(profile);
								Date d=new Date();
								//save the activating latest time stamp to the local cache
								TAConfigurations.getConfigurations().setString(profile.getProfile_id(), Long.toString(d.getTime()));
								TARoutes._needUpdateRouteList = true;
								goToMap();
							} catch (Throwable tae) {
								GUIUtilities.showError("Error activating route!", tae);
							}
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					//activate the route
					TARoutes.activateProfile(profile);
					Date d=new Date();
					//save the activating latest time stamp to the local cache
					TAConfigurations.getConfigurations().setString(profile.getProfile_id(), Long.toString(d.getTime()));
					
					TARoutes._needUpdateRouteList = true;
					goToMap();
				}
			}
		}
		catch(Throwable t){
			GUIUtilities.showError("Error activating route!", t);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		try {
			super.onCreateContextMenu(menu, v, menuInfo);
			ExpandableListView.ExpandableListContextMenuInfo mi = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
			// Only child rows carry ids of 1000 and up, so the group header (id 0) gets no menu.
			if(mi.id>=GROUP_ORDER) {
	 			getMenuInflater().inflate(R.menu.community_route_menu, menu);
	
				// The child index is the id modulo GROUP_ORDER; for example id 1003 gives 1003 %
				// 1000 = 3, the fourth route.
				boolean isActivated = isActiveProfile(children[(int) mi.id % GROUP_ORDER]);
				if (isActivated) {
					menu.findItem(R.id.activate_route).setTitle("Deactivate route");
				}
				else {
					menu.findItem(R.id.activate_route).setTitle("Activate route");
				}
				menu.setHeaderTitle(children[(int) mi.id % GROUP_ORDER].getName());
			}
		}
		catch(Throwable t){
			GUIUtilities.showError("Error creating context menu!", t);
		}
	}
	
	/**
	 * True only when the profile's id equals the id TARoutes reports as running; a null running id
	 * gives false.
	 */
	private boolean isActiveProfile(RouteProfile profile) {
		String runningProfileId = TARoutes.getRunningProfileID();
		return profile.getProfile_id().equals(runningProfileId);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try{
			ExpandableListView.ExpandableListContextMenuInfo mi = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
			// Group rows pass to the default handling, while the activate entry on a child row
			// goes to activateProfile.
			if(mi.id<GROUP_ORDER) {
				return super.onContextItemSelected(item);
			}
			else if(item.getItemId()==R.id.activate_route){
				// The id is split back into positions; for id 1003, group = 1003 / 1000 - 1 = 0
				// and child = 1003 % 1000 = 3.
				this.activateProfile((int) (mi.id / GROUP_ORDER) - 1, (int) mi.id % GROUP_ORDER);
				return true; 
			}
			else {
				return super.onContextItemSelected(item);
			}
		}
		catch(Throwable t){
			GUIUtilities.showError("Error executing command!", t);
		}
		return false;
	}

	/*
	 * This adapter holds only one group "Community" whose children
	 * are the favourite routes.
	 */
	class CommunityRoutesExpandableListAdapter extends BaseExpandableListAdapter{

		/**
		 * Reads children live on every call, so notifyDataSetChanged after a swap of the array is
		 * enough to show the new list.
		 */
		public Object getChild(int groupPosition, int childPosition) {
			return children[childPosition];
		}

		/**
		 * Example: group 0, child 2 gives (0 + 1) * 1000 + 2 = 1002.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			// 1000 because, there is only one group
			return (groupPosition + 1) * GROUP_ORDER + childPosition;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
	    	RouteProfile child = children[childPosition];
	    	View view = convertView;
	    	// Recycled rows are reused, and only views not yet inflated are created from
	    	// routes_children.
	    	if (view == null) {
	    		LayoutInflater inflater = LayoutInflater.from(RoutesCommunityActivity.this);
	    		view = inflater.inflate(R.layout.routes_children, null);
			}
			TextView tv = (TextView) view.findViewById(R.id.tvChild);
	        tv.setText(child.getName());
	        
	        // The marker is hidden with INVISIBLE instead of GONE, so it still takes up space and
	        // row names stay aligned.
	        boolean isActivated = isActiveProfile(child);
			if (isActivated) {
				view.findViewById(R.id.ImageActivateStatus).setVisibility(View.VISIBLE);
			}
			else {
				view.findViewById(R.id.ImageActivateStatus).setVisibility(View.INVISIBLE);
			}
	        
			return view;
		}

		public int getChildrenCount(int groupPosition) {
			return children.length;
		}

		public Object getGroup(int groupPosition) {
			return groups;
		}

		public int getGroupCount() {
			// a single "Community" group
			return 1;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * The header row comes entirely from the routes_groups layout; no text is set on it here.
		 */
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
	    	View view = convertView;
	    	if (view == null) {
	    		LayoutInflater inflater = LayoutInflater.from(RoutesCommunityActivity.this);
	    		view = inflater.inflate(R.layout.routes_groups, null);
			}
			return view;
		}

		public boolean hasStableIds() {
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		/**
		 * Drives the list's empty view: true while children holds no routes.
		 */
		public synchronized boolean isEmpty() {
			return children.length <= 0;
		}
	}
}
