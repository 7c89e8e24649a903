// A stand-in for a Play Billing listener, here so the app compiles and runs under Robolectric.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
