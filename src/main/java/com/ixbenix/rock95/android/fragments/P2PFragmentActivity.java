/*
 * Runs a full-screen person-to-person screen for one prompt taken from TrafficState, in one of
 * three modes chosen by the prompt's screen id: an incoming prompt with Accept and Decline, a
 * response with Like, Share, Report and Dismiss, or a feedback dialog with Dismiss. A
 * CountDownTimer held in one shared field updates button labels and fires an automatic action when
 * it expires. Accepting switches to recording: music is paused or muted, spoken intro clips are
 * queued on a background thread, and then an ExtAudioRecorder and a 30-second timer start, with
 * the timer sampling loudness. Sending checks recorded time and detected speech before uploading
 * on a worker thread. The Facebook session, through UiLifecycleHelper, controls the Share button
 * and a publish that waits for permission.
 */
package com.ixbenix.rock95.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.ixbenix.rock95.android.ClickStreamV2;
import com.ixbenix.rock95.android.ExtAudioRecorder;
import com.ixbenix.rock95.android.GUIUtilities;
import com.ixbenix.rock95.android.R;
import com.ixbenix.rock95.android.ServerDelegate;
import com.ixbenix.rock95.android.TAAlerts;
import com.ixbenix.rock95.android.TAConfigurations;
import com.ixbenix.rock95.android.TAContext;
import com.ixbenix.rock95.android.TAException;
import com.ixbenix.rock95.android.TrafficState;
import com.ixbenix.rock95.android.Utilities;
import com.ixbenix.rock95.android.Utilities.DownloadImageTask;
import com.ixbenix.rock95.android.json.PromptResponse;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class P2PFragmentActivity extends FragmentActivity {
	/**
	 * Screen id values, compared case-insensitively with prompt.getScreen_id() in onCreate to
	 * choose the mode.
	 */
	private final String PROMPT = "PROMPT";
	private final String RESPONSE = "RESPONSE";
	private final String FEEDBACK = "FEEDBACK";

	private Session session;
	private UiLifecycleHelper uiHelper;

	private ImageView profilePhotoImageView;
	private TextView callerTextView;
	private ImageView iv_recording;
	private Button endButton;
	private Button acceptButton;
	private Button declineButton;
	private Button sendButton;
	private Button cancelButton;
	private LinearLayout responseLayout;
	private Button likeButton;
	private Button shareButton;
	private TextView reportAbuseButton;
	private Button dismissButton;

	/**
	 * Holds whichever timer was assigned last: onCreate's prompt timer, then showRecording's
	 * 30-second recording timer or showFeedbackDialog's timer. Every cancel() and start()
	 * elsewhere acts on the current one.
	 */
	private CountDownTimer countDownTimer;

	private PromptResponse.Inner prompt = null;

	private Context context;

	private ExtAudioRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;
	/**
	 * Set by the recording timer once the remaining time drops below VoiceRecordMinimumTime.
	 * Together with isRecordingEmpty it decides in sendVoiceRecording whether an upload happens.
	 * startRecording resets both flags.
	 */
	private boolean isRecordingLongerThanFiveSeconds = false;
	private boolean isRecordingEmpty = true;
	/**
	 * Counts 100 ms recording ticks whose amplitude reached the threshold, not whole seconds. For
	 * example, 15 loud ticks give 15.
	 */
	private int secondsUserIsSpeaking;
	private static final String LOG_TAG = "AudioRecordTest";
	/**
	 * Static, so every instance shares it. showRecording assigns it before pauseMusicIfPlaying
	 * uses it. continueMusicIfPaused reads it only when isMusicMuted is true, and only
	 * pauseMusicIfPlaying sets that flag.
	 */
	private static AudioManager am;
	private static String mFileName = null;
	private static boolean isMusicPaused = false;
	private static boolean isMusicMuted = false;
	/**
	 * True before recording begins. onRecord flips it after starting the recorder, and
	 * sendVoiceRecording or the timer's onFinish flips it again, so onRecord can tell start from
	 * stop.
	 */
	protected boolean mStartRecording;
	private Thread thread;
	/**
	 * Cleared in onDestroy so the intro thread skips enabling Send and starting the recorder when
	 * the screen closes during its wait.
	 */
	protected boolean continueThread;
	private int waitTime;
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	/**
	 * True from the moment publish_actions is requested until the updated token arrives. It is
	 * saved in onSaveInstanceState and restored in onCreate, so it survives recreation during the
	 * permission flow.
	 */
	private boolean pendingPublishReauthorization = false;

	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

	// for facebook only
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}

	};

	/**
	 * Any opened state shows Share and a closed state hides it. Only OPENED_TOKEN_UPDATED, the
	 * state reported after new permissions are granted, runs the deferred publish when one is
	 * pending, then closes the screen.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (state.isOpened()) {
			Log.i("session", "Logged in...");
			shareButton.setVisibility(View.VISIBLE);
			if (pendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
				pendingPublishReauthorization = false;
				publishStory();
				finish();
			}
		} else if (state.isClosed()) {
			Log.i("session", "Logged out...");
			shareButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Pairs with onEndSession in onStop, so the click-stream session spans the time this
		// screen is visible.
		ClickStreamV2.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ClickStreamV2.onEndSession(this);
	}

	@Override
	public void finish() {
		//Override the finish method to fade out when dialog is closed
		super.finish();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These flags let the screen appear over the lock screen and keep the display on for the
		// countdown and the recording.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		setContentView(R.layout.layout_p2p);

		context = this;

		overridePendingTransition(R.anim.fadein, R.anim.fadeout);

		if (savedInstanceState != null) {
			// Restores a pending publish so onSessionStateChange can still post after recreation.
			pendingPublishReauthorization = savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
		}

		// The helper needs every lifecycle call forwarded; onResume, onPause, onActivityResult,
		// onDestroy and onSaveInstanceState below each pass theirs on.
		uiHelper = new UiLifecycleHelper((Activity) context, callback);

		uiHelper.onCreate(savedInstanceState);

		profilePhotoImageView = (ImageView) findViewById(R.id.iv_profile_photo);
		callerTextView = (TextView) findViewById(R.id.txt_caller);
		iv_recording = (ImageView) findViewById(R.id.iv_p2p_recording);
		endButton = (Button) findViewById(R.id.btn_p2p_end);
		acceptButton = (Button) findViewById(R.id.btn_p2p_accept);
		declineButton = (Button) findViewById(R.id.btn_p2p_decline);
		sendButton = (Button) findViewById(R.id.btn_p2p_send);
		cancelButton = (Button) findViewById(R.id.btn_p2p_cancel);
		responseLayout = (LinearLayout) findViewById(R.id.response_layout);
		likeButton = (Button) findViewById(R.id.btn_p2p_like);
		shareButton = (Button) findViewById(R.id.btn_p2p_share);
		reportAbuseButton = (TextView) findViewById(R.id.btn_p2p_report_abuse);
		dismissButton = (Button) findViewById(R.id.btn_p2p_dismiss);

		// Captured once. publishStory and showResponseDialog use this field, while onResume reads
		// the active session again each time.
		session = Session.getActiveSession();
		Log.d("session", String.valueOf(session));

		// The prompt is taken from TrafficState and then cleared there, so each stored prompt is
		// shown by only one instance of this screen; a recreated one finds none and closes.
		prompt = TrafficState.getCurrentPrompt();
		TrafficState.setCurrentPrompt(null);
		if (prompt == null) {
			finish();
			return;
		}

		LinearLayout backLayout = (LinearLayout) findViewById(R.id.btn_back_layout);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//back button
				ClickStreamV2.logEvent("Destination Single - [Back]");
				finish();
			}
		});

		// prompt_duration is a string of seconds. For example, "20" gives a 20000 ms timer with 1
		// s ticks. A non-numeric value makes Long.parseLong throw. In onTick, integer division
		// truncates, so 19999 ms remaining shows 19.
		countDownTimer = new CountDownTimer(Long.parseLong(prompt.getPrompt_duration()) * 1000, 1000) {
			public void onTick(long millisUntilFinished) {
				int secondsLeft = (int) (millisUntilFinished / 1000);

				declineButton.setText("Decline (" + secondsLeft + ")");
				sendButton.setText("Send (" + secondsLeft + ")");
				dismissButton.setText("Dismiss (" + secondsLeft + ")");
			}

			// Picks the automatic action by which button is visible. Each show method makes only
			// one of Send, Dismiss or Decline visible.
			public void onFinish() {
				//this is where we do the auto event

				if (sendButton.isShown()) {
					ClickStreamV2.logEvent("P2P Record - [Send Auto]");
					sendVoiceRecording();
				} else if (dismissButton.isShown()) {
					ClickStreamV2.logEvent("P2P Feedback - [Dismiss auto]");
					finish();
				} else if (declineButton.isShown()) {
					ClickStreamV2.logEvent("P2P Call - [Decline auto]");
					finish();
				}
			}
		};

		// showPromptDialog and showResponseDialog call start() again, which restarts the timer
		// from its full duration.
		countDownTimer.start();

		// Accept cancels the prompt timer and switches to recording mode, which installs its own
		// timer.
		acceptButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ClickStreamV2.logEvent("P2P Call - [Accept]");
				countDownTimer.cancel();
				showRecording();
			}
		});

		// showRecording replaces this listener with one that sends the recording, so this one
		// applies only before recording starts, while Send is hidden.
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ClickStreamV2.logEvent("P2P Record - [Send]");
				countDownTimer.cancel();
				finish();
			}
		});

		likeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ClickStreamV2.logEvent("P2P Response - [Like]");
				countDownTimer.cancel();
				// The feedback post runs on its own thread because it goes to the server. finish()
				// does not wait for it, and a TAException is only printed.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							ServerDelegate.postUserReportFeedback("LIKE",prompt.getCaller_id());

						} catch (TAException e) {
							e.printStackTrace();
						}
					}
				}).start();
				finish();
			}
		});

		if (session != null) {
			Log.d("session", "session is active..." + session.toString());
		}
		else
		{
			Log.d("session", "session is not active.");
		}

		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ClickStreamV2.logEvent("P2P Response - [Share]");
				countDownTimer.cancel();
				// The same LIKE feedback as the Like button is posted before the story is
				// published.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							ServerDelegate.postUserReportFeedback("LIKE",prompt.getCaller_id());

						} catch (TAException e) {
							e.printStackTrace();
						}
					}
				}).start();
				// The screen stays open while publish permission is asked for; onSessionStateChange
				// then posts and closes it. The result toast uses this activity's context.
				publishStory();
				if (!pendingPublishReauthorization)
					finish();
			}
		});
		reportAbuseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ClickStreamV2.logEvent("P2P Response - [Report user]");
				countDownTimer.cancel();
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Posts ABUSE for the caller id on a background thread, then closes
							// without waiting.
							ServerDelegate.postUserReportFeedback("ABUSE",prompt.getCaller_id());

						} catch (TAException e) {
							e.printStackTrace();
						}
					}
				}).start();
				finish();
			}
		});

		declineButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ClickStreamV2.logEvent("P2P Call - [Decline]");
				countDownTimer.cancel();
				finish();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ClickStreamV2.logEvent("P2P Record - [Cancel]");
				countDownTimer.cancel();
				finish();
			}
		});

		dismissButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ClickStreamV2.logEvent("P2P Feedback - [Dismiss]");
				countDownTimer.cancel();
				finish();
			}
		});

		// An unrecognised screen id leaves the inflated layout as it is, with the prompt timer
		// already running.
		if (prompt != null) {
			if (prompt.getScreen_id().equalsIgnoreCase(PROMPT)) {
				showPromptDialog();
			} else if (prompt.getScreen_id().equalsIgnoreCase(RESPONSE)) {
				if (session != null) {
					Log.d("session", "session is active..." + session.toString());
				}
				else
				{
					Log.d("session", "session is not active.");
				}
				showResponseDialog();
			} else if (prompt.getScreen_id().equalsIgnoreCase(FEEDBACK)) {
				showFeedbackDialog();
			}
		}
	}

	/**
	 * Switches to recording mode. It cancels the prompt timer, builds the 30-second recording
	 * timer without starting it, replaces the Send listener, pauses music and starts the intro
	 * thread, which later calls onRecord. pauseMusicIfPlaying runs on the UI thread here and, when
	 * music is playing, sleeps one second before checking whether the pause took effect.
	 */
	protected void showRecording() {

		countDownTimer.cancel();
		sendButton.setText("Send");

		DownloadImageTask downloader = new DownloadImageTask(profilePhotoImageView, prompt.getCaller_image(), context.getResources().getDrawable(R.drawable.ic_default_profile));
		downloader.execute();

		callerTextView.setText(prompt.getText());
		iv_recording.setVisibility(View.VISIBLE);
		endButton.setVisibility(View.GONE);
		acceptButton.setVisibility(View.GONE);
		declineButton.setVisibility(View.GONE);
		sendButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
		responseLayout.setVisibility(View.GONE);
		likeButton.setVisibility(View.GONE);
		shareButton.setVisibility(View.GONE);
		reportAbuseButton.setVisibility(View.GONE);
		dismissButton.setVisibility(View.GONE);

		am = (AudioManager) TAContext.getAppContext().getSystemService(Context.AUDIO_SERVICE);

		mStartRecording = true;

		// Send stays disabled until the intro thread has queued its clips and waited.
		sendButton.setEnabled(false);

		secondsUserIsSpeaking = 0;

		// 30 s with 100 ms ticks gives up to about 300 ticks. startRecording starts this timer
		// only after the recorder is running, so mRecorder is set when onTick reads it.
		countDownTimer = new CountDownTimer(30 * 1000, 100) {
			public void onTick(long millisUntilFinished) {
				// Used for formatting digit to be in 2 digits only
				sendButton.setText("Send (" + String.format("%02d", millisUntilFinished / 1000) + ")");

				int ampLevel = mRecorder.getMaxAmplitude();
				Log.d("voicerecording", "ampLevel = " + String.valueOf(ampLevel));
				Log.d("voicerecording", "MediaRecorder.getAudioSourceMax() = " + String.valueOf(MediaRecorder.getAudioSourceMax()));

				// The configured value is compared with the milliseconds still remaining. With a
				// value of 25000 against 30000 total, the flag would set once five seconds have
				// been recorded.
				if (millisUntilFinished < TAConfigurations.getConfigurations().getInt("VoiceRecordMinimumTime"))
					isRecordingLongerThanFiveSeconds = true;

				if (ampLevel >= TAConfigurations.getConfigurations().getInt("VoiceRecordMinimumAmplitude")) {
					secondsUserIsSpeaking++;
				}
			}

			// On timeout it stops and releases the recorder without uploading. Send remains shown
			// for the user to press.
			public void onFinish() {
				mRecorder.stop();
				mRecorder.release();
				countDownTimer.cancel();
				mStartRecording = !mStartRecording;
			}
		};

		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendVoiceRecording();
			}
		});

		pauseMusicIfPlaying();

		// Queues the spoken description and a beep, waits waitTime, enables Send on the UI thread,
		// then starts recording on this same thread. The synchronized block on the Runnable is
		// required for wait(). Nothing in this class notifies it, so the wait is a plain timed
		// pause. Each continueThread check lets onDestroy stop the sequence between steps.
		thread = new Thread(new Runnable() {

			@Override
			public void run() {
				continueThread = true;
				synchronized (this) {

					waitTime = 1000;

					// The long description plays while its counter, kept as a string in the
					// configuration, is below the maximum; each play adds one. For example, with a
					// count of 0 and a maximum of 3, the first three recordings hear it.
					if (TAConfigurations.getConfigurations().getInt("PlayLongVoiceRecordDescriptionCount") < TAConfigurations.getConfigurations().getInt("PlayLongVoiceRecordDescriptionCountMax")) {
						try {
							TAAlerts.clearFilesToPlay();
							TAAlerts.addClipToClipsStack(TAAlerts.getAlert(Utilities.getMp3Name("LongVoiceRecordDescriptionMp3")));
							// A missing clip is caught and ignored, so recording still proceeds
							// without it.
							TAConfigurations.getConfigurations().setString("PlayLongVoiceRecordDescriptionCount", String.valueOf(TAConfigurations.getConfigurations().getInt("PlayLongVoiceRecordDescriptionCount") + 1));
						} catch (TAException e) {
						}
					} else {
						try {
							TAAlerts.clearFilesToPlay();
							TAAlerts.addClipToClipsStack(TAAlerts.getAlert(Utilities.getMp3Name("ShortVoiceRecordDescriptionMp3")));
						} catch (TAException e) {
						}
					}

					try {
						TAAlerts.addClipToClipsStack(TAAlerts.getAlert(Utilities.getMp3Name("VoiceRecordBeepMp3")));
					} catch (TAException e) {
					}

					if (continueThread) {
						try {
							wait(waitTime);
						} catch (InterruptedException e) {
						}
					}

					if (continueThread) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								sendButton.setEnabled(true);
							}
						});
					}

					if (continueThread) {
						onRecord();
					}
				}
			}
		});

		thread.start();
	}

	/**
	 * Gives music back, stops the recorder and timer when both exist, then decides whether to
	 * upload. Both conditions must hold: enough loud ticks to clear isRecordingEmpty, and the
	 * minimum-time flag set by the timer. Otherwise the file is deleted, the screen closes and the
	 * same thank-you toast is shown as after an upload.
	 */
	protected void sendVoiceRecording() {
		ClickStreamV2.logEvent("Voice Record - [Send]");

		continueMusicIfPaused();

		if (mRecorder != null && countDownTimer != null) {
			mRecorder.stop();
			mRecorder.release();
			countDownTimer.cancel();
		}

		// The threshold is compared with tick counts. For example, a threshold of 10 needs about
		// one second of 100 ms ticks above the amplitude level.
		if (secondsUserIsSpeaking >= TAConfigurations.getConfigurations().getInt("VoiceRecordMinimumSecondsSpeaking")) {
			isRecordingEmpty = false;
		}
		mStartRecording = !mStartRecording;
		Log.d("voicerecording", "secondsUserIsSpeaking = " + secondsUserIsSpeaking);
		Log.d("voicerecording", "isRecordingEmpty = " + isRecordingEmpty);
		Log.d("voicerecording", "isRecordingLongerThanFiveSeconds = " + isRecordingLongerThanFiveSeconds);
		Log.d("voicerecording", "isRecordingEmpty = " + isRecordingEmpty);
		Log.d("voicerecording", "isRecordingLongerThanFiveSeconds = " + isRecordingLongerThanFiveSeconds);
		final File file = new File(mFileName);

		if (isRecordingEmpty || !isRecordingLongerThanFiveSeconds)
		{
			if (file!=null)
				file.delete();
			finish();
			GUIUtilities.showText("Voice message sent. Thank you.", Toast.LENGTH_SHORT);
		}
		else
		{
			// The upload runs off the UI thread, and the file is deleted after the post attempt
			// whether it succeeded or failed; sendMp3ToServer tells the user the outcome.
			new Thread(new Runnable() {
				@Override
				public void run() {
					sendMp3ToServer();
					if (file!=null)
						file.delete();
				}
			}).start();
			finish();
		}
	}

	/**
	 * Closes this activity first, then builds the dialog on the activity TAContext reports as
	 * current. It still uses this instance's prompt and context and stores its timer in this
	 * instance's field.
	 */
	protected void showFeedbackDialog() {
		finish();
		final Dialog dialog = new Dialog(TAContext.getCurrentActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_p2p_liked);

		ImageView profilePhotoImageView = (ImageView) dialog.findViewById(R.id.iv_profile_photo);
		TextView callerTextView = (TextView) dialog.findViewById(R.id.txt_caller);
		final Button dismissButton = (Button) dialog.findViewById(R.id.btn_p2p_dismiss);

		callerTextView.setText(prompt.getText());

		DownloadImageTask downloader = new DownloadImageTask(profilePhotoImageView, prompt.getCaller_image(), context.getResources().getDrawable(R.drawable.ic_default_profile));
		downloader.execute();

		// Same seconds-to-milliseconds parse as in onCreate. On expiry the dialog is dismissed
		// only if its button is still shown.
		countDownTimer = new CountDownTimer(Long.parseLong(prompt.getPrompt_duration()) * 1000, 1000) {
			public void onTick(long millisUntilFinished) {
				int secondsLeft = (int) (millisUntilFinished / 1000);

				dismissButton.setText("Dismiss (" + secondsLeft + ")");
			}

			public void onFinish() {
				//this is where we do the auto event

				if (dismissButton.isShown()) {
					ClickStreamV2.logEvent("P2P Feedback - [Dismiss auto]");
					dialog.dismiss();

				}
			}
		};

		countDownTimer.start();

		dismissButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ClickStreamV2.logEvent("P2P Response - [Dismiss]");
				dialog.dismiss();
				countDownTimer.cancel();
			}
		});

		dialog.show();

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		// The window's own attributes are copied first so that only width and height change.
		lp.copyFrom(window.getAttributes());

		// This makes the dialog take up the full width
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
	}

	/**
	 * Restarts the prompt timer from full duration. Share is shown only with an open session, and
	 * onSessionStateChange can change that later.
	 */
	protected void showResponseDialog() {
		countDownTimer.start();

		DownloadImageTask downloader = new DownloadImageTask(profilePhotoImageView, prompt.getCaller_image(), context.getResources().getDrawable(R.drawable.ic_default_profile));
		downloader.execute();

		callerTextView.setText(prompt.getText());
		iv_recording.setVisibility(View.GONE);
		endButton.setVisibility(View.GONE);
		acceptButton.setVisibility(View.GONE);
		declineButton.setVisibility(View.GONE);
		sendButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		responseLayout.setVisibility(View.VISIBLE);
		likeButton.setVisibility(View.VISIBLE);
		if (session != null && session.isOpened()) {
			shareButton.setVisibility(View.VISIBLE);
		} else {
			shareButton.setVisibility(View.GONE);
		}
		reportAbuseButton.setVisibility(View.VISIBLE);
		dismissButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Restarts the prompt timer and leaves only Accept and Decline visible among the action
	 * buttons.
	 */
	protected void showPromptDialog() {
		countDownTimer.start();

		DownloadImageTask downloader = new DownloadImageTask(profilePhotoImageView, prompt.getCaller_image(), context.getResources().getDrawable(R.drawable.ic_default_profile));
		downloader.execute();

		callerTextView.setText(prompt.getText());
		iv_recording.setVisibility(View.GONE);
		endButton.setVisibility(View.GONE);
		acceptButton.setVisibility(View.VISIBLE);
		declineButton.setVisibility(View.VISIBLE);
		sendButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		responseLayout.setVisibility(View.GONE);
		likeButton.setVisibility(View.GONE);
		shareButton.setVisibility(View.GONE);
		reportAbuseButton.setVisibility(View.GONE);
		dismissButton.setVisibility(View.GONE);
	}

	/**
	 * Undoes whichever of pause or mute pauseMusicIfPlaying recorded, and clears the flag. A
	 * second call, such as from onDestroy after sendVoiceRecording, therefore does nothing.
	 */
	private static void continueMusicIfPaused() {
		if (isMusicPaused) {
			isMusicPaused = false;
			Intent intent = new Intent("com.android.music.musicservicecommand");
			intent.putExtra("command", "togglepause");
			TAContext.getAppContext().sendBroadcast(intent);
			Log.d("musictag", "music unpaused");
		} else if (isMusicMuted) {
			isMusicMuted = false;
			am.setStreamMute(AudioManager.STREAM_MUSIC, false);
			Log.d("musictag", "music unmuted");
		}
	}

	/**
	 * Runs only when music is playing and nothing is already paused or muted, so one undo matches
	 * one change. It asks the music service to pause, waits one second, and if music is still
	 * active falls back to muting STREAM_MUSIC. The flag it sets tells continueMusicIfPaused which
	 * action to reverse.
	 */
	private static void pauseMusicIfPlaying() {
		// pause music
		if (am.isMusicActive() && !isMusicMuted && !isMusicPaused) {
			Intent intent = new Intent("com.android.music.musicservicecommand");
			intent.putExtra("command", "pause");
			TAContext.getAppContext().sendBroadcast(intent);

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (am.isMusicActive()) {
				isMusicMuted = true;
				am.setStreamMute(AudioManager.STREAM_MUSIC, false);
				am.setStreamMute(AudioManager.STREAM_MUSIC, true);
				Log.d("musictag", "music muted");
			} else {
				isMusicPaused = true;
				Log.d("musictag", "music paused");
			}
		}
	}

	/**
	 * Chooses between start and stop by mStartRecording. The intro thread only calls it while the
	 * flag is still true.
	 */
	private void onRecord() {
		if (mStartRecording) {
			startRecording();
			mStartRecording = !mStartRecording;
		} else {
			stopRecording();
		}
	}

	private void startRecording() {
		Date d = new Date();
		// Each recording gets a new file on external storage, named recording_<milliseconds>.m4a.
		// mFileName is static, so the latest name is shared by sendVoiceRecording, sendMp3ToServer
		// and onDestroy.
		mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
		mFileName += "/recording_" + d.getTime() + ".m4a";

		// Resets the flags the recording timer and sendVoiceRecording rely on before any tick can
		// run.
		isRecordingEmpty = true;
		isRecordingLongerThanFiveSeconds = false;

		mRecorder = ExtAudioRecorder.getInstanse(true);
		mRecorder.setOutputFile(mFileName);
		mRecorder.prepare();

		secondsUserIsSpeaking = 0;

		mRecorder.start();

		// Started only after the recorder, because the recording timer's onTick reads the
		// recorder's amplitude.
		countDownTimer.start();
	}

	/**
	 * Calls the recording timer's onFinish directly, so stopping runs the same stop, release and
	 * flag flip as a timeout.
	 */
	private void stopRecording() {
		countDownTimer.onFinish();
	}

	/**
	 * Runs on the worker thread started in sendVoiceRecording. A TAException gives the failure
	 * toast and returns before the success toast.
	 */
	private void sendMp3ToServer() {
		try {
			ServerDelegate.postVoiceRecording(mFileName, prompt.getCaller_id());
		} catch (TAException e) {
			// file can't be read or the post was unsuccessful
			GUIUtilities.showText("Voice message could not be sent.", Toast.LENGTH_SHORT);
			return;
		}
		GUIUtilities.showText("Voice message sent. Thank you.", Toast.LENGTH_SHORT);
	}

	/**
	 * Without publish_actions it marks the publish pending, asks for the permission and returns;
	 * onSessionStateChange calls this again when the updated token arrives. With permission it
	 * builds a feed post from configured strings and posts it to me/feed in an async task. With no
	 * session it does nothing.
	 */
	private void publishStory() {
		if (session != null) {
			List<String> permissions = session.getPermissions();
			if (!isSubsetOf(PERMISSIONS, permissions)) {
				pendingPublishReauthorization = true;
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest((Activity) context, PERMISSIONS);
				session.requestNewPublishPermissions(newPermissionsRequest);
				return;
			}

			Bundle postParams = new Bundle();

			postParams.putString("name", TAConfigurations.getConfigurations().getString("BrandName"));
			postParams.putString("caption", TAConfigurations.getConfigurations().getString("FacebookCaption"));
			postParams.putString("description", TAConfigurations.getConfigurations().getString("FacebookDescription"));
			postParams.putString("link", TAConfigurations.getConfigurations().getString("FacebookLink"));
			postParams.putString("picture", TAConfigurations.getConfigurations().getString("FacebookImageURL"));

			Request.Callback callback = new Request.Callback() {
				public void onCompleted(Response response) {
					// The post id is read before the error is checked; a failed request carries no
					// graph object. On error the toast shows the error message instead of the id.
					JSONObject graphResponse = response.getGraphObject() != null ? response.getGraphObject().getInnerJSONObject() : null;
					String postId = null;
					try {
						postId = graphResponse != null ? graphResponse.getString("id") : null;
					} catch (JSONException e) {
						Log.i("TA", "JSON error " + e.getMessage());
					}
					FacebookRequestError error = response.getError();
					if (error != null) {
						Toast.makeText(context, error.getErrorMessage(), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, postId, Toast.LENGTH_LONG).show();
					}
				}
			};

			Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);

			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		}
	}

	/**
	 * Returns true for an empty subset. Each element is looked up with contains, so duplicates in
	 * the subset make no difference.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Trigger the session state change if the session is open/closed.
		Session session = Session.getActiveSession();
		if (session != null && (session.isOpened() || session.isClosed())) {
			onSessionStateChange(session, session.getState(), null);
		}

		uiHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
		// Leaving while recording or during the intro (Back, Cancel) drops the recording unsent
		// and gives the music back
		continueThread = false;
		// A recorder still in the RECORDING state is released and its file deleted, so nothing
		// partial is left behind.
		if (mRecorder != null && mRecorder.getState() == ExtAudioRecorder.State.RECORDING) {
			countDownTimer.cancel();
			mRecorder.release();
			new File(mFileName).delete();
		}
		continueMusicIfPaused();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps a pending publish across recreation, read back in onCreate.
		outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
		uiHelper.onSaveInstanceState(outState);
	}
}
