/*
 * Wraps map content in a FrameLayout that reports touch gestures to the hosting
 * SeeLiveTrafficFragmentActivity. The constructor casts the context to that activity for all three
 * callbacks. dispatchTouchEvent uses the time between ACTION_DOWN and ACTION_UP to decide whether
 * to request a map update.
 */
package com.ixbenix.rock95.android;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.ixbenix.rock95.android.fragments.SeeLiveTrafficFragmentActivity;

public class TouchableWrapper extends FrameLayout {

	/**
	 * Uptime in milliseconds of the last ACTION_DOWN, compared against SCROLL_TIME on ACTION_UP.
	 */
	private long lastTouched = 0;
	private static final long SCROLL_TIME = 200L;

	public interface UpdateMapAfterUserInterection {
		public void onUpdateMapAfterUserInterection();
	}

	public interface UserInterectionWithMapStart {
		public void onUserInterectionWithMapStart();
	}

	public interface UserInterectionWithMapEnd {
		public void onUserInterectionWithMapEnd();
	}

	private UpdateMapAfterUserInterection updateMapAfterUserInterection;

	private UserInterectionWithMapStart userInterectionWithMapStart;

	private UserInterectionWithMapEnd userInterectionWithMapEnd;

	public TouchableWrapper(Context context) {
		super(context);

		// check interface implementation
		try {
			// All three listeners are the same activity object; a context of any other class makes
			// construction fail with a ClassCastException.
			updateMapAfterUserInterection = (SeeLiveTrafficFragmentActivity) context;
			userInterectionWithMapStart = (SeeLiveTrafficFragmentActivity) context;
			userInterectionWithMapEnd = (SeeLiveTrafficFragmentActivity) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					context.toString()
							+ " must implement UpdateMapAfterUserInterection");
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Down at 1000 ms and up at 1250 ms gives 250 > 200, so the update callback fires before
		// the end callback; up at 1150 ms gives 150, so only the end callback fires. Other actions
		// trigger no callback.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouched = SystemClock.uptimeMillis();
			userInterectionWithMapStart.onUserInterectionWithMapStart();
			break;
		case MotionEvent.ACTION_UP:
			final long now = SystemClock.uptimeMillis();
			if (now - lastTouched > SCROLL_TIME) {
				updateMapAfterUserInterection.onUpdateMapAfterUserInterection();
			}
			userInterectionWithMapEnd.onUserInterectionWithMapEnd();
			break;
		}
		// The event is always passed on to super, so child views still receive every touch.
		return super.dispatchTouchEvent(event);
	}
}
