package com.ixbenix.rock95.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.media.MediaPlayer;
import android.os.Looper;

/**
 * The device's playback, which Robolectric's MediaPlayer times by the main looper's clock: a
 * device ends a clip once its length has passed in real time. TAAlerts' completion callback can
 * wait on the main thread for a clip that another thread started; here that clip ends in real time,
 * as on a device, instead of waiting for a clock that the waiting main thread holds still.
 */
@Implements(MediaPlayer.class)
public class Speaker extends ShadowMediaPlayer {

	/**
	 * Volatile because the start can run on a worker thread while the main thread reads it in
	 * isPlaying.
	 */
	private volatile long startedAt;

	@Override
	public void doStart() {
		startedAt = System.currentTimeMillis();
		super.doStart();
	}

	@Override
	@Implementation
	protected boolean isPlaying() {
		// Only on the main thread does a clip end by wall clock; e.g. a 100 ms clip reports not
		// playing 100 ms after its start. Other threads get the shadow's own state.
		return super.isPlaying() && !(Looper.myLooper() == Looper.getMainLooper()
				&& System.currentTimeMillis() - startedAt >= getMediaInfo().duration);
	}
}
