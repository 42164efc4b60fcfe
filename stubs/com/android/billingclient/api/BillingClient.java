// Stand-in for Google Play's billing service, which can't be had here. It answers from the
// catalogue in catalog.json beside this file, and it takes no payment: every launched flow ends
// unpaid, and the account owns nothing that wasn't paid for.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    /** Google Play's payment sheet. There is none here, so no payment is ever taken. */
    interface PaymentSheet {
        boolean pay(ProductDetails product);
    }

    static PaymentSheet paymentSheet = product -> false;
    /** What the Play account owns; queryPurchasesAsync answers from it. */
    static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<>());

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always succeeds, posted to the main thread, and never reports a disconnection, whereas Play
     * billing can fail setup or lose the service.
     */
    public void startConnection(BillingClientStateListener listener) {
        main.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Reads catalog.json instead of Play and skips the isReady check that gives
     * SERVICE_DISCONNECTED in Play billing; an unreadable catalogue throws IllegalStateException
     * on the calling thread here.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (ProductDetails details : catalog()) {
            for (QueryProductDetailsParams.Product product : params.products) {
                if (product.productId.equals(details.getProductId()) && product.productType.equals(details.productType)) {
                    found.add(details);
                }
            }
        }
        main.post(() -> listener.onProductDetailsResponse(
                new BillingResult(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (purchase.productType.equals(params.productType)) found.add(purchase);
            }
        }
        main.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    /**
     * Reads only the first product and ignores the activity and offer token; it returns OK at
     * once, then, since paymentSheet never pays, reports ERROR with null purchases to the listener
     * where Play would show its sheet.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        main.post(() -> {
            if (!paymentSheet.pay(product)) {
                purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ERROR,
                        "Ödeme alınmadı: bu ortamda Google Play ödeme ekranı yok."), null);
                return;
            }
            Purchase purchase = new Purchase(Collections.singletonList(product.getProductId()), product.productType,
                    Purchase.PurchaseState.PURCHASED, false, UUID.randomUUID().toString());
            owned.add(purchase);
            purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""),
                    Collections.singletonList(purchase));
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchase.acknowledged = true;
                    code = BillingResponseCode.OK;
                }
            }
        }
        BillingResult result = new BillingResult(code, "");
        main.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    private static List<ProductDetails> catalog() {
        try (InputStream input = BillingClient.class.getResourceAsStream("catalog.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            input.transferTo(bytes);
            JSONArray products = new JSONArray(bytes.toString(StandardCharsets.UTF_8));
            List<ProductDetails> out = new ArrayList<>();
            for (int i = 0; i < products.length(); i++) out.add(new ProductDetails(products.getJSONObject(i)));
            return out;
        } catch (Exception error) {
            throw new IllegalStateException("catalog.json okunamadı", error);
        }
    }
}
