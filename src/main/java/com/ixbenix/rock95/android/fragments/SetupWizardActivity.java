package com.ixbenix.rock95.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.view.WindowManager;

import com.ixbenix.rock95.android.ClickStreamV2;
import com.ixbenix.rock95.android.R;
import com.ixbenix.rock95.android.TAContext;

/**
 * Onboarding for a user without favourite destinations: pages of AddDestinationFragment. A page
 * adds any number of favourites itself ("Add another favourite"), so there is one page.
 */
public class SetupWizardActivity extends FragmentActivity {

	/**
	 * Static so the pages can show "n of count".
	 */
	public static SetupWizardPagerAdapter mPagerAdapter;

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
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		// There is no layout for this screen; the pager is its whole content and needs an id for
		// its fragments.
		ViewPager pager = new ViewPager(this);
		// FragmentPagerAdapter needs the pager's view id to tag and find its fragments, and fails
		// on a pager without one.
		pager.setId(R.id.content);
		setContentView(pager);

		// Replaced on each onCreate, so the static adapter is always the newest screen's.
		mPagerAdapter = new SetupWizardPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(mPagerAdapter);
	}

	public static class SetupWizardPagerAdapter extends FragmentPagerAdapter {

		public SetupWizardPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 1;
		}

		/**
		 * Pages are numbered from 1 in their "pageNo" argument.
		 */
		@Override
		public Fragment getItem(int position) {
			// A new fragment each call. FragmentPagerAdapter only calls this when it holds no
			// fragment for the position, and restores pages after recreation without it.
			Fragment fragment = new AddDestinationFragment();
			Bundle args = new Bundle();
			// Position 0 gives pageNo 1.
			args.putInt("pageNo", position + 1);
			fragment.setArguments(args);
			return fragment;
		}
	}
}
