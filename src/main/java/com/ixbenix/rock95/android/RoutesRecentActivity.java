/*
 * Shows the user's recent route profiles as one expandable "Recent" group and lets them activate,
 * deactivate, rename or delete each route by tap or context menu. onCreate builds the list, its
 * adapter and a Handler, then loads the array from TARoutes.getRecentProfile() in an AsyncTask.
 * The adapter, click handling and context menu all index the shared children array by child
 * position. Child ids pack the group and child positions into one long, and the context menu
 * callbacks unpack them again. Rename and delete reload children and call notifyDataSetChanged;
 * activating a route records a timestamp and continues through goToMap.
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
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixbenix.rock95.android.fragments.SeeLiveTrafficFragmentActivity;

import java.util.Date;

public class RoutesRecentActivity extends Activity {
	/**
	 * Label object returned by getGroup; getGroupView does not read it, so the group heading comes
	 * from the routes_groups layout itself.
	 */
	private String groups = "Recent";
    /**
     * Recent routes in display order. It starts empty so the adapter reports zero children before
     * the first load finishes. Each reload replaces it whole rather than editing it in place, and
     * every caller indexes it directly by child position.
     */
    private RouteProfile[] children = new RouteProfile[0];
    /**
     * Multiplier for packing positions into child ids: id = (group + 1) * 1000 + child. Any id at
     * or above it is a child and any id below it is a group, because group ids are the bare group
     * position (0 here).
     */
    private static final int GROUP_ORDER = 1000;
    private ExpandableListView routesList;
    private RecentRoutesExpandableListAdapter listAdapter;
    /**
     * Created in onCreate on the UI thread; any message it receives reloads the recent list. It is
     * handed to GUIUtilities.recordClicked when an active recording route is tapped.
     */
    private Handler listUpdaterHandler;
    
    /** A class that extends BaseExpandableListAdapter that contains the routes list data. */
    class RecentRoutesExpandableListAdapter extends BaseExpandableListAdapter
    {
        public Object getChild(int groupPosition, int childPosition)
        {
            // The group argument is ignored because there is only one group; childPosition must
            // lie within children.
            return children[ childPosition ];
        }
        
        public long getChildId(int groupPosition, int childPosition)
        {
            // Example: group 0, child 3 gives (0 + 1) * 1000 + 3 = 1003. The +1 keeps every child
            // id at or above GROUP_ORDER, so no child id equals the group id 0. Decoding in the
            // context menu relies on child positions staying below GROUP_ORDER.
            return (groupPosition + 1) * GROUP_ORDER + childPosition;
        }
        
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            RouteProfile child = children[ childPosition ];
            
            // Reuses a recycled row when the list supplies one and inflates a new routes_children
            // layout only otherwise.
            if (null == convertView) {
                convertView = LayoutInflater.from(RoutesRecentActivity.this).inflate(R.layout.routes_children, null);
            }
            TextView tv = (TextView)convertView.findViewById(R.id.tvChild);
            tv.setText(child.getName());
            
            //sets the visibility of the image
            boolean isActivated =isActiveProfile(child);
            // Both branches are needed because a recycled row keeps the icon state of the route it
            // showed before; INVISIBLE rather than GONE keeps the icon's space, so the names stay
            // aligned.
            if (isActivated){
            	convertView.findViewById(R.id.ImageActivateStatus).setVisibility(View.VISIBLE);
            }else {
            	convertView.findViewById(R.id.ImageActivateStatus).setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
        
        public int getChildrenCount(int groupPosition)
        {
            // Returns the same count for any group argument, which is why callers can pass 1 and
            // still get the size of children.
            return children.length;
        }
        
        public Object getGroup(int groupPosition)
        {
            return groups;
        }
        
        public int getGroupCount()
        {
            // a single "Recent" group
            return 1;
        }
        
        public long getGroupId(int groupPosition)
        {
            // Group ids are the bare position, so the single group has id 0, below GROUP_ORDER;
            // onContextItemSelected uses this to tell groups from children.
            return groupPosition;
        }
        
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            // Inflated once and returned unchanged; no data is bound to the group row.
            if (null == convertView) {
                convertView = LayoutInflater.from(RoutesRecentActivity.this).inflate(R.layout.routes_groups, null);
            }
            return convertView;
        }
        
        public boolean hasStableIds()
        {
            // Ids depend only on positions, so after a reload an id refers to whichever route now
            // sits at that index.
            return true;
        }
        
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }
        
        public synchronized boolean isEmpty()
        {
            // True when the current children array has no entries; children must be non-null here.
            return children.length <= 0;
        }
    }
    
    @Override
    protected void onStop(){
    	super.onStop();
    	// Ends the click-stream session that onResume opened, so each start call has a matching
    	// end.
    	ClickStreamV2.onEndSession(this);
    }
    
    @Override
    protected void onResume(){
    	Utilities.addUiEvent("V07T01");
    	super.onResume();
    	// Called after super.onResume, so each resume opens a session that the matching onStop
    	// closes.
    	ClickStreamV2.onStartSession(this);//Start of session
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // When TAContext has no application context yet, none of the list is built: the user
            // is sent to WelcomeActivity and this activity finishes.
            if (TAContext.getAppContext() == null){
            	Intent i = new Intent();
            	i.setClassName(getBaseContext(), WelcomeActivity.class.getName());
            	startActivity(i);
            	finish();
            }else{
	            // Must come before setContentView, because Android rejects window features that
	            // are requested after the content is set.
	            requestWindowFeature(Window.FEATURE_NO_TITLE);//get rid of title bar
	            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	            // Together with FLAG_SHOW_WHEN_LOCKED, this lets the screen appear over the lock
	            // screen; FLAG_KEEP_SCREEN_ON keeps the display on while the screen is in front.
	            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	            setContentView(R.layout.routes);
	            // The hardware volume keys adjust the DTMF stream while this activity is in front.
	            setVolumeControlStream(AudioManager.STREAM_DTMF);
	            
            	//grab the reference to the routes list view
            	routesList = (ExpandableListView)findViewById(R.id.ListViewRoutes);
            	
            	// The list shows this text view in place of rows while the adapter reports itself
            	// empty.
            	TextView emptyText = (TextView)findViewById(R.id.empty);
            	emptyText.setText("No recent routes.");
            	routesList.setEmptyView(emptyText);

            	//set up the expandable list adapter
            	listAdapter = new RecentRoutesExpandableListAdapter();
            	routesList.setAdapter(listAdapter);
    
            	//set up the click listener
            	routesList.setClickable(true);
            	routesList.setTextFilterEnabled(true);
            	// Tapping a route runs the same activateProfile path as the context menu's
            	// activate item. Returning true marks the click as handled; false after an error
            	// leaves it unhandled.
            	routesList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition, long id) {
						try {
							activateProfile(groupPosition, childPosition);
			                return true;
						} catch (Throwable t) {
			                GUIUtilities.showError("Error executing command!", t);
		                }
		                return false;
					}
                
            	});
            	
            	//initialize a handler
            	listUpdaterHandler = new Handler(){
            		// Every message triggers a fresh background fetch, whatever its what value;
            		// the message content is not read.
            		@Override
            		public void handleMessage(Message msg){
            			// The reload is skipped when children is null.
            			if (children != null){
            				try {
            		        	new AsyncTask<Object, Object, Object>() {
            		        		protected Object doInBackground(Object... params){
            			                try {
            								// The array is only fetched here. It replaces the adapter's
            								// in onPostExecute, on the UI thread, just before the
            								// adapter is told.
            								return TARoutes.getRecentProfile();
            							} catch (Throwable t) {
            									// Errors are returned as the result instead of
            									// thrown, so onPostExecute on the UI thread can tell
            									// them apart from the array and report them.
            									return t;
            			                }
            		        		}
            		        		
            		        		@Override
            		        		protected void onPostExecute(Object result){
            		        			try {
                			                super.onPostExecute(result);
                			                // Closes any progress dialog that GUIUtilities is
                			                // showing before the result is applied.
                			                GUIUtilities.stopProgressDialog();
                			                // A Throwable result leaves the previous array in
                			                // place; any other result, including null, replaces
                			                // children.
                			                if (!(result instanceof Throwable))
                			                	children = (RouteProfile[]) result;
                			                // Called on both success and failure, so the rows
                			                // match whatever children now holds.
                			                listAdapter.notifyDataSetChanged();
                			                if (result != null && (result instanceof Throwable)) {
                			                	GUIUtilities.showError("Error getting routes list!", (Throwable)result);
                			                } else {
                				                // With no recent routes, the parent's tab host
                				                // switches to tab index 2. The group is expanded in
                				                // either case, so the rows show without a tap.
                				                if (listAdapter.getChildrenCount(1) == 0) {
                	                				RoutesActivity.tabHost.setCurrentTab(2);
                	                			}
                			                	routesList.expandGroup(0);
                			                }
            		        			} catch (Throwable tae) {
            		        				GUIUtilities.showError("Error displaying routes!", tae);
            		        			}
            		        		}
            		        	}.execute();
            				} catch (Throwable tae) {
                			GUIUtilities.showError("Error retrieving routes list!", tae);
            				}
            			}
            		}
            	};
            	// First load at creation. Unlike the handler's reload, this task assigns children
            	// on the worker thread; onPostExecute only reports errors, switches the tab and
            	// expands the group.
            	new AsyncTask<Object, Object, Object>() {
            		protected Object doInBackground(Object... params){
		                try {
							children = TARoutes.getRecentProfile();
						} catch (Throwable t) {
								return t;
		                }
	            		// null signals success; any Throwable is passed on to onPostExecute.
	            		return null;
            		}
            		
            		@Override
            		protected void onPostExecute(Object result){
            			try {
	            			super.onPostExecute(result);
	            			GUIUtilities.stopProgressDialog();
	            			if (result != null && (result instanceof Throwable)) {
		                		GUIUtilities.showError("Error getting routes list!", (Throwable)result);
		                	} else {
		    	                // Same empty check as the reload path: an empty recent list
		    	                // switches the tab host to tab index 2.
		    	                if (listAdapter.getChildrenCount(1) == 0) {
		    	                			RoutesActivity.tabHost.setCurrentTab(2);
		                    }
		                	routesList.expandGroup(0);
		                	}
            			} catch (Throwable tae) {
            				GUIUtilities.showError("Error displaying routes!", tae);
            			}
            		}
            	}.execute();
            	
                // Registered last, after the adapter is set; from here on a long press on a row
                // calls onCreateContextMenu.
                registerForContextMenu(routesList);
            }
        } catch (Throwable e) {
            // Any failure during setup, including view lookups, is shown as an error dialog
            // instead of propagating out of onCreate.
            GUIUtilities.showError("Error creating RoutesActivity!", e);
        }
    }
    
    /** Called when the user takes an existing route from the recent list:
     * either reports the alternate route to the parent or opens the map. */
	protected void goToMap(){
		// In alternate-route mode the result code goes to the parent activity, not to this one,
		// and this screen finishes instead of opening the map.
		if (getIntent().getBooleanExtra("isActivatingAlternateRoute", false)) {
			getParent().setResult(RoutesActivity.ROUTES_ACTIVATE_AND_GET_ALT);
			finish();
		} else {
			Intent intentMapFromRecentList = new Intent(TAContext.getAppContext(), SeeLiveTrafficFragmentActivity.class);
			// The action string is the package name followed directly by
			// ACTIVATING_EXISTING_ROUTE, with no separator between them.
			intentMapFromRecentList.setAction(TAContext.getAppContext().getPackageName() + "ACTIVATING_EXISTING_ROUTE");
			startActivity(intentMapFromRecentList);
		}
	}
    
    /**
     * Picks one path for the tapped route: return it to the parent in retrieval mode, stop it if
     * it is already active, or activate it after asking to stop any recording or running route.
     * groupPosition is not read; only childPosition indexes children.
     */
    protected void activateProfile(int groupPosition, int childPosition) {
    	try {
            final RouteProfile profile = children[childPosition];
            // Retrieval mode: the name, id and favourite flag are put on this activity's own
            // intent, which becomes the parent's RESULT_OK result. The screen then closes without
            // activating anything.
            if (getIntent().getBooleanExtra("isRetrievingRouteProfile", false)) {
                getIntent().putExtra("routeName", profile.getName());
                getIntent().putExtra("profileId", profile.getProfile_id());	//profile id
                getIntent().putExtra("isFavourite", profile.isIs_favorite());		//is favorite
				getParent().setResult(Activity.RESULT_OK, getIntent());
                finish();
            } else if (isActiveProfile(profile)) {

                // An active route that is still recording is stopped through the shared
                // record-button logic. That logic receives listUpdaterHandler, and any message
                // posted to the handler reloads this list.
                if (TARoutes.isRouteRecording()){
                	GUIUtilities.recordClicked(MapActivity.recordButtonInMap, RoutesActivity.recordButtonInRoutes, listUpdaterHandler);
                }else{
                	AlertDialog.Builder builder = new AlertDialog.Builder(TAContext.getCurrentActivity());
                	builder.setMessage("Would you like to stop running route?")
                	       .setCancelable(false)
                	       .setTitle("Deactivating Route:")
                	       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                	           public void onClick(final DialogInterface dialog, final int id) {
                	                try {
                						// Stops the running route, then repaints the rows, which
                						// re-runs isActiveProfile for each one; children itself is
                						// not reloaded.
                						TARoutes.stopProfileAction();
                						listAdapter.notifyDataSetChanged();
                					} catch (final Throwable t) {
                						Log.e(TAContext.LOG_TAG, "Error retrieving routes list!", t);
                					}
                	           }
                	       })
                	       .setNegativeButton("No", new DialogInterface.OnClickListener() {
                	           public void onClick(final DialogInterface dialog, final int id) {
                	                // Just dismiss the dialog
                	           }
                	       });
                	final AlertDialog alert = builder.create();
                	alert.show();
                }
            } else {
            	// Activating while a recording is in progress needs confirmation, and the
            	// recording is stopped before the new profile is activated.
            	if (TARoutes.isRouteRecording()){
            		AlertDialog.Builder builder = new AlertDialog.Builder(TAContext.getCurrentActivity());
                	builder.setMessage("Would you like to stop recording route?")
                	       .setCancelable(false)
                	       .setTitle("Activating Route:")
                	       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                	           public void onClick(final DialogInterface dialog, final int id) {
                	                try {
                	                	//stop the recording in progress
                	                	TARoutes.stopRecordAction();

                	                    TARoutes.activateProfile(profile);
                	                	
                	                	//record the activate time of route
                	                	Date d = new Date();
                	                	// Stores the activation time as Date.getTime()
                	                	// milliseconds turned into decimal text, keyed by the
                	                	// profile id.
                	                	TAConfigurations.getConfigurations().setString(profile.getProfile_id(), ""+d.getTime());
                	                	
                	                	// Marks TARoutes' route list as needing an update before
                	                	// goToMap either finishes this screen or opens the map.
                	                	TARoutes._needUpdateRouteList = true;
                	                	
                	                	goToMap();
                	                } catch (Throwable tae) {
                	                    GUIUtilities.showError("Error activating route!", tae);
                					}
                	           }
                	       })
                	       .setNegativeButton("No", new DialogInterface.OnClickListener() {
                	           public void onClick(DialogInterface dialog, int id) {
                	                // Just dismiss the dialog
                	           }
                	       });
                	AlertDialog alert = builder.create();
                	alert.show();
            	} else{
	            	// A different route that is already running is stopped, after confirmation,
	            	// before this one is activated.
	            	if (TARoutes.isProfileRunning()){
	            		AlertDialog.Builder builder = new AlertDialog.Builder(TAContext.getCurrentActivity());
	                	builder.setMessage("Would you like to stop running route?")
	                	       .setCancelable(false)
	                	       .setTitle("Activating Route:")
	                	       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                	           public void onClick(final DialogInterface dialog, final int id) {
	                	                try {
	                	                	//this will stop any running route
	                	                    TARoutes.stopProfileAction();
	                	                	
	                	                    TARoutes.activateProfile(profile);
	                	                	
	                	                	//record the activate time of route
	                	                	Date d = new Date();
	                	                	TAConfigurations.getConfigurations().setString(profile.getProfile_id(), ""+d.getTime());
	                	                	
	                	                	TARoutes._needUpdateRouteList = true;
	                	                	
	                	                	goToMap();
	                	                } catch (Throwable tae) {
	                	                    GUIUtilities.showError("Error activating route!", tae);
	                					}
	                	           }
	                	       })
	                	       .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                	           public void onClick(DialogInterface dialog, int id) {
	                	                // Just dismiss the dialog
	                	           }
	                	       });
	                	AlertDialog alert = builder.create();
	                	alert.show();
	            	} else {
		                // Nothing is recording or running, so activation happens at once with the
		                // same timestamp, flag and goToMap steps as the confirmed paths.
		                TARoutes.activateProfile(profile);
		                
		                //record the activate time of route
		            	Date d = new Date();
		            	TAConfigurations.getConfigurations().setString(profile.getProfile_id(), ""+d.getTime());
		            	
		            	TARoutes._needUpdateRouteList = true;
		            	
		            	goToMap();
	            	}
            	}
            }
        } catch (Throwable t) {
            GUIUtilities.showError("Error activating route!", t);
        }
    }
	
    /**
     * Refuses to rename the route whose id matches TARoutes' running profile id. The recording
     * check only selects the more specific message, because such a route would also fail the
     * second test. groupPosition is not read.
     */
    protected void editProfile(int groupPosition, int childPosition) {
    	try {
            final RouteProfile profile = children[ childPosition ];

            // Don't want the user renaming the active route, so check for that here.
            if (TARoutes.isRouteRecording() && profile.getProfile_id().equals(TARoutes.getRunningProfileID())) {
            	GUIUtilities.showMessage("Cannot rename a recording route! Please stop recording first and try again.");
            	
            } else if (profile.getProfile_id().equals(TARoutes.getRunningProfileID())) {
            	GUIUtilities.showMessage("Cannot rename an active route! Please deactivate the route first and try again.");
            	
            } else {
            	try {
            		// Opens the rename dialog with the current name and no error line.
            		doRename(profile, profile.getName(), null);
    			} catch (Throwable tae) {
    				GUIUtilities.showError("Error renaming route!", tae);
    			}
            }
        } catch (Throwable t) {
            GUIUtilities.showError("Error renaming route!", t);
        }
	}
	
    /**
     * Shows a name prompt. A blank input makes it call itself again with an error line, so each
     * retry is a new dialog built the same way. setCancelable(false) means only the buttons close
     * it, not back or an outside touch.
     */
    private void doRename(final RouteProfile _profile, String _oldName, String _errorMessage) {
    	final EditText input = new EditText(TAContext.getCurrentActivity());
    	input.setText(_oldName);
    	AlertDialog.Builder builder = new AlertDialog.Builder(TAContext.getCurrentActivity());
    	// Example: the blank-name error gives that text, an empty line, then the prompt; with null
    	// the prompt stands alone.
    	String message = (_errorMessage == null ? "" : _errorMessage + "\n\n") + "Enter new route name:";
    	builder.setMessage(message)
    		   .setView(input)
    	       .setCancelable(false)
    	       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface _dialog, int _id) {
    	                try {
    	                    String newName = input.getText().toString();
    	                    // An empty name reopens the prompt with an empty field and the error
    	                    // line, and nothing is renamed.
    	                    if (newName == null || "".equals(newName)) {
    	                    	doRename(_profile, "", "Error: Route name cannot be blank!");
    	                    } else {
	    	                    boolean success = TARoutes.renameProfile(newName, _profile);
	    	                    if (success) {
	    	                    	TARoutes._needUpdateRouteList = true;
	    	                    	// The recent list is fetched again here on the UI thread
	    	                    	// rather than in an AsyncTask, and then the rows repaint.
	    	                    	children = TARoutes.getRecentProfile();
		                            listAdapter.notifyDataSetChanged();
	    	                    } else {
	    	                    	// When the rename is refused, TARoutes supplies the message
	    	                    	// and children is left as it was.
	    	                    	GUIUtilities.showMessage(TARoutes.getEditErrorMsg());
	    	                    }
    	                    }
    	                } catch (final Throwable t) {
            				GUIUtilities.showError("Error renaming route!", t);
            			}
    	           }
    	       })
    	       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    	           public void onClick(final DialogInterface dialog, final int id) {
    	           }
    	       });
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
	/**
	 * Uses the same running-id guard as editProfile, then asks for confirmation. The removal runs
	 * in a background task, and the list is reloaded only when it succeeds.
	 */
	protected void deleteProfile(int groupPosition, int childPosition) {
    	try{
            final RouteProfile profile = children[ childPosition ];
            
            // Don't want the user deleting the active route, so check for that here.
            if (TARoutes.isRouteRecording() && profile.getProfile_id().equals(TARoutes.getRunningProfileID())) {
            	GUIUtilities.showMessage("Cannot delete a recording route! Please stop recording first and try again.");
            	
            } else if (profile.getProfile_id().equals(TARoutes.getRunningProfileID())) {
            	GUIUtilities.showMessage("Cannot delete an active route! Please deactivate the route first and try again.");
            	
            } else {
            	AlertDialog.Builder builder = new AlertDialog.Builder(TAContext.getCurrentActivity());
            	builder.setMessage("Would you like to delete the route?")
            	       .setCancelable(false)
            	       .setTitle("Deleting Route:")
            	       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            	           public void onClick(final DialogInterface _dialog, final int _id) {
            		            try {
            		            	new AsyncTask<Object, Object, Object>() {
            	        				protected Object doInBackground(Object... params){
            	    		                try {
            	    							TARoutes.deleteProfile(profile);
            	    						} catch (Throwable t) {
            	    								return t;
            	    		                }
            	    	            		return null;
            	            		}
            	            		
            	            		@Override
            						protected void onPostExecute(Object result) {
            		                	try {
                		                	// doInBackground returns either null on success or the
                		                	// Throwable it caught, so this cast cannot fail.
                		                	Throwable t = (Throwable)result;
											if (t == null) {
												TARoutes._needUpdateRouteList = true;
												// Reloaded on the UI thread once the background
												// delete has finished; then the rows repaint.
												children = TARoutes.getRecentProfile();
												listAdapter.notifyDataSetChanged();
											} else {
												GUIUtilities.showError("Error deleting route!", t);
											}
										} catch (Throwable t) {
											GUIUtilities.showError("Error deleting route!", t);
										}
            						}
            		            }.execute();
            				} catch (Throwable t) {
            					GUIUtilities.showError("Error deleting route!", t);
            				}
            	           }
            	       })
            	       .setNegativeButton("No", new DialogInterface.OnClickListener() {
            	           public void onClick(DialogInterface dialog, int id) {
            	                // Just dismiss the dialog
            	           }
            	       });
            	AlertDialog alert = builder.create();
            	alert.show();
            }
        } catch (final Throwable t) {
        	GUIUtilities.showError("Error deleting route!", t);
        }
    }
    
    /**
     * Builds a menu only for child rows; a long press on the group header (id 0) gets nothing
     * beyond what super adds.
     */
    @Override
	public void onCreateContextMenu(ContextMenu _menu, View _v, ContextMenu.ContextMenuInfo _menuInfo) {
        try {
        	super.onCreateContextMenu(_menu, _v, _menuInfo);
            ExpandableListView.ExpandableListContextMenuInfo mi = (ExpandableListView.ExpandableListContextMenuInfo) _menuInfo;
            // id % GROUP_ORDER recovers the child index: id 1003 gives child 3.
            if (mi.id >= GROUP_ORDER) {
                getMenuInflater().inflate(R.menu.recorded_route_menu, _menu);
                // Favourite routes keep only the activate item; edit and delete are hidden for
                // them and shown for every other route.
                if (children[(int)mi.id % GROUP_ORDER].isIs_favorite()) {
                	(_menu.findItem(R.id.edit_route)).setVisible(false);
                	(_menu.findItem(R.id.delete_route)).setVisible(false);
                } else {
                	(_menu.findItem(R.id.edit_route)).setVisible(true);
                	(_menu.findItem(R.id.delete_route)).setVisible(true);
                }
                // The activate item's title matches what activateProfile will do for this route:
                // it reads "Deactivate route" when this is the running route.
                boolean isActivated = isActiveProfile(children[(int)mi.id % GROUP_ORDER]);
                if (isActivated){
                	(_menu.findItem(R.id.activate_route)).setTitle("Deactivate route");
                }
                else {
                	(_menu.findItem(R.id.activate_route)).setTitle("Activate route"); 
                }
                _menu.setHeaderTitle(children[(int)mi.id % GROUP_ORDER].getName());
            }
        } catch (final Throwable t) {
        	GUIUtilities.showError("Error creating context menu!", t);
        }
    }
    
	/**
	 * Compares by profile id, so the profile's id must not be null; a null running id simply gives
	 * false.
	 */
	private boolean isActiveProfile(RouteProfile _profile) {
		String runningProfileId = TARoutes.getRunningProfileID();
		return _profile.getProfile_id().equals(runningProfileId);
	}

    /**
     * Unpacks the child id back into positions: id 1003 gives group 1003 / 1000 - 1 = 0 and child
     * 3. Returns true for the three route items handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem _item) {
        try {
        	final ExpandableListView.ExpandableListContextMenuInfo mi = (ExpandableListView.ExpandableListContextMenuInfo) _item.getMenuInfo();
            // If it's a group item, let the super class handle the command.
            if (mi.id < GROUP_ORDER) {
                return super.onContextItemSelected(_item);
            }
            if (_item.getItemId() == R.id.activate_route) {
                activateProfile((int)mi.id / GROUP_ORDER - 1 , (int)mi.id % GROUP_ORDER);
                return true;
            } else if (_item.getItemId() == R.id.edit_route) {
                editProfile((int)mi.id / GROUP_ORDER - 1 , (int)mi.id % GROUP_ORDER);
                return true;
            } else if (_item.getItemId() == R.id.delete_route) {
                deleteProfile((int)mi.id / GROUP_ORDER - 1 , (int)mi.id % GROUP_ORDER);
                return true;
            } else {
                return super.onContextItemSelected(_item);
            }
        } catch (final Throwable t) {
			// The error is shown and false is returned, so the selection is reported as unhandled.
			GUIUtilities.showError("Error executing command!", t);
        }
        return false;
    }
}
