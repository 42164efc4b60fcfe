// Stand-in for Google Play billing's AcknowledgePurchaseResponseListener, called by the billing stand-in (BillingClient).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
