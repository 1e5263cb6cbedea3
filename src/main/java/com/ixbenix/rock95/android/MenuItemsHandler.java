package com.ixbenix.rock95.android;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

/**
 * Options menu items shared by the screens, beyond the ones MapActivity handles itself.
 */
public class MenuItemsHandler {

	/**
	 * Returns false for items it does not handle, so the caller can fall back to the default.
	 */
	public static boolean onOptionsItemSelected(MenuItem item) {
		TAConfigurations configurations = TAConfigurations.getConfigurations();
		if (item.getItemId() == R.id.mi_terms_of_use) {
			// The intents are started from the current activity rather than the application
			// context, so they need no new-task flag.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(configurations.getString("terms_url")));
			TAContext.getCurrentActivity().startActivity(browserIntent);
			return true;
		} else if (item.getItemId() == R.id.mi_tell_friend) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, configurations.getString("BrandName"));
			shareIntent.putExtra(Intent.EXTRA_TEXT, configurations.getString("Latest_App_Version_Url"));
			// The chooser asks for the sharing app each time, even when a default is set.
			TAContext.getCurrentActivity().startActivity(Intent.createChooser(shareIntent, "Tell a friend"));
			return true;
		}
		// The caller falls back to its default handling on false.
		return false;
	}
}
