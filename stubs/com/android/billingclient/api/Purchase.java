// Stand-in for a Google Play purchase, as the billing stand-in (BillingClient) records it.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final List<String> products;
    final String productType;
    private final int purchaseState;
    private final boolean suspended;
    private final String purchaseToken;
    /**
     * Set in place by acknowledgePurchase, so objects already handed out change too; Play's
     * Purchase objects are fixed snapshots.
     */
    volatile boolean acknowledged;

    Purchase(List<String> products, String productType, int purchaseState, boolean suspended, String purchaseToken) {
        this.products = products;
        this.productType = productType;
        this.purchaseState = purchaseState;
        this.suspended = suspended;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
