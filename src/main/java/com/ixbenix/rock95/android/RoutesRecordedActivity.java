/*
 * Shows the user's recorded, non-favorite route profiles as a single expandable group and lets the
 * user activate, deactivate, rename or delete them. onCreate builds the list and loads the
 * profiles from TARoutes on a background task into the shared children array. The inner adapter
 * reads that array by child position, and every refresh replaces the whole array and then calls
 * notifyDataSetChanged. Child taps and context-menu items lead to activateProfile, editProfile or
 * deleteProfile, which check TARoutes' running and recording state first, usually behind a Yes/No
 * dialog. Child ids pack the group and position with GROUP_ORDER so the context-menu handlers can
 * get the array index back from the id.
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

public class RoutesRecordedActivity extends Activity {

	private ExpandableListView routesList;
	/**
	 * The one group object returned by getGroup; getGroupView inflates its layout without binding
	 * this value.
	 */
	private String groups = "Recorded";
	/**
	 * Starts as an empty array so the adapter reports zero children before the first load. It is
	 * replaced wholesale, not mutated, and every handler and adapter method indexes it by child
	 * position.
	 */
	private RouteProfile[] children = new RouteProfile[0];
	private RecordedRoutesExpandableListAdapter listAdapter;
	/**
	 * Any message posted here starts a full reload of children; it is handed to
	 * GUIUtilities.recordClicked when the active route is being recorded.
	 */
	private Handler listUpdaterHandler;
	// Child ids are encoded as (groupPosition + 1) * GROUP_ORDER + childPosition
	private static final int GROUP_ORDER = 1000;

	@Override
	protected void onStop() {
		// Ends the click-stream session that onResume starts, so the two calls stay paired across
		// each visible period.
		super.onStop();
		ClickStreamV2.onEndSession(this);
	}

	@Override
	protected void onResume() {
		Utilities.addUiEvent("V07T02");
		super.onResume();
		ClickStreamV2.onStartSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// With no application context the activity sends the user to WelcomeActivity and
			// finishes. The return skips all view setup, so none of the fields below are set in
			// that case.
			if (TAContext.getAppContext() == null) {
				Intent intent = new Intent();
				intent.setClassName(getBaseContext(),
						WelcomeActivity.class.getName());
				startActivity(intent);
				finish();
				return;
			}
			// Android requires window features to be requested before setContentView, so this must
			// stay ahead of the layout call.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// These flags keep the screen on and let this screen show over the lock screen.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			setContentView(R.layout.routes);

			// While this screen is in front, the hardware volume keys adjust the DTMF stream.
			setVolumeControlStream(AudioManager.STREAM_DTMF);

			routesList = (ExpandableListView) findViewById(R.id.ListViewRoutes);
			TextView emptyText = (TextView) findViewById(R.id.empty);
			emptyText.setText("No saved routes.");
			// The empty view appears whenever the adapter's isEmpty reports a zero-length children
			// array.
			routesList.setEmptyView(emptyText);
			listAdapter = new RecordedRoutesExpandableListAdapter();
			routesList.setAdapter(listAdapter);

			routesList.setClickable(true);
			routesList.setTextFilterEnabled(true);
			routesList
					.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
						public boolean onChildClick(ExpandableListView parent,
								android.view.View v, int groupPosition,
								int childPosition, long id) {
							boolean retVal = true;
							try {
								activateProfile(groupPosition, childPosition);
							} catch (Throwable t) {
								GUIUtilities.showError(
										"Error executing command!", t);
								// Returning false tells the list that the click was not handled
								// after an error.
								retVal = false;
							}
							return retVal;
						}
					});

			// The Handler is created in onCreate on the UI thread, so its messages are handled
			// there. handleMessage ignores the message contents and fetches on a new thread to
			// keep the lookup off the UI thread.
			listUpdaterHandler= new Handler() {

				@Override
				public void handleMessage(Message msg) {
					new Thread() {
						public void run() {
							if (children != null) {
								try {
									// The update flag is raised before each fetch, the same way
									// the rename and delete refresh paths do it.
									TARoutes._needUpdateRouteList = true;
									final RouteProfile[] profiles = TARoutes
											.getNonFavoriteProfile();
									// the list's data and views may only change on the UI thread
									runOnUiThread(new Runnable() {
										public void run() {
											children = profiles;
											listAdapter.notifyDataSetChanged();
										}
									});
								} catch (Throwable tae) {
									GUIUtilities.showError(
											"Error retrieving routes list!",
											tae);
								}
							}
						}
					}.start();

				}

			};

			// Initial load: doInBackground returns any Throwable instead of throwing it, so
			// onPostExecute can report it on the UI thread; a null result means success.
			new AsyncTask<Object, Object, Object>() {
				protected Object doInBackground(Object... args) {
					try {
						children = TARoutes.getNonFavoriteProfile();
						return null;
					} catch (Throwable e) {
						return e;
					}
				}

				protected void onPostExecute(Object result) {
					try {
						super.onPostExecute(result);
						if (result instanceof Throwable)
							GUIUtilities.showError("Error getting routes list!",
									(Throwable) result);
						else {
							GUIUtilities.stopProgressDialog();
							// Group 0 is the only group, and expanding it shows the loaded routes
							// without a tap on the header.
							routesList.expandGroup(0);
						}
					} catch (Throwable tae) {
						GUIUtilities.showError("Error displaying routes!", tae);
					}
				}
			}.execute();

			// Long-pressing a row now calls onCreateContextMenu and then onContextItemSelected.
			registerForContextMenu(routesList);

		} catch (Throwable e) {
			GUIUtilities.showError("Error creating RoutesActivity!", e);
		}
	}

	protected void goToMap() {
		// When started to activate an alternate route, the activity returns
		// ROUTES_ACTIVATE_AND_GET_ALT through its parent activity and closes. Otherwise it opens
		// the live-traffic screen with an action made of the package name followed directly by
		// "ACTIVATING_EXISTING_ROUTE".
		if (getIntent().getBooleanExtra("isActivatingAlternateRoute", false)) {
			getParent().setResult(RoutesActivity.ROUTES_ACTIVATE_AND_GET_ALT);
			finish();
		} else {
			Intent intent = new Intent(TAContext.getAppContext(),
					SeeLiveTrafficFragmentActivity.class);
			intent.setAction(TAContext.getAppContext().getPackageName()
					+ "ACTIVATING_EXISTING_ROUTE");
			
			startActivity(intent);
		}
	}

	/**
	 * groupPosition is not used; only childPosition indexes children. In retrieval mode the chosen
	 * profile is returned to the caller. Otherwise the active profile is stopped or handed to the
	 * recording toggle, and another profile is activated directly or after confirming that the
	 * current recording or running route should stop. The context menu's "Deactivate route" item
	 * also arrives here.
	 */
	protected void activateProfile(int groupPosition, int childPosition) {

		try {
			final RouteProfile profile = children[childPosition];

			if (getIntent().getBooleanExtra("isRetrievingRouteProfile", false)) {

				// The details are written into this activity's own launch intent, which then
				// becomes the result data given to the parent.
				getIntent().putExtra("routeName", profile.getName());
				getIntent().putExtra("profileId", profile.getProfile_id());
				getIntent().putExtra("isFavourite", profile.isIs_favorite());

				getParent().setResult(RESULT_OK, getIntent());
				finish();

			} else {

				if (isActiveProfile(profile)) {
					if (TARoutes.isRouteRecording()) {
						// The map's and routes screen's record buttons are passed along with
						// listUpdaterHandler, which reloads the list whenever a message is posted
						// to it.
						GUIUtilities.recordClicked(MapActivity.recordButtonInMap, RoutesActivity.recordButtonInRoutes, listUpdaterHandler);
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								TAContext.getCurrentActivity());
						builder.setMessage(
								"Would you like to stop running route?")
								.setCancelable(false).setTitle(
										"Deactivating Route:").setPositiveButton(
										"Yes",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {

												try {
													TARoutes.stopProfileAction();
													// getChildView recomputes the active indicator on
													// every bind, so notifying is enough to clear the
													// mark after stopping.
													listAdapter
															.notifyDataSetChanged();

												} catch (Throwable t) {
													Log
															.e(
																	TAContext.LOG_TAG,
																	"Error retrieving routes list!",
																	t);
												}

											}
										})
								.setNegativeButton(
										"No",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
											}
										});
						AlertDialog alert = builder.create();
						alert.show();

					}
				} else if (TARoutes.isRouteRecording()) {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							TAContext.getCurrentActivity());
					builder.setMessage("Would you like to stop recording route?")
							.setCancelable(false).setTitle("Activating Route:")
							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {

											try {
												// The recording is stopped before the new profile is
												// activated, keeping that order of TARoutes calls.
												TARoutes
														.stopRecordAction();
												TARoutes
														.activateProfile(profile);
												// Stores the activation time, as epoch milliseconds
												// in decimal text, under the profile's id in the
												// configuration store.
												Date d = new Date();
												TAConfigurations
														.getConfigurations()
														.setString(
																profile
																		.getProfile_id(),
																Long
																		.toString(d
																				.getTime()));
												TARoutes._needUpdateRouteList = true;
												goToMap();
											} catch (Throwable tae) {
												GUIUtilities
														.showError(
																"Error activating route!",
																tae);
											}

										}
									})
							.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
										}
									});
					AlertDialog alert = builder.create();
					alert.show();

				} else if (TARoutes.isProfileRunning()) {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							TAContext.getCurrentActivity());
					builder.setMessage(
							"Would you like to stop running route?")
							.setCancelable(false).setTitle(
									"Activating Route:").setPositiveButton(
									"Yes",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int id) {

											try {
												TARoutes
														.stopProfileAction();
												TARoutes
														.activateProfile(profile);
												Date d = new Date();
												TAConfigurations
														.getConfigurations()
														.setString(
																profile
																		.getProfile_id(),
																Long
																		.toString(d
																				.getTime()));
												TARoutes._needUpdateRouteList = true;
												goToMap();
											} catch (Throwable tae) {
												GUIUtilities
														.showError(
																"Error activating route!",
																tae);
											}

										}
									})
							.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
										}
									});
					AlertDialog alert = builder.create();
					alert.show();

				} else {
					TARoutes.activateProfile(profile);
					Date d = new Date();
					TAConfigurations.getConfigurations().setString(
							profile.getProfile_id(), Long.toString(d.getTime()));
					// The update flag is set before leaving for the map; the same three steps
					// appear in both confirmation paths above.
					TARoutes._needUpdateRouteList = true;
					goToMap();

				}
			}
		} catch (Throwable t) {
			GUIUtilities.showError("Error activating route!", t);
		}
	}

	/**
	 * Renaming is refused for the running profile. The recording check comes first because its
	 * condition is a narrower case of the second one, so reversing the order would always show the
	 * "active" message.
	 */
	protected void editProfile(int groupPosition, int childPosition) {
		try {
			final RouteProfile profile = children[childPosition];
			if (TARoutes.isRouteRecording()
					&& profile.getProfile_id().equals(
							TARoutes.getRunningProfileID())) {
				GUIUtilities
						.showMessage("Cannot rename a recording route! Please stop recording first and try again.");
			} else if (profile.getProfile_id().equals(
					TARoutes.getRunningProfileID())) {
				GUIUtilities
						.showMessage("Cannot rename an active route! Please deactivate the route first and try again.");
			} else {
				try {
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
	 * Each call builds a new dialog prefilled with _oldName. A blank entry reopens the dialog with
	 * empty text and the error placed above the prompt, for example "Error: Route name cannot be
	 * blank!", a blank line, then "Enter new route name:". A failed rename shows TARoutes' edit
	 * error message instead.
	 */
	private void doRename(final RouteProfile _profile,
			final String _oldName, final String _errorMessage) {
		final EditText input = new EditText(TAContext.getCurrentActivity());
		input.setText(_oldName);
		AlertDialog.Builder builder = new AlertDialog.Builder(TAContext
				.getCurrentActivity());
		String message = (_errorMessage == null ? "" : _errorMessage + "\n\n")
				+ "Enter new route name:";
		builder.setMessage(message).setView(input).setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int _id) {

								try {
									String newName = input.getText().toString();
									if (newName != null
											&& !"".equals(newName)) {
										boolean success = TARoutes
												.renameProfile(newName,
														_profile);
										if (success) {
											TARoutes._needUpdateRouteList = true;

											// This click runs on the UI thread, so the array can
											// be replaced and the adapter notified directly.
											children = TARoutes
													.getNonFavoriteProfile();
											listAdapter.notifyDataSetChanged();
										} else {
											GUIUtilities
													.showMessage(TARoutes
															.getEditErrorMsg());
										}
									} else {
										doRename(_profile, "",
												"Error: Route name cannot be blank!");
									}
								} catch (Throwable t) {
									GUIUtilities.showError(
											"Error renaming route!", t);
								}

							}
						}).setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Uses the same running and recording guards as editProfile, then asks for confirmation. The
	 * delete itself runs in the background, and the list is reloaded on the UI thread in
	 * onPostExecute.
	 */
	protected void deleteProfile(int groupPosition, int childPosition) {
		try {
			final RouteProfile profile = children[childPosition];
			if (TARoutes.isRouteRecording()
					&& profile.getProfile_id().equals(
							TARoutes.getRunningProfileID())) {
				GUIUtilities
						.showMessage("Cannot delete a recording route! Please stop recording first and try again.");
			} else if (profile.getProfile_id().equals(
					TARoutes.getRunningProfileID())) {
				GUIUtilities
						.showMessage("Cannot delete an active route! Please deactivate the route first and try again.");
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						TAContext.getCurrentActivity());
				builder.setMessage("Would you like to delete the route?")
						.setCancelable(false).setTitle("Deleting Route:")
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {

										try {
											new AsyncTask<Object, Object, Object>() {
												protected Object doInBackground(
														Object... args) {
													try {
														TARoutes
																.deleteProfile(profile);
														return null;
													} catch (Throwable e) {
														return e;
													}
												}

												protected void onPostExecute(
														Object result) {
													try {

														// A null result means deleteProfile returned
														// normally; a non-null result is the error it threw.
														Throwable t = (Throwable) result;
														if (t == null) {
															TARoutes._needUpdateRouteList = true;

															children = TARoutes
																	.getNonFavoriteProfile();
															listAdapter
																	.notifyDataSetChanged();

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
						.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} catch (Throwable t) {
			GUIUtilities.showError("Error deleting route!", t);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		try {
			super.onCreateContextMenu(menu, v, menuInfo);
			// Group rows have ids below GROUP_ORDER, so only child rows get this menu. For
			// example, group 0, child 3 has id 1003: 1003 % 1000 = 3 is the array index, and 1003
			// / 1000 - 1 = 0 is the group.
			ExpandableListView.ExpandableListContextMenuInfo mi = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
			if (mi.id >= GROUP_ORDER) {
				getMenuInflater().inflate(R.menu.recorded_route_menu, menu);
				boolean isActivated = isActiveProfile(children[(int) mi.id
						% GROUP_ORDER]);
				if (isActivated) {
					menu.findItem(R.id.activate_route).setTitle(
							"Deactivate route");
				} else {
					menu.findItem(R.id.activate_route).setTitle("Activate route");
				}
				// Edit and delete are hidden when the decoded group index is 1 and shown for any
				// other group.
				if(((int) mi.id / GROUP_ORDER) -1 == 1){
					menu.findItem(R.id.edit_route).setVisible(false);
					menu.findItem(R.id.delete_route).setVisible(false);
				}else{
					menu.findItem(R.id.edit_route).setVisible(true);
					menu.findItem(R.id.delete_route).setVisible(true);
				}
				
				menu.setHeaderTitle(children[(int) mi.id % GROUP_ORDER]
						.getName());
			}
		} catch (Throwable t) {
			GUIUtilities.showError("Error creating context menu!", t);
		}
	}

	private boolean isActiveProfile(RouteProfile profile) {
		// equals is called on the profile's id, so a null running id yields false rather than an
		// exception.
		String runningProfileId = TARoutes.getRunningProfileID();
		return profile.getProfile_id().equals(runningProfileId);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retVal = true;
		try {
			ExpandableListView.ExpandableListContextMenuInfo mi = (ExpandableListView.ExpandableListContextMenuInfo) item
					.getMenuInfo();
			// Long-pressed group headers decode to ids below GROUP_ORDER and fall through to the
			// default handling.
			if (mi.id < GROUP_ORDER) {
				retVal = super.onContextItemSelected(item);
			} else if (item.getItemId() == R.id.activate_route) {
				// The decoded group index is passed on to each handler, but those handlers only
				// use the child index.
				activateProfile((int) mi.id / GROUP_ORDER - 1, (int) mi.id
						% GROUP_ORDER);
			} else if (item.getItemId() == R.id.edit_route) {
				editProfile((int) mi.id / GROUP_ORDER - 1, (int) mi.id
						% GROUP_ORDER);
			} else if (item.getItemId() == R.id.delete_route) {
				deleteProfile((int) mi.id / GROUP_ORDER - 1, (int) mi.id
						% GROUP_ORDER);
			} else {
				retVal = super.onContextItemSelected(item);
			}
		} catch (Throwable t) {
			GUIUtilities.showError("Error executing command!", t);
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Every method reads the outer children field at call time, so replacing that array and
	 * calling notifyDataSetChanged is enough to refresh the list.
	 */
	class RecordedRoutesExpandableListAdapter extends BaseExpandableListAdapter {

		public Object getChild(int groupPosition, int childPosition) {
			return children[childPosition];
		}

		public long getChildId(int groupPosition, int childPosition) {
			// Group 0, child 5 gives 1 * 1000 + 5 = 1005; adding 1 to the group keeps child ids at
			// or above GROUP_ORDER, clear of group ids.
			return (groupPosition + 1) * GROUP_ORDER + childPosition;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			RouteProfile child = children[childPosition];

			View v = convertView;

			if (v == null) {
				LayoutInflater inf = LayoutInflater
						.from(RoutesRecordedActivity.this);
				// A null parent inflates the row standalone; recycled rows skip inflation and are
				// only rebound below.
				v = inf.inflate(R.layout.routes_children, null);
			}

			TextView tv = (TextView) v.findViewById(R.id.tvChild);
			tv.setText(child.getName());

			// The indicator is recomputed on every bind, so it follows TARoutes' running id after
			// any notify.
			boolean isActivated = isActiveProfile(child);

			if (isActivated) {
				v.findViewById(R.id.ImageActivateStatus).setVisibility(
						View.VISIBLE);
			} else {
				v.findViewById(R.id.ImageActivateStatus).setVisibility(
						View.INVISIBLE);
			}

			return v;
		}

		public int getChildrenCount(int groupPosition) {
			return children.length;
		}

		public Object getGroup(int groupPosition) {
			return groups;
		}

		// A single group holding all recorded routes
		public int getGroupCount() {
			return 1;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater inf = LayoutInflater
						.from(RoutesRecordedActivity.this);
				v = inf.inflate(R.layout.routes_groups, null);
			}

			return v;
		}

		public boolean hasStableIds() {
			// Ids are derived only from group and child positions, as getChildId shows.
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public synchronized boolean isEmpty() {
			// The list's empty view is shown while this returns true, which happens before the
			// first load and whenever no routes come back.
			return children.length <= 0;
		}
	}

}
