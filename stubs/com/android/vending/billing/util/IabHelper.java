// Stand-in for the in-app billing helper: no store is bound, and it answers "not bought".
// Answers are posted to the main looper, as the store's service binding delivers them.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * No purchase screen ever opens: launchPurchaseFlow ignores the activity and posts its answer at
 * once, success only after answerPaidForTests(true) and only for the full-version SKU; getPrice
 * gives one fixed price text whatever the device's locale.
 */
public class IabHelper {
    private static final String FULL_VERSION_SKU = "com.zalnomex.fullappversion";
    // Set only by answerPaidForTests; nothing else reads or writes it.
    private static volatile boolean paid;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String base64PublicKey;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, String purchaseData);
    }

    private IabHelper(String base64PublicKey) {
        this.base64PublicKey = base64PublicKey;
    }

    public static IabHelper getInstance(Context context, String base64PublicKey) {
        return new IabHelper(base64PublicKey);
    }

    /**
     * Test switch: makes the full version owned and purchases succeed. Only a test's own call
     * may set it; nothing in the app calls it. Default is unpaid.
     */
    public static void answerPaidForTests(boolean paidForTests) {
        paid = paidForTests;
    }

    // The binding answers a moment later, once the calling activity has resumed.
    public void startSetup(OnIabSetupFinishedListener listener) {
        mainHandler.postDelayed(() -> listener.onIabSetupFinished(new IabResult(0, "Setup successful.")), 50);
    }

    /** The store's price string for the SKU, or null for an unknown SKU. */
    public String getPrice(String sku) {
        return FULL_VERSION_SKU.equals(sku) ? "0,99 \u20ac" : null;
    }

    public boolean isOwnedFullVersion() {
        return paid;
    }

    public void launchPurchaseFlow(Activity act, String sku, OnIabPurchaseFinishedListener listener) {
        boolean bought = paid && FULL_VERSION_SKU.equals(sku);
        mainHandler.post(() -> {
            if (bought) {
                listener.onIabPurchaseFinished(new IabResult(0, "Success"),
                        "{\"productId\":\"" + sku + "\",\"purchaseState\":0}");
            } else {
                listener.onIabPurchaseFinished(new IabResult(1, "User canceled"), null);
            }
        });
    }

    /** Nothing is bound, so there is nothing to release. */
    public void dispose() {
    }
}
