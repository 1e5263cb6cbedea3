// Stand-in for Google Play services maps (com.google.android.gms.maps.model): a marker image, from a drawable resource or a Bitmap.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {

	private final int resourceId;
	private final Bitmap bitmap;

	BitmapDescriptor(int resourceId, Bitmap bitmap) {
		this.resourceId = resourceId;
		this.bitmap = bitmap;
	}

	Bitmap getBitmap(Resources resources) {
		return bitmap != null ? bitmap : BitmapFactory.decodeResource(resources, resourceId);
	}
}
