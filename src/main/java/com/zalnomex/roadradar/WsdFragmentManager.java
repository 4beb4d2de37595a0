/*
 * Keeps the pages as a stack in a list, with the top one shown. Every change goes through
 * showCurrent, which replaces content_frame with the top page and passes that page and its
 * position to MainActivity, so the action bar matches. Construction already shows the main page,
 * so WsdApp.mainActivity must be set first.
 */
package com.zalnomex.roadradar;

import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the pages one at a time in the drawer layout's container. The main page is at position 0;
 * each page opened on top gets the next position, and going back drops the pages above.
 */
public class WsdFragmentManager implements AppPremiumUpgrading {
	private String tag = "WsdFragmentManager";
	private FragmentManager fm;
	private List<SherlockFragment> pages = new ArrayList<SherlockFragment>();

	public WsdFragmentManager(FragmentManager fm, SherlockFragment mainPage) {
		this.fm = fm;
		pages.add(mainPage);
		showCurrent();
	}

	public int getCurrentItem() {
		return pages.size() - 1;
	}

	public SherlockFragment getCurrentFragment() {
		return pages.get(getCurrentItem());
	}

	/** opens page on top of the shown one */
	public void goToFragment(SherlockFragment page) {
		pages.add(page);
		showCurrent();
	}

	/** goes back to the page at pos */
	public void goToFragment(int pos) {
		// Only pages below the top count: with pages 0, 1 and 2, goToFragment(0) drops 1 and 2,
		// while 2 or beyond does nothing.
		if (pos < 0 || pos >= getCurrentItem())
			return;
		pages.subList(pos + 1, pages.size()).clear();
		showCurrent();
	}

	/** opens to with from under it */
	public void goToFragment(SherlockFragment from, SherlockFragment to) {
		// indexOf finds the lowest copy if a page was pushed twice; if from is not on the stack,
		// both pages are pushed.
		int pos = pages.indexOf(from);
		if (pos == -1) {
			pages.add(from);
		} else {
			pages.subList(pos + 1, pages.size()).clear();
		}
		pages.add(to);
		showCurrent();
	}

	private void showCurrent() {
		Log.d(tag, "showing page " + getCurrentItem() + ": " + getCurrentFragment());
		if (fm.isDestroyed())	// the activity is gone: nothing to show
			return;
		// commitAllowingStateLoss lets the switch happen even after the activity saved its state,
		// where commit would throw.
		fm.beginTransaction().replace(R.id.content_frame, getCurrentFragment())
				.commitAllowingStateLoss();
		WsdApp.mainActivity.changeActionBar(getCurrentFragment(), getCurrentItem());
	}

	@Override
	public void onUpgradeChanged(boolean isFullVersion) {
		Log.d(tag, "onUpgradeChanged:" + isFullVersion);
	}
}
