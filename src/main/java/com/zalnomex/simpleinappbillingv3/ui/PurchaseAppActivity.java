/*
 * Activity that chains two asynchronous billing steps: startSetup, then, on success,
 * launchPurchaseFlow for SKU_FULL_VERSION. Every path ends in finish(). The result is set to
 * RESULT_CANCELED up front and replaced only on a successful purchase.
 */
package com.zalnomex.simpleinappbillingv3.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.zalnomex.simpleinappbillingv3.ui.base.BlundellActivity;

/**
 * Buys the full version through the store and finishes with RESULT_OK and the store's purchase
 * data when it was bought, RESULT_CANCELED otherwise.
 */
public class PurchaseAppActivity extends BlundellActivity {
	private String tag = "PurchaseAppActivity";
	public static final String SKU_FULL_VERSION = "com.zalnomex.fullappversion";

	private IabHelper billingHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(tag, "onCreate() called");
		// Set first, so leaving by back, a failed setup or a failed purchase all report cancel.
		setResult(RESULT_CANCELED);

		billingHelper = IabHelper.getInstance(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.d(tag, "billing setup failed: " + result.getMessage());
					finish();
					return;
				}
				billingHelper.launchPurchaseFlow(PurchaseAppActivity.this, SKU_FULL_VERSION,
						new IabHelper.OnIabPurchaseFinishedListener() {

					@Override
					public void onIabPurchaseFinished(IabResult result, String purchaseData) {
						Log.d(tag, "purchase finished: " + result.getMessage());
						if (result.isSuccess()) {
							// The caller reads the store's data from the INAPP_PURCHASE_DATA
							// extra.
							setResult(RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", purchaseData));
						}
						finish();
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the billing helper created in onCreate.
		billingHelper.dispose();
	}
}
