package com.android.billingclient.api;

/**
 * Test code only: pays through the billing stand-in, which itself never takes a payment, and
 * builds the answers Play would report.
 */
public final class PlayAccount {
    /** From now on a launched flow is paid, and the account owns what it bought. */
    public static void pay() {
        BillingClient.paymentSheet = product -> true;
    }

    public static void reset() {
        BillingClient.paymentSheet = product -> false;
        BillingClient.owned.clear();
    }

    public static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "");
    }

    public static Purchase purchase(String productId, int state, boolean suspended) {
        return new Purchase(java.util.Collections.singletonList(productId), BillingClient.ProductType.SUBS, state,
                suspended, productId + "-token");
    }

    private PlayAccount() {
    }
}
