/*
 * Pages through a fixed list of tutorial texts in a ViewPager whose adapter builds one centred
 * TextView per entry of PAGES. Each page change, and the first page at start, goes through
 * showPageControls, which rewrites the "n of count" label and swaps the Previous, Next and Done
 * buttons. Previous and Next move the pager by one page, and every button logs a click-stream
 * event first.
 */
package com.ixbenix.rock95.android;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Tutorial pages shown in turn. Done or Skip finishes with RESULT_OK, so a caller waiting for the
 * result (WhatsNewActivity) closes too; Back cancels.
 */
public class TutorialActivity extends Activity {

	/**
	 * The length of this array sets the page count, the page label and which page counts as last,
	 * so adding a text needs no other change.
	 */
	private static final String[] PAGES = {
			"Save your favourite destinations and personal routes on the home screen, then pick one to see its traffic.",
			"Tap See live traffic for the traffic on the map around you and along your route.",
			"Drive mode plays audio alerts about the traffic ahead, so your eyes stay on the road.",
			"Tap Report traffic to tell other drivers about an accident, slow traffic or construction." };

	private ViewPager tutorialPager;
	private TextView pageNoTextView;
	private View previousButton;
	private View nextButton;
	private View doneButton;

	/**
	 * Re-registering on each resume keeps TAContext's current activity pointing here, for shared
	 * helpers such as MenuItemsHandler that start activities from it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ClickStreamV2.onStartSession(this);
		TAContext.setCurrentActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ClickStreamV2.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAContext.setCurrentActivity(this);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.layout_tutorial);

		tutorialPager = (ViewPager) findViewById(R.id.vp_tutorial);
		pageNoTextView = (TextView) findViewById(R.id.txt_page_no);
		previousButton = findViewById(R.id.btn_back);
		nextButton = findViewById(R.id.btn_continue);
		doneButton = findViewById(R.id.btn_done);

		tutorialPager.setAdapter(new TutorialPagerAdapter());
		tutorialPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPageControls(position);
			}
		});
		// The change listener fires only when the page changes, so the first page's controls are
		// set here by hand.
		showPageControls(0);

		previousButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utilities.addUiEvent(ClickStream.TUTORIAL_PREVIOUS);
				// Previous is hidden on page 0, so this never goes below the first page.
				tutorialPager.setCurrentItem(tutorialPager.getCurrentItem() - 1);
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utilities.addUiEvent(ClickStream.TUTORIAL_NEXT);
				// Next is hidden on the last page, where Done takes its place.
				tutorialPager.setCurrentItem(tutorialPager.getCurrentItem() + 1);
			}
		});

		findViewById(R.id.btn_skip).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utilities.addUiEvent(ClickStream.TUTORIAL_SKIP);
				// The result must be set before finish for the caller to receive RESULT_OK.
				setResult(RESULT_OK);
				finish();
			}
		});

		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utilities.addUiEvent(ClickStream.TUTORIAL_DONE);
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	/**
	 * "Previous" is hidden on the first page; the last page shows "Done" in place of "Next".
	 */
	private void showPageControls(int position) {
		// For example, position 0 of four pages gives "1 of 4".
		pageNoTextView.setText((position + 1) + " of " + PAGES.length);
		previousButton.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
		// With four pages, only position 3 is last.
		boolean isLastPage = position == PAGES.length - 1;
		nextButton.setVisibility(isLastPage ? View.GONE : View.VISIBLE);
		doneButton.setVisibility(isLastPage ? View.VISIBLE : View.GONE);
	}

	private class TutorialPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return PAGES.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			TextView pageTextView = new TextView(TutorialActivity.this);
			pageTextView.setText(PAGES[position]);
			pageTextView.setTextSize(20);
			pageTextView.setGravity(Gravity.CENTER);
			pageTextView.setPadding(32, 32, 32, 32);
			// The adapter must add the view to the container itself; the returned view is also the
			// key that isViewFromObject matches.
			container.addView(pageTextView);
			return pageTextView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object is the TextView returned by instantiateItem.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
