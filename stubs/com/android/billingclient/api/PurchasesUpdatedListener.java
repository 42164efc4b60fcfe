// Stand-in for Google Play billing's PurchasesUpdatedListener, called by the billing stand-in (BillingClient).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
