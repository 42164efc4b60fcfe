// Stand-in for Google Play billing's BillingClientStateListener, called by the billing stand-in (BillingClient).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);
    void onBillingServiceDisconnected();
}
