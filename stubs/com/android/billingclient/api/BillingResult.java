/*
 * Stand-in for Google Play Billing 3.x (com.android.billingclient.api), which no registry here
 * serves. A billing service is not rebuilt: see BillingClient.
 */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
