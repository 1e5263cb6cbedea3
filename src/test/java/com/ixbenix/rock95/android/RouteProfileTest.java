/*
 * Checks RouteProfile's natural ordering and the app's name string.
 */
package com.ixbenix.rock95.android;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RouteProfileTest {

	@Test
	public void profilesSortNewestFirstAndUnusedLast() {
		List<RouteProfile> list = new ArrayList<RouteProfile>();
		RouteProfile unused = new RouteProfile("1", "Unused", false);
		RouteProfile old = new RouteProfile("2", "Old", true);
		// Among used profiles, a higher recent time sorts earlier.
		old.setRecentTime(10);
		RouteProfile recent = new RouteProfile("3", "Recent", true);
		recent.setRecentTime(20);
		list.add(unused);
		list.add(old);
		list.add(recent);
		// Expected order is 20 before 10, then the unused profile last, whatever order they were
		// added in.
		Collections.sort(list);
		assertEquals("3|Recent|true", list.get(0).toString());
		assertEquals("2|Old|true", list.get(1).toString());
		assertEquals("1|Unused|false", list.get(2).toString());
		// The app_name resource must read "Rock95 Traffic".
		assertEquals("Rock95 Traffic", RuntimeEnvironment.getApplication().getString(R.string.app_name));
	}
}
