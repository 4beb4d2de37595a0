/*
 * Callback for the switch between free and full version; WsdFragmentManager and EventsPage
 * implement it.
 */
package com.zalnomex.roadradar;

/**
 * Implemented by the parts that change when the app turns into the full version.
 */
public interface AppPremiumUpgrading {

	void onUpgradeChanged(boolean isFullVersion);

}
