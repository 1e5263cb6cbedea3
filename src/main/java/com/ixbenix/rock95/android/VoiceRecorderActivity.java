/*
 * Records a voice message of up to 30 seconds, shows a live loudness image and countdown, and
 * uploads the file unless it is judged silent or too short. onCreate wires the buttons and a
 * 30-second CountDownTimer, and pauses or mutes background music. It then starts a worker thread
 * that queues a spoken description and a beep, waits a second, enables Send and calls onRecord to
 * begin recording. Each 100 ms tick updates the countdown and level image and counts loud ticks.
 * The timer's finish or the Send button stops the recorder, restores music, and either deletes the
 * file or uploads it on another thread.
 */
package com.ixbenix.rock95.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Date;

public class VoiceRecorderActivity extends Activity
{
	private static final String LOG_TAG = "AudioRecordTest";
	/**
	 * Static path of the current recording, set by startRecording and read by the Send handler and
	 * sendMp3ToServer.
	 */
	private static String mFileName = null;

	private ExtAudioRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;

	/**
	 * Flips between start and stop roles; onCreate sets it true so the first onRecord call starts
	 * recording.
	 */
	protected boolean mStartRecording;

	private Button mSendButton = null;
	private Button mCancelButton = null;

	private ImageView mVoiceFrequencyImageView = null;
	private TextView mTimerTextView = null;

	private CountDownTimer mTimer;
	/**
	 * Set during a tick once the remaining time drops below the configured minimum-time value.
	 */
	private boolean isRecordingLongerThanFiveSeconds = false;
	/**
	 * Cleared only in the Send handler when the loud-tick count reaches its configured threshold.
	 */
	private boolean isRecordingEmpty = true;

	private Thread thread;
	protected boolean continueThread;
	private int waitTime;

	private static AudioManager am;

	/**
	 * These two flags record which way music was silenced, so continueMusicIfPaused undoes the
	 * matching one.
	 */
	private static boolean isMusicPaused = false;
	private static boolean isMusicMuted = false;

	/**
	 * Counts 100 ms ticks at or above the amplitude threshold, not seconds: 12 loud ticks leave it
	 * at 12.
	 */
	private int secondsUserIsSpeaking;

	/**
	 * Called from the worker thread started in onCreate, so recording begins off the UI thread.
	 */
	private void onRecord()
	{
		if (mStartRecording)
		{
			startRecording();
			mStartRecording = !mStartRecording;
		}
		else
		{
			stopRecording();
		}
	}

	private void startRecording()
	{
		Date d = new Date();
		mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Names the file by epoch milliseconds, giving recording_<millis>.m4a in external storage.
		mFileName += "/recording_" + d.getTime() + ".m4a";

		// Reset for each recording so flags from an earlier take do not leak into the send
		// decision.
		isRecordingEmpty = true;
		isRecordingLongerThanFiveSeconds = false;

		mRecorder = ExtAudioRecorder.getInstanse(true);
		mRecorder.setOutputFile(mFileName);
		mRecorder.prepare();

		secondsUserIsSpeaking = 0;
		// The recorder starts before the timer so the first onTick can read its amplitude.
		mRecorder.start();
		mTimer.start();
	}

	private void stopRecording()
	{
		// Calls onFinish directly instead of waiting out the countdown, which stops the recorder
		// and triggers Send.
		mTimer.onFinish();
	}

