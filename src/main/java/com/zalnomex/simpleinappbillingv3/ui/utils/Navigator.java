/*
 * Wraps one activity and starts MainActivity, or PurchaseAppActivity for result, from it.
 */
package com.zalnomex.simpleinappbillingv3.ui.utils;

import android.app.Activity;
import android.content.Intent;

import com.zalnomex.roadradar.MainActivity;
import com.zalnomex.simpleinappbillingv3.ui.PurchaseAppActivity;

/**
 * Starts the app's screens from the given activity.
 */
public class Navigator {

	/** MainActivity.onActivityResult checks for this code */
	public static final int REQUEST_PURCHASE_APP = 2012;

	private final Activity activity;

	public Navigator(Activity activity) {
		this.activity = activity;
	}

	public void toMainActivity() {
		activity.startActivity(new Intent(activity, MainActivity.class));
	}

	public void toPurchaseAppActivityForResult() {
		// The result returns to the wrapped activity's onActivityResult with REQUEST_PURCHASE_APP
		// as the request code.
		activity.startActivityForResult(new Intent(activity, PurchaseAppActivity.class),
				REQUEST_PURCHASE_APP);
	}
}
