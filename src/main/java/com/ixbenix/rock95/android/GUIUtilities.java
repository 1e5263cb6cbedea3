package com.ixbenix.rock95.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.ixbenix.rock95.android.json.AddRouteProfileResponse;

/**
 * Dialogs, toasts and the shared progress dialog on TAContext's current activity. Callers may be
 * worker threads, so the UI work is done on the main thread.
 */
public class GUIUtilities {

	/**
	 * Milliseconds: the error dialog closes itself after 3 seconds.
	 */
	private static final int AUTO_CLOSE_DELAY = 3000;

	private static ProgressDialog progressDialog;

	private static boolean exitingApp = false;

	private static void runOnUiThread(Runnable r) {
		// On the main thread the work runs at once, so results such as the progress dialog exist
		// when the caller continues.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

	private static AlertDialog showDialog(final String title, final String msg, final boolean exit) {
		Context activity = TAContext.getCurrentActivity();
		// Without a live activity no dialog is shown and null is returned; showing on a finishing
		// activity would fail for lack of a window token.
		if (activity == null || (activity instanceof Activity && ((Activity) activity).isFinishing())) {
			return null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Not cancelable, so the dialog only closes through OK, and the exit step always runs when
		// it was asked for.
		builder.setTitle(title).setMessage(msg).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						if (exit) {
							exitApp();
						}
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
		return alert;
	}

	private static void postDialog(final String title, final String msg, final boolean exit) {
		runOnUiThread(new Runnable() {
			public void run() {
				showDialog(title, msg, exit);
			}
		});
	}

	public static void showError(String msg) {
		showError(msg, false);
	}

	public static void showError(String msg, Throwable t) {
		Log.e(TAContext.LOG_TAG, msg, t);
		postDialog("Error", msg, false);
	}

	/**
	 * With exit set, closing the dialog exits the app.
	 */
	public static void showError(String msg, boolean exit) {
		postDialog("Error", msg, exit);
	}

	public static void showErrorWithAutoClose(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				final AlertDialog alert = showDialog("Error", msg, false);
				if (alert != null) {
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						public void run() {
							// The user may already have pressed OK within the 3 seconds.
							if (alert.isShowing()) {
								alert.dismiss();
							}
						}
					}, AUTO_CLOSE_DELAY);
				}
			}
		});
	}

	public static void showMessage(String msg) {
		postDialog("Message", msg, false);
	}

	public static void showText(final String text, final int duration) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The application context is preferred, so the toast does not depend on which
				// screen is current.
				Context context = TAContext.getAppContext() != null ? TAContext.getAppContext() : TAContext.getCurrentActivity();
				if (context != null) {
					Toast.makeText(context, text, duration).show();
				}
			}
		});
	}

	public static void startProgressDialog(String msg) {
		startProgressDialog(msg, false);
	}

	/**
	 * Replaces any progress dialog still showing. On the main thread the dialog exists when this
	 * returns, so getProgressDialog can be used right after.
	 */
	public static void startProgressDialog(final String msg, final boolean cancelable) {
		runOnUiThread(new Runnable() {
			public void run() {
				Context activity = TAContext.getCurrentActivity();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = new ProgressDialog(activity);
				progressDialog.setMessage(msg);
				progressDialog.setCancelable(cancelable);
				progressDialog.show();
			}
		});
	}

	public static void stopProgressDialog() {
		// The field is cleared at once, so getProgressDialog returns null immediately and a dialog
		// started later is not the one dismissed.
		final ProgressDialog dialog = progressDialog;
		progressDialog = null;
		if (dialog != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			});
		}
	}

	public static ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	public static boolean isExitingApp() {
		return exitingApp;
	}

	public static void setExitingApp(boolean exiting) {
		exitingApp = exiting;
	}

	/**
	 * Sets the exiting flag and closes the current screen with the app's screens below it;
	 * WelcomeActivity clears the flag on the next start.
	 */
	public static void exitApp() {
		setExitingApp(true);
		runOnUiThread(new Runnable() {
			public void run() {
				Context activity = TAContext.getCurrentActivity();
				// finishAffinity closes this activity and those below it in the task with the same
				// affinity.
				if (activity instanceof Activity) {
					((Activity) activity).finishAffinity();
				}
			}
		});
	}

	/**
	 * True when the app state is gone (the process was restarted on this screen): the app is
	 * started again from WelcomeActivity and the screen is closed.
	 */
	public static boolean restartAppIfNeeded(Context appContext, Activity activity) {
		// A non-null application context means the process state is still there.
		if (appContext != null) {
			return false;
		}
		Intent intent = new Intent(activity, WelcomeActivity.class);
		// CLEAR_TOP closes any screens above an existing WelcomeActivity instead of stacking a new
		// one on them.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
		return true;
	}

	/**
	 * The routes screen passes true; both forms do the same.
	 */
	public static void recordClicked(Button mapRecordButton, Button routesRecordButton, boolean fromRoutes, Handler listUpdater) {
		recordClicked(mapRecordButton, routesRecordButton, listUpdater);
	}

	/**
	 * Starts or stops recording a route. A new recording gets the next default name "Route N" and
	 * a profile on the server whose route id is the current route time, the one the GPS data is
	 * posted with. Either button may be null; the handler, if any, is told to reload its list.
	 */
	public static void recordClicked(final Button mapRecordButton, final Button routesRecordButton, final Handler listUpdater) {
		if (TARoutes.isRouteRecording()) {
			try {
				TARoutes.stopRecordAction();
			} catch (TAException e) {
				showError("Error saving recorded route!", e);
			}
			recordingChanged(mapRecordButton, routesRecordButton, listUpdater);
			return;
		}
		// addProfile goes to the server, so it runs on a worker thread; the button text changes
		// only after the reply.
		new Thread() {
			public void run() {
				try {
					final String name = "Route " + TARoutes.getDefaultIndex();
					final AddRouteProfileResponse response = TARoutes.addProfile(name, TAContext.getRouteTime(), false, false);
					if (response.hasError()) {
						showError(response.getError_msg());
						return;
					}
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								// Only one profile runs at a time, so a running one is stopped
								// before the new one is set.
								if (TARoutes.isProfileRunning()) {
									TARoutes.stopProfileAction();
								}
								TARoutes.setRunningProfile(response.getProfile_Id(), name);
								TARoutes.createNewStoredRoute(name);
								TARoutes.addUsedDefaultProfileName(name);
							} catch (TAException e) {
								Log.e(TAContext.LOG_TAG, "Error saving default route name!", e);
							}
							recordingChanged(mapRecordButton, routesRecordButton, listUpdater);
						}
					});
				} catch (Throwable t) {
					showError("Error starting route recording!", t);
				}
			}
		}.start();
	}

	private static void recordingChanged(Button mapRecordButton, Button routesRecordButton, Handler listUpdater) {
		if (mapRecordButton != null) {
			mapRecordButton.setText(TARoutes.getRecordButtonText());
		}
		if (routesRecordButton != null) {
			routesRecordButton.setText(TARoutes.getRecordButtonText());
		}
		if (listUpdater != null) {
			listUpdater.sendEmptyMessage(0);
		}
	}
}
