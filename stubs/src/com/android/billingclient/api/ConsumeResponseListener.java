// A stand-in for a Play Billing listener, here so the app compiles and runs under Robolectric.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
