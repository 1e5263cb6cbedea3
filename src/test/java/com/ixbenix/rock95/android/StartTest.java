/*
 * Robolectric tests of app start. One follows the launcher path to the home screen and checks the
 * destinations list is shown, Toronto is chosen, and destination and banner requests were sent.
 * The other starts with both location providers off, where the welcome screen only shows a toast,
 * starts nothing and finishes.
 */
package com.ixbenix.rock95.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.ixbenix.rock95.android.fragments.DestinationsFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherLeadsThroughCityChoiceAndGetStartedToHome() {
		MainActivity home = TestApp.home();
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DestinationsFragment);
		assertEquals("Toronto", TAConfigurations.getConfigurations().getString("SelectedCity"));
		assertTrue(TestApp.server().received("get_destinations").size() > 0);
		assertTrue(TestApp.server().received("get_banner_ad").size() > 0);
	}

	@Test
	public void locationServicesOffShowsOnlyTheToast() {
		TestApp.prepareDevice();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Both GPS and network providers are turned off before the welcome screen is built.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		assertEquals("Restart application after turning Location Services ON", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(welcome.isFinishing());
	}
}
