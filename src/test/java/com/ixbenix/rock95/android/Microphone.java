package com.ixbenix.rock95.android;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import android.media.MediaRecorder;

/**
 * The device's microphone, which Robolectric's MediaRecorder lacks: a started recorder writes its
 * output file and peaks at the level the test sets (the driver speaking, or silence at 0).
 */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {

	/**
	 * Peak amplitude getMaxAmplitude reports. Tests set it before recording, 0 for silence;
	 * volatile so whatever thread polls the recorder sees the test's value.
	 */
	public static volatile int level;
	/** The file the last recording went to. */
	public static volatile String path;

	@Override
	@Implementation
	protected void start() {
		super.start();
		path = getOutputPath();
		try {
			// Recording leaves a non-empty file at the output path, so the app's later upload or
			// delete has a file to act on. A write failure fails the test.
			FileOutputStream out = new FileOutputStream(getOutputPath());
			out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' ' });
			out.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected int getMaxAmplitude() {
		return level;
	}
}
