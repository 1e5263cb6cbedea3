/*
 * Single-method, no-argument callback interface for point-recorded events.
 */
package com.ixbenix.rock95.android;

interface PointRecordedListener {
	public void pointRecorded();
}
