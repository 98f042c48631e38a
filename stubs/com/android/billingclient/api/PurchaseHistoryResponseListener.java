/*
 * Stand-in for Google Play Billing 3.x (com.android.billingclient.api), which no registry here
 * serves. A billing service is not rebuilt: see BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
