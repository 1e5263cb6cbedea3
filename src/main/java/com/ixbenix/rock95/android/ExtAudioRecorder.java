package com.ixbenix.rock95.android;

import android.media.MediaRecorder;
import android.util.Log;

/**
 * Voice recorder over MediaRecorder. Compressed recording is AAC in an MPEG-4 container (.m4a).
 * Errors are logged and leave the recorder in the ERROR state instead of being thrown, and stop and
 * release may be called more than once.
 */
public class ExtAudioRecorder {

	/**
	 * Each method acts only in the state it expects and otherwise does nothing: INITIALIZING to
	 * READY to RECORDING to STOPPED, with ERROR after any failure.
	 */
	public enum State { INITIALIZING, READY, RECORDING, ERROR, STOPPED }

	private MediaRecorder mediaRecorder;
	private State state;

	/**
	 * Only the compressed mode is used by the app; it records through MediaRecorder.
	 */
	public static ExtAudioRecorder getInstanse(boolean compressed) {
		// The flag is ignored; every instance records compressed AAC.
		return new ExtAudioRecorder();
	}

	private ExtAudioRecorder() {
		try {
			mediaRecorder = new MediaRecorder();
			// MediaRecorder needs source, then format, then encoder in this order; another order
			// throws and leaves the recorder in ERROR.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			state = State.INITIALIZING;
		} catch (RuntimeException e) {
			Log.e(TAContext.LOG_TAG, "Could not initialise the audio recorder", e);
			state = State.ERROR;
		}
	}

	public State getState() {
		return state;
	}

	public void setOutputFile(String path) {
		if (state == State.INITIALIZING)
			mediaRecorder.setOutputFile(path);
	}

	public void prepare() {
		if (state != State.INITIALIZING)
			return;
		try {
			mediaRecorder.prepare();
			state = State.READY;
		} catch (Exception e) {
			Log.e(TAContext.LOG_TAG, "Could not prepare the audio recorder", e);
			state = State.ERROR;
		}
	}

	public void start() {
		if (state != State.READY)
			return;
		try {
			mediaRecorder.start();
			state = State.RECORDING;
		} catch (RuntimeException e) {
			Log.e(TAContext.LOG_TAG, "Could not start the audio recorder", e);
			state = State.ERROR;
		}
	}

	/**
	 * Peak amplitude since the previous call; 0 when not recording.
	 */
	public int getMaxAmplitude() {
		if (state != State.RECORDING)
			return 0;
		try {
			return mediaRecorder.getMaxAmplitude();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public void stop() {
		if (state != State.RECORDING)
			return;
		try {
			mediaRecorder.stop();
		} catch (RuntimeException e) {
			// stop fails when nothing was recorded yet
			Log.e(TAContext.LOG_TAG, "Could not stop the audio recorder", e);
		}
		// Set even when stop threw, so release still frees the recorder.
		state = State.STOPPED;
	}

	public void release() {
		stop();
		// Null after the first release, so repeated calls skip this.
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
		state = State.STOPPED;
	}
}
