/*
 * Shows one incoming item, taken from TrafficState, as one of three screens chosen by its screen
 * id. A prompt can be accepted, to record a voice reply, or declined. A response can be liked,
 * shared, reported or dismissed, and a feedback note can be dismissed. All three screens reuse one
 * layout by toggling view visibility, and a CountDownTimer of prompt_duration seconds closes the
 * screen when it runs out. Accepting swaps in a 100 ms timer that samples the recorder's
 * amplitude, drives the MyView wave, and at its end sends or deletes the recording. Music is
 * paused or muted while recording and restored afterwards, and sharing posts through a Facebook
 * session.
 */
package com.ixbenix.rock95.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class JungoFragmentActivity extends FragmentActivity {

	/**
	 * Cleared by Cancel and onDestroy. After queuing its clips, the recording thread checks it
	 * before waiting, before enabling Send and before starting the recorder.
	 */
	protected boolean continueThread;
	/**
	 * Set true while recording is set up. onRecord starts the recorder only while it is true and
	 * then flips it, and sendVoiceRecording flips it again.
	 */
	protected boolean mStartRecording;
	/**
	 * Counts 100 ms recording ticks, not seconds, whose amplitude reached
	 * VoiceRecordMinimumAmplitude; sendVoiceRecording compares it with
	 * VoiceRecordMinimumSecondsSpeaking.
	 */
	private int secondsUserIsSpeaking;
	private int waitTime;
	private ImageView profilePhotoImageView;
	private ImageView recordingImageView;
	private TextView callerTextView;
	private Button endButton;
	private Button acceptButton;
	private Button declineButton;
	private Button sendButton;
	private Button cancelButton;
	private LinearLayout responseLayout;
	private Button likeButton;
	private Button shareButton;
	private Button dismissButton;
	private Context context;
	/**
	 * Assigned only in showRecording. continueMusicIfPaused reads it only when isMusicMuted is
	 * set, and only pauseMusicIfPlaying sets that flag, after am was assigned.
	 */
	private static AudioManager am;
	private LinearLayout waveAnimationLayout;
	private TextView reportAbuseButton;
	/**
	 * Holds whichever timer is current: the prompt timer from onCreate, the recording timer from
	 * showRecording, or the feedback timer. Every cancel and start acts on the current one.
	 */
	private CountDownTimer countDownTimer;
	private final String PROMPT = "PROMPT";
	private final String RESPONSE = "RESPONSE";
	private final String FEEDBACK = "FEEDBACK";
	/**
	 * Set once in onCreate; every screen and every server post reads the caller id, image, text
	 * and duration from it.
	 */
	private PromptResponse.Inner prompt = null;
	
	private static final String LOG_TAG = "AudioRecordTest";
	/**
	 * Path of the current recording, built in startRecording; sendVoiceRecording, sendMp3ToServer
	 * and onDestroy use it to upload or delete that file.
	 */
	private static String mFileName = null;
	private ExtAudioRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;

	/**
	 * Reset in startRecording and set by the recording timer once the length check passes.
	 */
	private boolean isRecordingLongerThanFiveSeconds = false;
	/**
	 * Reset to true in startRecording and made false in sendVoiceRecording only when enough loud
	 * ticks were counted.
	 */
	private boolean isRecordingEmpty = true;

	/**
	 * Static, so the state outlives one instance. pauseMusicIfPlaying acts only when neither flag
	 * is set and sets exactly one, so at most one is ever set.
	 */
	private static boolean isMusicPaused = false;
	private static boolean isMusicMuted = false;

	// Wave animation state, shared with MyView
	float time;
	/**
	 * Wave height, set to amplitude/100 by the recording timer, or 25 when that gives 0. time
	 * grows by 150 each tick and shifts the wave's phase.
	 */
	int decibal;
	
	// Facebook calling code
	private UiLifecycleHelper uiHelper;
	private Session session;
	/**
	 * Set while publish permission is being requested. onSessionStateChange posts the story when
	 * the token update arrives, and the flag is kept in saved state under PENDING_PUBLISH_KEY.
	 */
	private boolean pendingPublishReauthorization = false;
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	private static final List<String> PERMISSIONS = Arrays
	        .asList("publish_actions");
	
	/**
	 * Runs on each session change and from onResume. The Share button follows the login state. A
	 * pending permission request that ends in OPENED_TOKEN_UPDATED clears the flag, publishes and
	 * closes the screen.
	 */
	private void onSessionStateChange(Session session, SessionState state,
		    Exception exception) {
		if (state.isOpened()) {
		    Log.i("session", "Logged in...");
        	shareButton.setVisibility(View.VISIBLE);
		    if (pendingPublishReauthorization && 
		            state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
		        pendingPublishReauthorization = false;
		        publishStory();
		        finish();
		    }
		} else if (state.isClosed()) {
		    Log.i("session", "Logged out...");
        	shareButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Given to UiLifecycleHelper in onCreate, so session changes reach onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, 
	            Exception exception) {
	        onSessionStateChange(session, state, exception);
	    }
	};

	@Override
	protected void onStart() {
		super.onStart();
		ClickStreamV2.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ClickStreamV2.onEndSession(this);
	}

	/**
	 * Every close path ends here, so each one fades out with the same animation used when opening.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the screen on and lets it show over, and dismiss, the lock screen, so an arriving
		// item appears without unlocking.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		setContentView(R.layout.layout_p2p);
		context = this;

		overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        if (savedInstanceState != null) {
            	pendingPublishReauthorization = 
						savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
        }
        // Created before the prompt check, so onPause and onDestroy still have a helper to forward
        // to when the activity closes at once.
        uiHelper = new UiLifecycleHelper((Activity) context, callback);
        uiHelper.onCreate(savedInstanceState);
		
		profilePhotoImageView = (ImageView) findViewById(R.id.iv_profile_photo);
		callerTextView = (TextView) findViewById(R.id.txt_caller);
		recordingImageView = (ImageView) findViewById(R.id.iv_p2p_recording);
		endButton = (Button) findViewById(R.id.btn_p2p_end);
		acceptButton = (Button) findViewById(R.id.btn_p2p_accept);
		declineButton = (Button) findViewById(R.id.btn_p2p_decline);
		sendButton = (Button) findViewById(R.id.btn_p2p_send);
		cancelButton = (Button) findViewById(R.id.btn_p2p_cancel);
		waveAnimationLayout = (LinearLayout) findViewById(R.id.wave_animation_layout);
		responseLayout = (LinearLayout) findViewById(R.id.response_layout);
		likeButton = (Button) findViewById(R.id.btn_p2p_like);
		shareButton = (Button) findViewById(R.id.btn_p2p_share);
		reportAbuseButton = (TextView) findViewById(R.id.btn_p2p_report_abuse);
		dismissButton = (Button) findViewById(R.id.btn_p2p_dismiss);
		
		// Facebook status
        session = Session.getActiveSession();
        Log.d("session",String.valueOf(session));
        
		// The prompt is taken once and then cleared from TrafficState, so a recreated activity
		// gets null here and closes, as it has nothing to show.
		prompt = TrafficState.getCurrentPrompt();
		TrafficState.setCurrentPrompt(null);
		if (prompt == null) {
			finish();
			return;
		}

		// Stops any alert that is playing before closing.
		LinearLayout backLayout = (LinearLayout) findViewById(R.id.btn_back_layout);
		backLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				TAAlerts.stopAndClearPlayer();
				ClickStreamV2.logEvent("Destination Single - [Back]");
				finish();
			}
		});

		// Cancels the prompt countdown first so its onFinish cannot close the screen;
		// showRecording then installs the recording timer.
		acceptButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				TAAlerts.stopAndClearPlayer();
				ClickStreamV2.logEvent("P2P Call - [Accept]");
				countDownTimer.cancel();
				showRecording();
			}
		});

		// Used only until showRecording installs its own Send listener, which uploads the
		// recording.
		sendButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				ClickStreamV2.logEvent("P2P Record - [Send]");
				countDownTimer.cancel();
				finish();
			}
		});

		// The feedback post runs on its own thread and the screen closes without waiting for it; a
		// failure is only printed.
		likeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				ClickStreamV2.logEvent("P2P Response - [Like]");
				countDownTimer.cancel();

				new Thread(new Runnable() {
					public void run() {
						try {
							ServerDelegate.postUserReportFeedback("LIKE",
									prompt.getCaller_id());
						} catch (TAException e) {
							e.printStackTrace();
						}
					}
				}).start();
				finish();
			}
		});
		
		if (session != null) {
            Log.d("session","session is active..." + session.toString());
		}
		else {
			Log.d("session","session is not active.");
		}
		
		// Posts the same LIKE feedback as the Like button before publishing to Facebook.
		shareButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				ClickStreamV2.logEvent("P2P Response - [Share]");
				countDownTimer.cancel();

				new Thread(new Runnable() {
					public void run() {
						try {
							ServerDelegate.postUserReportFeedback("LIKE",
									prompt.getCaller_id());
						} catch (TAException e) {
							e.printStackTrace();
						}
					}
				}).start();
				// The screen stays open while publish permission is asked for; onSessionStateChange
				// then posts and closes it.
				publishStory();
				if (!pendingPublishReauthorization)
					finish();
			}
		});

		// Reports the caller with ABUSE feedback on a background thread, then closes at once.
		reportAbuseButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				ClickStreamV2.logEvent("P2P Response - [Report user]");
				countDownTimer.cancel();

				new Thread(new Runnable() {
					public void run() {
						try {
							ServerDelegate.postUserReportFeedback("ABUSE",
									prompt.getCaller_id());
						} catch (TAException e) {
							e.printStackTrace();
						}
					}
				}).start();
				finish();
			}
		});
		
		declineButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				TAAlerts.stopAndClearPlayer();

				ClickStreamV2.logEvent("P2P Call - [Decline]");
				countDownTimer.cancel();
				finish();
			}
		});

		// Clearing continueThread stops the recording thread before it enables Send or starts the
		// recorder, if it has not got that far.
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				TAAlerts.stopAndClearPlayer();
				ClickStreamV2.logEvent("P2P Record - [Cancel]");
				countDownTimer.cancel();
				continueThread = false;
				finish();
			}
		});

		dismissButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				ClickStreamV2.logEvent("P2P Feedback - [Dismiss]");
				countDownTimer.cancel();
				finish();
			}
		});

		// The first timer counts down prompt_duration seconds (as a decimal string, scaled to ms)
		// and updates both countdown labels every second.
		countDownTimer = new CountDownTimer(Long.parseLong(prompt
				.getPrompt_duration()) * 1000, 1000) {
			// Seconds are rounded down: 19850 ms left shows 19.
			public void onTick(long millisUntilFinished) {
				int seconds = (int) (millisUntilFinished / 1000);
				declineButton.setText("No Thanks (" + seconds + ")");
				dismissButton.setText("Dismiss (" + seconds + ")");
			}

			// Closes only if a countdown button is visible: Decline on the prompt screen, Dismiss
			// on the response screen.
			public void onFinish() {
				if (dismissButton.isShown()) {
					ClickStreamV2.logEvent("P2P Feedback - [Dismiss auto]");
					finish();
				} else if (declineButton.isShown()) {
					ClickStreamV2.logEvent("P2P Call - [Decline auto]");
					finish();
				}
			}
		};

		if (prompt != null) {

			// Matched ignoring case. Only the prompt and response screens start this timer; the
			// feedback screen builds its own, and an unknown id shows nothing.
			if (prompt.getScreen_id().equalsIgnoreCase(PROMPT)) {
				showPromptDialog();
			} else if (prompt.getScreen_id().equalsIgnoreCase(RESPONSE)) {
				
				if (session != null) {
		            Log.d("session","session is active..." + session.toString());
				}
				else {
					Log.d("session","session is not active.");
				}
				
				showResponseDialog();
			} else if (prompt.getScreen_id().equalsIgnoreCase(FEEDBACK)) {
				showFeedbackDialog();
			}
		}
	}

	/**
	 * Switches to the recording screen and sets up recording in order: the AudioManager, Send
	 * disabled, the wave view, the 100 ms timer, paused music, and a thread that queues the spoken
	 * description and beep. That thread waits a second, enables Send and calls onRecord. The timer
	 * is only built here; startRecording starts it once the recorder runs.
	 */
	protected void showRecording() {
		countDownTimer.cancel();
		sendButton.setText("Send");

		new DownloadImageTask(profilePhotoImageView, prompt.getCaller_image(),
				context.getResources()
						.getDrawable(R.drawable.ic_default_profile))
				.execute();
		callerTextView.setText(prompt.getText());
		recordingImageView.setVisibility(View.VISIBLE);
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

		// Must be set before pauseMusicIfPlaying below, which reads it.
		am = (AudioManager) TAContext.getAppContext().getSystemService(
				Context.AUDIO_SERVICE);

		mStartRecording = true;
		// Stays disabled until the recording thread enables it after its one-second wait.
		sendButton.setEnabled(false);
		secondsUserIsSpeaking = 0;

		final MyView myView = new MyView(this);
		waveAnimationLayout.addView(myView);

		// Ticks every 100 ms, so amplitude is sampled ten times a second. With prompt_duration
		// "30", recording runs 30000 ms before onFinish sends it.
		countDownTimer = new CountDownTimer(Long.parseLong(prompt
				.getPrompt_duration()) * 1000, 100) {
			Random rand = new Random();

			public void onTick(long millisUntilFinished) {
				int seconds = (int) (millisUntilFinished / 1000);
				sendButton.setText("Send (" + seconds + ")");

				// The recorder is read on every tick; the timer is started only in startRecording,
				// after mRecorder is created.
				int ampLevel = mRecorder.getMaxAmplitude();
				Log.d("voicerecording", "ampLevel = "
						+ String.valueOf(ampLevel));
				Log.d("voicerecording", "MediaRecorder.getAudioSourceMax() = "
						+ String.valueOf(MediaRecorder.getAudioSourceMax()));

				// For example, amplitude 4200 gives height 42, and any amplitude below 100 gives
				// 0, which is drawn as 25.
				time += 150;
				decibal = ampLevel / 100;

				if (decibal == 0)
					decibal = 25;
				myView.postInvalidate();

				// VoiceRecordMinimumTime is the time left on a 30 s recording once it is long
				// enough, so the time recorded is set against that: with 25000 it becomes true
				// after 5 s, whatever the prompt's duration.
				if (30 * 1000 - (Long.parseLong(prompt.getPrompt_duration()) * 1000 - millisUntilFinished) < TAConfigurations.getConfigurations()
						.getInt("VoiceRecordMinimumTime"))
					isRecordingLongerThanFiveSeconds = true;

				// Each loud tick counts once, so ten loud ticks make one second of speaking.
				if (ampLevel >= TAConfigurations.getConfigurations().getInt(
						"VoiceRecordMinimumAmplitude"))
					secondsUserIsSpeaking++;
			}

			// Also reached directly through stopRecording.
			public void onFinish() {
				ClickStreamV2.logEvent("P2P Record - [Send Auto]");
				Log.d("voicerecording", "sending voice recording...");
				sendVoiceRecording();
			}
		};

		sendButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				ClickStreamV2.logEvent("P2P Record - [Send]");
				Log.d("voicerecording", "sending voice recording...");
				sendVoiceRecording();
			}
		});

		pauseMusicIfPlaying();

		// The clips and the wait run off the UI thread. The wait is on the Runnable's own monitor,
		// so it lasts the full waitTime unless interrupted.
		thread = new Thread(new Runnable() {
			public void run() {
				continueThread = true;
				synchronized (this) {
					waitTime = 1000;

					// The long description plays until its stored play count reaches the
					// configured maximum, then the short one does. With the count starting at 0
					// and a maximum of 3, the long clip plays on the first three recordings. A
					// TAException while fetching a clip is ignored and recording still goes ahead.
					if (TAConfigurations.getConfigurations().getInt(
							"PlayLongVoiceRecordDescriptionCount") < TAConfigurations
							.getConfigurations().getInt(
									"PlayLongVoiceRecordDescriptionCountMax")) {
						try {
							TAAlerts.clearFilesToPlay();
							TAAlerts.addClipToClipsStack(TAAlerts
									.getAlert(Utilities
											.getMp3Name("LongVoiceRecordDescriptionMp3")));
							TAConfigurations
									.getConfigurations()
									.setString(
											"PlayLongVoiceRecordDescriptionCount",
											String.valueOf(TAConfigurations
													.getConfigurations()
													.getInt("PlayLongVoiceRecordDescriptionCount") + 1));
						} catch (TAException e) {
						}
					} else {
						try {
							TAAlerts.clearFilesToPlay();
							TAAlerts.addClipToClipsStack(TAAlerts
									.getAlert(Utilities
											.getMp3Name("ShortVoiceRecordDescriptionMp3")));
						} catch (TAException e) {
						}
					}

					// The beep is queued after the description, so it plays last, just before
					// recording starts.
					try {
						TAAlerts.addClipToClipsStack(TAAlerts.getAlert(Utilities
								.getMp3Name("VoiceRecordBeepMp3")));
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
							public void run() {
								sendButton.setEnabled(true);
							}
						});
					}
					// onRecord runs on this background thread, which is why startRecording posts
					// its view changes with runOnUiThread.
					if (continueThread)
						onRecord();
				}
			}
		});
		thread.start();
	}
	
	// method for sending voice recording to server...
	protected void sendVoiceRecording() {
		// Reached from the Send button, from the recording timer's onFinish and through
		// stopRecording. Music is restored first. The recorder is stopped and released only if
		// both it and the timer exist, and the timer is cancelled so its onFinish cannot send a
		// second time.
		Log.d("voicerecording", "1");
		continueMusicIfPaused();

		Log.d("voicerecording", "2");
		if (mRecorder != null && countDownTimer != null) {
			mRecorder.stop();
			mRecorder.release();
			countDownTimer.cancel();

		}

		Log.d("voicerecording", "3");
		// A recording is sent only if enough loud ticks were counted and the length check passed.
		// Otherwise the file is deleted, but the user sees the same "sent" toast as for a sent
		// one.
		if (secondsUserIsSpeaking >= TAConfigurations.getConfigurations()
				.getInt("VoiceRecordMinimumSecondsSpeaking"))
			isRecordingEmpty = false;
		Log.d("voicerecording", "4");
		mStartRecording = !mStartRecording;

		Log.d("voicerecording", "secondsUserIsSpeaking = "
				+ secondsUserIsSpeaking);
		Log.d("voicerecording", "isRecordingEmpty = " + isRecordingEmpty);
		Log.d("voicerecording", "isRecordingLongerThanFiveSeconds = "
				+ isRecordingLongerThanFiveSeconds);

		Log.d("voicerecording", "isRecordingEmpty = " + isRecordingEmpty);
		Log.d("voicerecording", "isRecordingLongerThanFiveSeconds = "
				+ isRecordingLongerThanFiveSeconds);
		// Refers to the file named in startRecording, which is uploaded or deleted below.
		final File file = new File(mFileName);
		if (isRecordingEmpty == false
				&& isRecordingLongerThanFiveSeconds == true) {
			// The upload and the file deletion run off the UI thread. The file is deleted only
			// after postVoiceRecording returns, and it is deleted even if the upload threw;
			// sendMp3ToServer tells the user the outcome.
			new Thread(new Runnable() {
				public void run() {
					sendMp3ToServer();
					if (file != null)
						file.delete();
				}
			}).start();
			Log.d("voicerecording", "finish()...");
			finish();
		} else {
			// On this path the file is deleted at once, on the UI thread.
			if (file != null)
				file.delete();
			finish();
			GUIUtilities.showText("Voice message sent. Thank you.",
					Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Builds and starts its own timer, which updates only Dismiss, replacing the onCreate timer.
	 * It also replaces the onCreate Dismiss listener. responseLayout is INVISIBLE rather than
	 * GONE, so it keeps its space in the layout.
	 */
	protected void showFeedbackDialog() {

		callerTextView.setText(prompt.getText());
		recordingImageView.setVisibility(View.GONE);
		endButton.setVisibility(View.GONE);
		acceptButton.setVisibility(View.GONE);
		declineButton.setVisibility(View.GONE);
		sendButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		responseLayout.setVisibility(View.INVISIBLE);
		likeButton.setVisibility(View.GONE);
		shareButton.setVisibility(View.GONE);
		reportAbuseButton.setVisibility(View.GONE);
		dismissButton.setVisibility(View.VISIBLE);

		new DownloadImageTask(profilePhotoImageView, prompt.getCaller_image(),
				context.getResources()
						.getDrawable(R.drawable.ic_default_profile))
				.execute();

		countDownTimer = new CountDownTimer(Long.parseLong(prompt
				.getPrompt_duration()) * 1000, 1000) {
			public void onTick(long millisUntilFinished) {
				int seconds = (int) (millisUntilFinished / 1000);
				dismissButton.setText("Dismiss (" + seconds + ")");
			}

			public void onFinish() {
				if (dismissButton.isShown()) {
					ClickStreamV2.logEvent("P2P Feedback - [Dismiss auto]");
					finish();
				}
			}
		};

		countDownTimer.start();

		dismissButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				ClickStreamV2.logEvent("P2P Response - [Dismiss]");
				finish();
				countDownTimer.cancel();
			}
		});
	}

	/**
	 * Starts the onCreate timer and shows Like, Report and Dismiss. Share appears only with an
	 * open Facebook session, and onSessionStateChange can toggle it later.
	 */
	protected void showResponseDialog() {

		countDownTimer.start();

		new DownloadImageTask(profilePhotoImageView, prompt.getCaller_image(),
				context.getResources()
						.getDrawable(R.drawable.ic_default_profile))
				.execute();
		callerTextView.setText(prompt.getText());
		recordingImageView.setVisibility(View.GONE);
		endButton.setVisibility(View.GONE);
		acceptButton.setVisibility(View.GONE);
		declineButton.setVisibility(View.GONE);
		sendButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		responseLayout.setVisibility(View.VISIBLE);
		likeButton.setVisibility(View.VISIBLE);
		
		// Facebook - handle switching from prompt to response...
		if ((session != null) && (session.isOpened())) {
        	shareButton.setVisibility(View.VISIBLE);			
		}
		else {
        	shareButton.setVisibility(View.GONE);
		}
		
		reportAbuseButton.setVisibility(View.VISIBLE);
		dismissButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Starts the onCreate timer and shows only Accept and Decline. Decline's label counts down,
	 * and the screen closes when the timer ends.
	 */
	protected void showPromptDialog() {
		countDownTimer.start();

		new DownloadImageTask(profilePhotoImageView, prompt.getCaller_image(),
				context.getResources()
						.getDrawable(R.drawable.ic_default_profile))
				.execute();
		callerTextView.setText(prompt.getText());
		recordingImageView.setVisibility(View.GONE);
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
	 * Undoes whichever result pauseMusicIfPlaying left: a paused player gets a togglepause
	 * broadcast, and a muted stream is unmuted. Because the flag is cleared, calling this from
	 * both sendVoiceRecording and onDestroy restores the music only once.
	 */
	private static void continueMusicIfPaused() {
		if (isMusicPaused) {
			isMusicPaused = false;
			Intent i = new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "togglepause");
			TAContext.getAppContext().sendBroadcast(i);
			Log.d("musictag", "music unpaused");
		} else if (isMusicMuted) {
			isMusicMuted = false;
			am.setStreamMute(AudioManager.STREAM_MUSIC, false);
			Log.d("musictag", "music unmuted");
		}
	}

	/**
	 * Acts only when music is playing and not already paused or muted here. It broadcasts a pause
	 * command and sleeps one second on the calling thread. If music is still active it mutes the
	 * music stream instead, and the flag it sets records which path was taken.
	 */
	private static void pauseMusicIfPlaying() {
		if (am.isMusicActive() && !isMusicMuted && !isMusicPaused) {
			Intent i = new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "pause");
			TAContext.getAppContext().sendBroadcast(i);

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

	private Thread thread;

	/**
	 * Called once from the recording thread with mStartRecording true, so it starts the recorder
	 * and clears the flag. The other branch hands over to the current timer's onFinish.
	 */
	private void onRecord() {
		if (mStartRecording) {
			startRecording();
			mStartRecording = !mStartRecording;
		} else {
			stopRecording();
		}
	}

	@SuppressLint("SdCardPath")
	private void startRecording() {

		// The current time in ms makes each recording file distinct: time 1000 gives
		// recording_1000.m4a under the external storage root.
		Date d = new Date();
		mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
		mFileName += "/recording_" + d.getTime() + ".m4a";
		// Both flags and the speaking count are reset so results from an earlier recording do not
		// carry over.
		isRecordingEmpty = true;
		isRecordingLongerThanFiveSeconds = false;

		mRecorder = ExtAudioRecorder.getInstanse(true);
		mRecorder.setOutputFile(mFileName);
		mRecorder.prepare();

		secondsUserIsSpeaking = 0;

		// The timer starts only after the recorder runs, because every tick reads the recorder's
		// amplitude.
		mRecorder.start();
		countDownTimer.start();

		runOnUiThread(new Runnable() {
			public void run() {
				profilePhotoImageView.setVisibility(View.GONE);
				waveAnimationLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	private void stopRecording() {
		// Runs the current timer's onFinish directly; for the recording timer that sends the
		// recording.
		countDownTimer.onFinish();
	}

	/**
	 * Runs on the upload thread from sendVoiceRecording and shows either outcome as a toast. On
	 * failure it returns normally, so the caller still deletes the file.
	 */
	private void sendMp3ToServer() {
		try {
			ServerDelegate
					.postVoiceRecording(mFileName, prompt.getCaller_id());
		} catch (TAException e) {
			GUIUtilities.showText("Voice message could not be sent.",
					Toast.LENGTH_SHORT);
			return;
		}
		GUIUtilities.showText("Voice message sent. Thank you.",
				Toast.LENGTH_SHORT);
	}
	
	/**
	 * Does nothing without a session. If publish_actions is missing, it marks the request pending,
	 * asks for it and returns; the grant arrives as OPENED_TOKEN_UPDATED and onSessionStateChange
	 * calls this again. With the permission, it posts name, caption, description, link and picture
	 * from configuration to the user's feed asynchronously.
	 */
	private void publishStory() {

    	if (session != null) {

            // Check for publish permissions    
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
                	    @Override
                	    public void onCompleted(Response response) {
                	        String postId = null;
                	        // A failed request carries no graph object
                	        if (response.getGraphObject() != null) {
                	            JSONObject graphResponse = response.getGraphObject()
                	                                               .getInnerJSONObject();
                	            try {
                	                postId = graphResponse.getString("id");
                	            } catch (JSONException e) {
                	                Log.i("TA",
                	                      "JSON error "+ e.getMessage());
                	            }
                	        }
                	        // An error shows its message; otherwise the post id read above is
                	        // shown.
                	        FacebookRequestError error = response.getError();
                	        if (error != null) {
                	            Toast.makeText(context, error.getErrorMessage(), Toast.LENGTH_SHORT).show();
                	        } else {
                	            Toast.makeText(context, postId, Toast.LENGTH_LONG).show();
                	        }
                	    }
                	};

	            Request request = new Request(session, "me/feed", postParams, 
	                                  HttpMethod.POST, callback);
	            RequestAsyncTask task = new RequestAsyncTask(request);
	            task.execute();
        }
	}
	
	/**
	 * Returns false at the first entry of subset missing from superset, and true otherwise,
	 * including for an empty subset.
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

        // For scenarios where the activity is launched and the user
        // session is not null, the session state change notification
        // may not be triggered. Trigger it if it's open/closed.
    	Session session = Session.getActiveSession();
        if (session != null &&
               (session.isOpened() || session.isClosed()) ) {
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
	    // Leaving while recording (Back, Cancel) drops the recording unsent and gives the music back
	    continueThread = false;
	    if (mRecorder != null && mRecorder.getState() == ExtAudioRecorder.State.RECORDING) {
	        countDownTimer.cancel();
	        mRecorder.release();
	        new File(mFileName).delete();
	    }
	    // Runs even when nothing was recorded; with no music flag set it does nothing.
	    continueMusicIfPaused();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Saved so onCreate restores a pending permission request after recreation.
	    outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
	    uiHelper.onSaveInstanceState(outState);
	}

	
	/**
	 * Draws the recording wave from the activity's time and decibal fields, which the recording
	 * timer updates before calling postInvalidate. Its constructor resets both fields and sets a
	 * 7-wide green stroke.
	 */
	public class MyView extends View {

		public MyView(Context context) {
			super(context);
			time = 0;
			decibal = 0;
			y = 0;
			paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(7);
			paint.setColor(Color.parseColor("#5CAA16"));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			Path wavePath = new Path();
			boolean first = true;
			if (first) {
				// first was set true just above, so these values are recomputed on every draw and
				// follow the view's current size.
				N = getWidth();
				pi = (float) 3.14;
				// Fits 1.5 sine cycles across the width: with width 300, alpha = 3.14*3/300 =
				// 0.0314, and x from 0 to 300 spans about 9.4 radians.
				alpha = pi * 3 / N;
				width = (float) getWidth();
				offset = (float) (getHeight() / 2);
			}
			for (float x = 0; x < width; x += 1) {
				// The first sine is an envelope that is 0 at both edges and 1 in the middle. With
				// width 300, x = 150 gives sin(1.57) ≈ 1 and the full decibal height. time shifts
				// the phase so the wave scrolls, and offset centres it vertically.
				y = (float) (decibal * Math.sin((pi * x) / N) * Math
						.sin((time + x) * alpha) + offset);
				if (first) {
					first = false;
					wavePath.moveTo(x, y);
				} else {
					wavePath.lineTo(x, y);
				}
			}
			canvas.drawColor(Color.WHITE);
			canvas.drawPath(wavePath, paint);
		}

		float y;
		float N;
		float pi;
		float alpha;
		float width;
		float offset;
		Paint paint;
	}
	
}
