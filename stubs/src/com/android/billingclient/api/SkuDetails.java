// A stand-in for Play Billing SKU details, here so the app compiles and runs under Robolectric;
// the stand-in client never returns any.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    public SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
