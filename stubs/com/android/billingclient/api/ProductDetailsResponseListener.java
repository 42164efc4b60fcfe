// Stand-in for Google Play billing's ProductDetailsResponseListener, called by the billing stand-in (BillingClient).
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult queryResult);
}
