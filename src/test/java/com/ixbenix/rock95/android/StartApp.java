/*
 * Walks the start-up path by acting on each screen: choosing a city if asked, pressing get
 * started, and skipping one more screen when that screen is not the home screen. After each step
 * it reports the screen now shown. Native graphics mode is what lets the decor view draw real
 * pixels into the saved picture.
 */
package com.ixbenix.rock95.android;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Starts the app on Robolectric from its launcher activity and follows the screens it opens to the
 * home screen, printing each screen's name and visible text and saving a PNG of it under target/.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("Server stand-in at " + TestApp.server().getBaseUrl());
		Activity screen = TestApp.launch();
		report(screen);
		TestApp.chooseCityIfAsked();
		screen = TestApp.next();
		report(screen);
		screen.findViewById(R.id.btn_get_started).performClick();
		screen = TestApp.next();
		report(screen);
		// Get started may lead straight to home, or first to a screen with a skip link.
		if (!(screen instanceof MainActivity)) {
			screen.findViewById(R.id.txt_skip_this).performClick();
			screen = TestApp.next();
			report(screen);
		}
	}

	private static void report(Activity activity) throws Exception {
		String name = activity.getClass().getSimpleName();
		StringBuilder text = new StringBuilder();
		collectText(activity.getWindow().getDecorView(), text);
		System.out.println("== " + name + ":" + text);
		View view = activity.getWindow().getDecorView();
		// Math.max keeps the bitmap at least 1×1, since createBitmap rejects a zero width or
		// height, which a view not yet laid out would give.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   picture: " + file.getPath());
	}

	/**
	 * Walks the view tree depth first, adding the non-empty text of each visible view. A hidden
	 * group is skipped along with all its children.
	 */
	private static void collectText(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
