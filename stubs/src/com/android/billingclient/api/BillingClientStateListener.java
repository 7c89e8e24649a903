// A stand-in for a Play Billing listener, here so the app compiles and runs under Robolectric.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
