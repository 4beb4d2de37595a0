// Stand-in for the in-app billing helper's IabResult: a store response code and its message.
package com.android.vending.billing.util;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    /** Response 0 is BILLING_RESPONSE_RESULT_OK. */
    public boolean isSuccess() {
        return response == 0;
    }

    public String getMessage() {
        return message;
    }
}
