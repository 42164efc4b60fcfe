// Stand-in for Google Play billing's PurchasesResponseListener, called by the billing stand-in (BillingClient).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
}