	private void sendMp3ToServer()
	{
		try
		{
			// Runs on the background thread created by the Send handler; a TAException turns into
			// the failure toast.
			ServerDelegate.postVoiceRecording(mFileName);
			GUIUtilities.showText("Voice message sent. Thank you.",Toast.LENGTH_SHORT);
		}
		catch (TAException e)
		{
			GUIUtilities.showText("Voice message could not be sent.",Toast.LENGTH_LONG);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		ClickStreamV2.onEndSession(this);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Clearing continueThread makes the worker skip its remaining steps, and interrupt wakes
		// it from wait.
		continueThread = false;
		if (thread.isAlive())
			thread.interrupt();
		continueMusicIfPaused();
		if (mRecorder != null)
		{
			mRecorder.release();
			// Nulled so a later Send click skips stopping the released recorder.
			mRecorder = null;
			mTimer.cancel();
		}

		if (mPlayer != null)
		{
			mPlayer.release();
			mPlayer = null;
		}

		Utilities.addUiEvent("V05B08");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		ClickStreamV2.onStartSession(this);
		// Alerts are suppressed while this screen is in front; onPause turns them back on.
		TAContext.setSuppressAlertsEnabled(true);
		pauseMusicIfPlaying();
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		// Window features must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		setContentView(R.layout.layout_voice_record);

		am = (AudioManager) TAContext.getAppContext().getSystemService(Context.AUDIO_SERVICE);

		mStartRecording = true;

		mSendButton = (Button) findViewById(R.id.btn_send);
		mSendButton.setEnabled(false);

		mCancelButton = (Button) findViewById(R.id.btn_cancel);
		mCancelButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				TAAlerts.stopAndClearPlayer();
				ClickStreamV2.logEvent("Voice Record - [Cancel]");
				onBackPressed();
			}
		});

		mVoiceFrequencyImageView = (ImageView) findViewById(R.id.iv_voice_frequency);
		mVoiceFrequencyImageView.setImageResource(R.drawable.voice_frequency);

		mTimerTextView = (TextView) findViewById(R.id.tv_timer);
		secondsUserIsSpeaking = 0;
		// 30000 ms total with a tick every 100 ms, about 300 ticks per recording.
		mTimer = new CountDownTimer(30000, 100)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{
				// For example, 12345 ms remaining shows as "00:12".
				mTimerTextView.setText("00:" + String.format("%02d", millisUntilFinished / 1000));
				int ampLevel = mRecorder.getMaxAmplitude();
				Log.d("voicerecording", "ampLevel = " + String.valueOf(ampLevel));
				Log.d("voicerecording", "MediaRecorder.getAudioSourceMax() = " + String.valueOf(MediaRecorder.getAudioSourceMax()));

				// If the configured value were 25000, the flag would be set once less than 25 s
				// remain, after about 5 s of recording.
				if (millisUntilFinished < TAConfigurations.getConfigurations().getInt("VoiceRecordMinimumTime"))
				{
					isRecordingLongerThanFiveSeconds = true;
				}

				// Bands are 2500 apart; an amplitude of 11000 selects voice_frequency3, and
				// anything below 5500 selects the base image.
				if (ampLevel >= 15500)
					mVoiceFrequencyImageView.setImageResource(R.drawable.voice_frequency5);
				else if (ampLevel >= 13000)
					mVoiceFrequencyImageView.setImageResource(R.drawable.voice_frequency4);
				else if (ampLevel >= 10500)
					mVoiceFrequencyImageView.setImageResource(R.drawable.voice_frequency3);
				else if (ampLevel >= 8000)
					mVoiceFrequencyImageView.setImageResource(R.drawable.voice_frequency2);
				else if (ampLevel >= 5500)
					mVoiceFrequencyImageView.setImageResource(R.drawable.voice_frequency1);
				else
					mVoiceFrequencyImageView.setImageResource(R.drawable.voice_frequency);

				if (ampLevel >= TAConfigurations.getConfigurations().getInt("VoiceRecordMinimumAmplitude"))
					secondsUserIsSpeaking++;
			}

			@Override
			public void onFinish()
			{
				// Stops the recorder, then reuses the Send handler to decide between discarding
				// and uploading.
				mRecorder.stop();
				mRecorder.release();
				mTimer.cancel();
				mVoiceFrequencyImageView.setImageResource(R.drawable.voice_frequency);
				mStartRecording = !mStartRecording;
				mSendButton.performClick();
			}
		};
		mSendButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				File file;
				ClickStreamV2.logEvent("Voice Record - [Send]");
				
				continueMusicIfPaused();
				// Skipped when onPause or back already released and nulled the recorder.
				if (mRecorder != null && mTimer != null) {
					mRecorder.stop();
					mRecorder.release();
					mTimer.cancel();
				}
				
				mVoiceFrequencyImageView.setImageResource(R.drawable.voice_frequency);
				mTimerTextView.setText("00:30");

				// With a threshold of 10, ten loud ticks (about one second of speech) mark the
				// recording as non-empty.
				if (secondsUserIsSpeaking >= TAConfigurations.getConfigurations().getInt("VoiceRecordMinimumSecondsSpeaking"))
				{
					isRecordingEmpty = false;
				}

				mStartRecording = !mStartRecording;

				Log.d("voicerecording", "secondsUserIsSpeaking = " + secondsUserIsSpeaking);
				Log.d("voicerecording", "isRecordingEmpty = " + isRecordingEmpty);
				Log.d("voicerecording", "isRecordingLongerThanFiveSeconds = " + isRecordingLongerThanFiveSeconds);
				Log.d("voicerecording", "isRecordingEmpty = " + isRecordingEmpty);
				Log.d("voicerecording", "isRecordingLongerThanFiveSeconds = " + isRecordingLongerThanFiveSeconds);

				file = new File(mFileName);

				// Silent or too short recordings are discarded instead of sent
				if (isRecordingEmpty || !isRecordingLongerThanFiveSeconds)
				{
					// Discarded recordings are deleted locally and the activity closes without an
					// upload.
					if (file != null)
						file.delete();
					finish();
					GUIUtilities.showText("Voice message sent. Thank you.",Toast.LENGTH_SHORT);
					return;
				}

				// Upload and delete run off the UI thread; sendMp3ToServer tells the user whether
				// the upload went through, and the file is deleted after it returns.
				Thread thread = new Thread(new Runnable()
				{
					public void run()
					{
						sendMp3ToServer();
						// Deletion waits until the upload call returns, so the file exists while
						// it is being posted.
						if (file != null)
							file.delete();
					}
				});
				thread.start();

				finish();
			}
		});

		pauseMusicIfPlaying();

		// Make thread to play files
		thread = new Thread(new Runnable()
		{
			public void run()
			{
				continueThread = true;
				// Synchronizes on the Runnable itself so wait(waitTime) can be called; it ends on
				// timeout or on the interrupt from onBackPressed.
				synchronized (this)
				{
					waitTime = 1000;
					// The long description plays until its persisted play count reaches the
					// configured maximum, and each play raises the count by one.
					if (TAConfigurations.getConfigurations().getInt("PlayLongVoiceRecordDescriptionCount") < TAConfigurations.getConfigurations().getInt(
							"PlayLongVoiceRecordDescriptionCountMax"))
					{
						try
						{
							TAAlerts.clearFilesToPlay();
							TAAlerts.addClipToClipsStack(TAAlerts.getAlert(Utilities.getMp3Name("LongVoiceRecordDescriptionMp3")));
							TAConfigurations.getConfigurations().setString(
									"PlayLongVoiceRecordDescriptionCount",
									String.valueOf(TAConfigurations.getConfigurations().getInt("PlayLongVoiceRecordDescriptionCount") + 1));
						}
						catch (TAException e)
						{

						}
					}
					else
					{
						try
						{
							TAAlerts.clearFilesToPlay();
							TAAlerts.addClipToClipsStack(TAAlerts.getAlert(Utilities.getMp3Name("ShortVoiceRecordDescriptionMp3")));
						}
						catch (TAException e)
						{

						}
					}

					try
					{
						// The beep is queued after the description clip, so it plays just before
						// recording begins.
						TAAlerts.addClipToClipsStack(TAAlerts.getAlert(Utilities.getMp3Name("VoiceRecordBeepMp3")));
					}
					catch (TAException e)
					{

					}

					// Each step rechecks continueThread so a back press in the meantime stops
					// recording from starting.
					if (continueThread)
						try
						{
							wait(waitTime);
						}
						catch (InterruptedException e)
						{
						}

					if (continueThread)
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								mSendButton.setEnabled(true);
							}
						});

					if (continueThread)
						onRecord();
				}
			}
		});
		thread.start();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Re-enables alerts and restores music, then releases the recorder and player so nothing
		// keeps the microphone after leaving.
		TAContext.setSuppressAlertsEnabled(false);
		continueMusicIfPaused();
		if (mRecorder != null)
		{
			mRecorder.release();
			mRecorder = null;
			mTimer.cancel();
		}

		if (mPlayer != null)
		{
			mPlayer.release();
			mPlayer = null;
		}
	}

	private static void continueMusicIfPaused()
	{
		// A paused player is resumed with the togglepause broadcast, and a muted stream is
		// unmuted; at most one branch runs.
		if (isMusicPaused)
		{
			isMusicPaused = false;
			Intent musicIntent = new Intent("com.android.music.musicservicecommand");
			musicIntent.putExtra("command", "togglepause");
			TAContext.getAppContext().sendBroadcast(musicIntent);
			Log.d("musictag", "music unpaused");
		}
		else if (isMusicMuted)
		{
			isMusicMuted = false;
			am.setStreamMute(AudioManager.STREAM_MUSIC, false);
			Log.d("musictag", "music unmuted");
		}
	}

	private static void pauseMusicIfPlaying()
	{
		// Sends a pause broadcast and sleeps one second on the calling thread (the UI thread from
		// onCreate and onResume). If music is still active after that, it falls back to muting the
		// music stream.
		if (am.isMusicActive() && !isMusicMuted && !isMusicPaused)
		{

			Intent musicIntent = new Intent("com.android.music.musicservicecommand");
			musicIntent.putExtra("command", "pause");
			TAContext.getAppContext().sendBroadcast(musicIntent);

			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			if (am.isMusicActive())
			{
				isMusicMuted = true;
				// The stream is unmuted first, then muted, so it ends in the muted state.
				am.setStreamMute(AudioManager.STREAM_MUSIC, false);
				am.setStreamMute(AudioManager.STREAM_MUSIC, true);
				Log.d("musictag", "music muted");
			}
			else
			{
				isMusicPaused = true;
				Log.d("musictag", "music paused");
			}
		}
	}
}
