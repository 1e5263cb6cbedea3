// Stand-in for android-mapviewballoons (com.readystatesoftware.maps): told of a confirmed single tap on a TapControlledMapView.
package com.readystatesoftware.maps;

import android.view.MotionEvent;

public interface OnSingleTapListener {

	boolean onSingleTap(MotionEvent e);
}
