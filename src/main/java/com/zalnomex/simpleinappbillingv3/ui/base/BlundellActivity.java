/*
 * Common base activity that adds navigate(), which returns a new Navigator bound to this activity
 * on every call.
 */
package com.zalnomex.simpleinappbillingv3.ui.base;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zalnomex.simpleinappbillingv3.ui.utils.Navigator;

/**
 * Base of the app's activities: an ActionBarSherlock activity that knows how to go to the other
 * screens.
 */
public class BlundellActivity extends SherlockFragmentActivity {

	public Navigator navigate() {
		return new Navigator(this);
	}
}
