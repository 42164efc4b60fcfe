/*
 * Wraps the Google Play Billing client for one activity: it connects, loads a catalog of
 * purchasable plans, launches purchase flows and decides whether the user has premium access,
 * reporting each change through the Listener. Entitlement starts from a value cached in
 * SharedPreferences, which is honored only within a three-day window. It is overwritten by a
 * completed owned-purchase check only when both the subscription and the one-time queries succeed.
 * Catalog loads and owned-purchase checks each fire a SUBS and an INAPP query and join the two
 * results on the main thread, while generation counters make callbacks from a superseded round or
 * a closed manager do nothing. Call start() first and close() when finished.
 */
package tr.obvevio.player;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Billing callbacks are moved to the UI thread with runOnUiThread before they read or change any
 * field, so the fields have no locking and rely on being confined to the main thread.
 */
final class PlayBillingManager implements PurchasesUpdatedListener {
    /**
     * Called on the UI thread. In onEntitlementChanged, checked is true only after a full
     * owned-purchase round in which both queries succeeded; cached or optimistic values are
     * reported with false.
     */
    interface Listener {
        void onCatalogChanged(List<Plan> plans, String message);
        void onEntitlementChanged(boolean active, boolean lifetime, boolean checked);
        void onPurchaseCheckChanged(boolean checking);
        void onMessage(String message);
    }

    /**
     * One purchasable option built from Play's ProductDetails. For subscriptions id is the base
     * plan id, and for the one-time product it is the fixed string "lifetime"; purchase() matches
     * on this id, and price and terms are ready-to-show strings.
     */
    static final class Plan {
        final String id;
        final String title;
        final String price;
        final String terms;
        final ProductDetails productDetails;
        /**
         * purchase() passes this to setOfferToken only when it is non-null and non-empty.
         */
        final String offerToken;
        final boolean subscription;

        Plan(String id,
                String title,
                String price,
                String terms,
                ProductDetails productDetails,
                String offerToken,
                boolean subscription) {
            this.id = id;
            this.title = title;
            this.price = price;
            this.terms = terms;
            this.productDetails = productDetails;
            this.offerToken = offerToken;
            this.subscription = subscription;
        }
    }

    /**
     * On failure it receives ok=false with an empty list; queryProducts never passes a null list.
     */
    private interface ProductQueryCallback {
        void done(boolean ok, List<ProductDetails> products);
    }

    /**
     * finishCatalogQuery looks up each of these product ids in Play's response, and
     * addSubscriptionPlan keeps only the offers whose base plan id matches.
     */
    static final String MONTHLY_SUBSCRIPTION_PRODUCT_ID = "aylik_99_tl";
    static final String MONTHLY_BASE_PLAN_ID = "aylik";
    static final String YEARLY_SUBSCRIPTION_PRODUCT_ID = "yillik_799_tl";
    static final String YEARLY_BASE_PLAN_ID = "yillik";
    static final String LIFETIME_PRODUCT_ID = "omur_boyu";
    // Older product IDs, still recognized when checking owned purchases.
    static final String LEGACY_SUBSCRIPTION_PRODUCT_ID = "obvevio_premium";
    static final String LEGACY_LIFETIME_PRODUCT_ID = "obvevio_lifetime";

    /**
     * Keys that persist the last verified entitlement and the time it was checked; the constructor
     * reads them back.
     */
    private static final String PREFS = "obvevio_player_prefs";
    private static final String PREF_ENTITLED = "play_billing_entitled";
    private static final String PREF_LIFETIME = "play_billing_lifetime";
    private static final String PREF_CHECKED_AT = "play_billing_checked_at";
    /**
     * How long a cached positive entitlement is trusted at startup without a fresh check: 3 days,
     * which is 259,200,000 ms.
     */
    private static final long OFFLINE_GRACE_MS = TimeUnit.DAYS.toMillis(3);

    private final Activity activity;
    private final Listener listener;
    private final BillingClient billingClient;
    private final SharedPreferences preferences;
    private final List<Plan> plans = new ArrayList<>();

    /**
     * Prevents a second startConnection while one is pending; it is cleared when setup finishes or
     * the service disconnects.
     */
    private boolean connecting;
    private boolean entitled;
    private boolean lifetime;
    private boolean closed;
    /**
     * Set when an owned-purchase check is requested before the client is ready; the setup callback
     * consumes it. purchaseQueryManual marks that a user-requested check belongs to the current or
     * queued round, and only then is a failure message shown.
     */
    private boolean purchaseRefreshQueued;
    private boolean purchaseQueryManual;
    private boolean purchaseQueryInFlight;
    /**
     * Incremented for each owned-purchase round and on disconnect or close, so queryOwnedType
     * callbacks from an older round return without effect.
     */
    private int purchaseQueryGeneration;
    /**
     * Per-type flags that join the two owned-purchase queries; all of them are reset at the start
     * of each round.
     */
    private boolean subscriptionQueryDone;
    private boolean oneTimeQueryDone;
    private boolean subscriptionQueryOk;
    private boolean oneTimeQueryOk;
    private boolean subscriptionOwned;
    private boolean lifetimeOwned;
    /**
     * catalogQueriesPending counts down from 2 as the two catalog queries finish.
     * catalogRetryCount allows one automatic retry after a failed round and is reset when a round
     * succeeds.
     */
    private boolean catalogQueryInFlight;
    private int catalogQueryGeneration;
    private int catalogQueriesPending;
    private int catalogRetryCount;
    private boolean subscriptionCatalogQueryOk;
    private boolean oneTimeCatalogQueryOk;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Product lists from the latest catalog round. They are emptied when a round starts, so a type
     * whose query failed adds nothing.
     */
    private List<ProductDetails> subscriptionProducts = Collections.emptyList();
    private List<ProductDetails> oneTimeProducts = Collections.emptyList();

    PlayBillingManager(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        this.preferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        long checkedAt = preferences.getLong(PREF_CHECKED_AT, 0L);
        // Example with checkedAt = 1,000,000: two days later the cached value is restored, while
        // four days later exceeds 259,200,000 ms and the app starts without access. A stored time
        // later than the current clock is also rejected.
        boolean cachedEntitled = preferences.getBoolean(PREF_ENTITLED, false)
                && checkedAt > 0L
                && System.currentTimeMillis() >= checkedAt
                && System.currentTimeMillis() - checkedAt <= OFFLINE_GRACE_MS;
        this.entitled = cachedEntitled;
        // Lifetime is restored only together with a valid cached entitlement, so lifetime always
        // implies entitled.
        this.lifetime = cachedEntitled && preferences.getBoolean(PREF_LIFETIME, false);

        // Pending purchases for one-time products are enabled so PENDING purchases reach
        // onPurchasesUpdated, and automatic service reconnection lets the library re-establish the
        // connection on its own.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .enableAutoServiceReconnection()
                .build();
    }

    void start() {
        if (closed) return;
        // Reports the cached entitlement at once, with checked=false, so the UI can grant access
        // before Play answers.
        listener.onEntitlementChanged(entitled, lifetime, false);
        connect();
    }

    private void connect() {
        // Does nothing when the client is already ready or a connection is pending, so callers can
        // call connect() freely.
        if (closed || billingClient.isReady() || connecting) return;
        connecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                activity.runOnUiThread(() -> {
                    if (closed) return;
                    connecting = false;
                    // On success it loads the catalog and always runs an owned-purchase check.
                    // wasQueued is read before the flag is cleared, so a queued manual request
                    // still gets its failure message.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        boolean wasQueued = purchaseRefreshQueued;
                        purchaseRefreshQueued = false;
                        refreshCatalog();
                        refreshOwnedPurchases(wasQueued && purchaseQueryManual);
                    } else {
                        // On failure the queued check is dropped and the checking indicator is
                        // cleared; entitlement keeps its cached value.
                        purchaseRefreshQueued = false;
                        listener.onPurchaseCheckChanged(false);
                        listener.onCatalogChanged(getPlans(),
                                "Google Play satın alma hizmetine bağlanılamadı. Biraz sonra yeniden deneyin.");
                        listener.onEntitlementChanged(entitled, lifetime, false);
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                activity.runOnUiThread(() -> {
                    if (closed) return;
                    connecting = false;
                    purchaseRefreshQueued = false;
                    // A disconnect abandons any owned-purchase round in progress: the bumped
                    // generation turns its callbacks into no-ops, and clearing the flag lets the
                    // next refresh start a fresh round.
                    purchaseQueryInFlight = false;
                    purchaseQueryGeneration++;
                    listener.onPurchaseCheckChanged(false);
                    listener.onEntitlementChanged(entitled, lifetime, false);
                });
            }
        });
    }

    boolean hasEntitlement() {
        return entitled;
    }

    /**
     * Lifetime counts only while the user is entitled.
     */
    boolean hasLifetime() {
        return entitled && lifetime;
    }

    List<Plan> getPlans() {
        // Returns a copy, so listeners cannot change the internal list.
        return new ArrayList<>(plans);
    }

    void refreshCatalog() {
        if (closed) return;
        // When the client is not ready this only starts connecting and reports the current plans;
        // the setup callback calls refreshCatalog again once connected.
        if (!billingClient.isReady()) {
            connect();
            listener.onCatalogChanged(getPlans(), "Google Play ürünlerine bağlanılıyor…");
            return;
        }
        // A call made while a round is pending only reports status and does not start a second
        // round.
        if (catalogQueryInFlight) {
            listener.onCatalogChanged(getPlans(), "Google Play planları yükleniyor…");
            return;
        }
        catalogQueryInFlight = true;
        // Both callbacks capture this generation, so results from an older round, or results that
        // arrive after close, return before touching any state.
        int generation = ++catalogQueryGeneration;
        catalogQueriesPending = 2;
        subscriptionCatalogQueryOk = false;
        oneTimeCatalogQueryOk = false;
        subscriptionProducts = Collections.emptyList();
        oneTimeProducts = Collections.emptyList();

        // The SUBS query covers both subscription products and the INAPP query covers the lifetime
        // product. They may finish in either order; finishCatalogQuery acts once both have
        // finished.
        queryProducts(
                BillingClient.ProductType.SUBS,
                (ok, products) -> {
                    if (closed || generation != catalogQueryGeneration) return;
                    subscriptionCatalogQueryOk = ok;
                    subscriptionProducts = ok ? products : Collections.emptyList();
                    finishCatalogQuery(generation);
                },
                MONTHLY_SUBSCRIPTION_PRODUCT_ID, YEARLY_SUBSCRIPTION_PRODUCT_ID);
        queryProducts(
                BillingClient.ProductType.INAPP,
                (ok, products) -> {
                    if (closed || generation != catalogQueryGeneration) return;
                    oneTimeCatalogQueryOk = ok;
                    oneTimeProducts = ok ? products : Collections.emptyList();
                    finishCatalogQuery(generation);
                },
                LIFETIME_PRODUCT_ID);
    }

    /**
     * Builds one Product entry for each id, all of the same type, and delivers the result on the
     * UI thread. A non-OK response or a null list is passed on as an empty list.
     */
    private void queryProducts(String productType, ProductQueryCallback callback, String... productIds) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(productType)
                    .build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();
        billingClient.queryProductDetailsAsync(params, (billingResult, queryResult) -> {
            boolean ok = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
            List<ProductDetails> productDetails = ok ? queryResult.getProductDetailsList() : Collections.emptyList();
            if (productDetails == null) productDetails = Collections.emptyList();
            final List<ProductDetails> finalProducts = productDetails;
            // After close the callback is skipped entirely.
            activity.runOnUiThread(() -> {
                if (!closed) callback.done(ok, finalProducts);
            });
        });
    }

    private void finishCatalogQuery(int generation) {
        // Counts down, and only the second completion of the current generation goes past this
        // point.
        if (generation != catalogQueryGeneration) return;
        catalogQueriesPending--;
        if (catalogQueriesPending > 0) return;

        catalogQueryInFlight = false;
        // If either type failed, the existing plans are kept rather than replaced by a partial
        // list. One retry is scheduled after 1.8 seconds; after that, a failed round schedules no
        // further retry until a round succeeds and resets the counter.
        if (!subscriptionCatalogQueryOk || !oneTimeCatalogQueryOk) {
            String message = "Google Play planları şu an alınamadı. Önceki planlar korunuyor; tekrar deneniyor…";
            listener.onCatalogChanged(getPlans(), message);
            if (catalogRetryCount < 1) {
                catalogRetryCount++;
                mainHandler.postDelayed(() -> {
                    // Checks again whether the manager was closed or lost its connection during
                    // the delay.
                    if (!closed && billingClient.isReady()) refreshCatalog();
                }, 1800L);
            }
            return;
        }
        catalogRetryCount = 0;
        // Rebuilt in a fixed order: monthly, yearly, lifetime. Products that are missing from
        // Play's response, or that have no usable offer, are left out.
        plans.clear();
        ProductDetails monthly = findProduct(subscriptionProducts, MONTHLY_SUBSCRIPTION_PRODUCT_ID);
        if (monthly != null) addSubscriptionPlan(monthly, MONTHLY_BASE_PLAN_ID, "Aylık abonelik");
        ProductDetails yearly = findProduct(subscriptionProducts, YEARLY_SUBSCRIPTION_PRODUCT_ID);
        if (yearly != null) addSubscriptionPlan(yearly, YEARLY_BASE_PLAN_ID, "Yıllık abonelik");

        ProductDetails life = findProduct(oneTimeProducts, LIFETIME_PRODUCT_ID);
        if (life != null) addLifetimePlan(life);

        // An empty message means success; an empty catalog after successful queries gives a
        // message that points to the Play Console product setup.
        String message = plans.isEmpty()
                ? "Google Play planları bulunamadı. Ürün kimliklerini, etkin durumunu ve ülke erişimini Play Console'da kontrol edin."
                : "";
        listener.onCatalogChanged(getPlans(), message);
    }

    /**
     * Linear search by product id; it returns null when the id is absent.
     */
    private static ProductDetails findProduct(List<ProductDetails> products, String productId) {
        for (ProductDetails product : products) {
            if (productId.equals(product.getProductId())) return product;
        }
        return null;
    }

    /**
     * Also matches the legacy id, so older subscriptions still grant access. A null list counts as
     * no match.
     */
    private static boolean containsSubscriptionProduct(List<String> productIds) {
        return productIds != null && (productIds.contains(MONTHLY_SUBSCRIPTION_PRODUCT_ID)
                || productIds.contains(YEARLY_SUBSCRIPTION_PRODUCT_ID)
                || productIds.contains(LEGACY_SUBSCRIPTION_PRODUCT_ID));
    }

    private static boolean containsLifetimeProduct(List<String> productIds) {
        return productIds != null && (productIds.contains(LIFETIME_PRODUCT_ID)
                || productIds.contains(LEGACY_LIFETIME_PRODUCT_ID));
    }

    /**
     * Chooses one offer for the given base plan: the first offer with a free trial wins, and
     * otherwise the base plan offer itself, which has a null offer id. The price shown comes from
     * the last pricing phase. With phases [free P1W, price X per P1M], price is "X / ay" and terms
     * begin with the trial length "hafta".
     */
    private void addSubscriptionPlan(ProductDetails details, String basePlanId, String title) {
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty()) return;

        ProductDetails.SubscriptionOfferDetails selectedOffer = null;
        ProductDetails.SubscriptionOfferDetails paidOffer = null;
        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            if (!basePlanId.equals(offer.getBasePlanId())) continue;
            // paidOffer keeps the last matching offer with a null id, and the loop goes on past it
            // looking for a trial.
            if (offer.getOfferId() == null) paidOffer = offer;
            if (hasFreeTrial(offer)) {
                // Prefer a free-trial offer; otherwise fall back to the plain base plan.
                selectedOffer = offer;
                break;
            }
        }
        if (selectedOffer == null) selectedOffer = paidOffer;
        if (selectedOffer == null) return;

        ProductDetails.PricingPhases phases = selectedOffer.getPricingPhases();
        List<ProductDetails.PricingPhase> pricingPhases = phases.getPricingPhaseList();
        if (pricingPhases == null || pricingPhases.isEmpty()) return;

        // The last phase is the recurring one; with [trial, intro, regular] phases, the regular
        // phase is used.
        ProductDetails.PricingPhase recurringPhase = pricingPhases.get(pricingPhases.size() - 1);
        String recurringPrice = recurringPhase.getFormattedPrice() + " / "
                + periodLabel(recurringPhase.getBillingPeriod());
        String terms = recurringPrice + " olarak Google Play üzerinden otomatik yenilenir. "
                + "İstediğiniz zaman Play Store'dan iptal edebilirsiniz.";
        if (hasFreeTrial(selectedOffer)) {
            // hasFreeTrial guarantees that phase 0 exists and costs zero, so its billing period is
            // the trial length.
            ProductDetails.PricingPhase trial = pricingPhases.get(0);
            terms = periodLabel(trial.getBillingPeriod())
                    + " ücretsiz; ardından " + recurringPrice
                    + " olarak otomatik yenilenir. İstediğiniz zaman Play Store'dan iptal edebilirsiniz.";
        }
        plans.add(new Plan(
                basePlanId,
                title,
                recurringPrice,
                terms,
                details,
                selectedOffer.getOfferToken(),
                true));
    }

    /**
     * A free trial means more than one phase with a first phase of 0 micros; a single zero-priced
     * phase does not count.
     */
    private static boolean hasFreeTrial(ProductDetails.SubscriptionOfferDetails offer) {
        List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
        return phases != null && phases.size() > 1 && phases.get(0).getPriceAmountMicros() == 0L;
    }

    /**
     * Uses the first entry of the offer list, and falls back to the single-offer getter when the
     * list is null or empty. If there is no offer at all, no plan is added.
     */
    private void addLifetimePlan(ProductDetails details) {
        ProductDetails.OneTimePurchaseOfferDetails offer = null;
        List<ProductDetails.OneTimePurchaseOfferDetails> offers = details.getOneTimePurchaseOfferDetailsList();
        if (offers != null && !offers.isEmpty()) offer = offers.get(0);
        else offer = details.getOneTimePurchaseOfferDetails();
        if (offer == null) return;
        plans.add(new Plan(
                "lifetime",
                "Ömür boyu satın alma",
                offer.getFormattedPrice(),
                "Tek seferlik ödeme. Abonelik veya otomatik yenileme yok.",
                details,
                offer.getOfferToken(),
                false));
    }

    /**
     * Turns ISO 8601 billing periods into Turkish labels. P1M, P1Y and P1W must match exactly, and
     * day periods such as "P3D" become "3 gün". Anything else, such as "P2W", is returned
     * unchanged, and so is a day form whose middle part is not a number.
     */
    private static String periodLabel(String period) {
        if (period == null || period.isEmpty()) return "dönem";
        if ("P1M".equals(period)) return "ay";
        if ("P1Y".equals(period)) return "yıl";
        if ("P1W".equals(period)) return "hafta";
        if (period.startsWith("P") && period.endsWith("D")) {
            try {
                int days = Integer.parseInt(period.substring(1, period.length() - 1));
                return days + " gün";
            } catch (NumberFormatException ignored) {
                return period;
            }
        }
        return period;
    }

    /**
     * If several plans share the id, the last match wins. An unknown id refreshes the catalog and
     * asks the user to choose again instead of launching a flow.
     */
    void purchase(String planId) {
        Plan selected = null;
        for (Plan plan : plans) {
            if (plan.id.equals(planId)) selected = plan;
        }
        if (selected == null) {
            refreshCatalog();
            listener.onMessage("Ürün bilgisi yenileniyor. Biraz sonra tekrar seçin.");
            return;
        }
        // The billing flow needs a ready client; this only starts connecting, so the user has to
        // try again.
        if (!billingClient.isReady()) {
            connect();
            listener.onMessage("Google Play'e bağlanılıyor. Biraz sonra tekrar deneyin.");
            return;
        }

        BillingFlowParams.ProductDetailsParams.Builder productParams =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(selected.productDetails);
        if (selected.offerToken != null && !selected.offerToken.isEmpty()) {
            productParams.setOfferToken(selected.offerToken);
        }

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productParams.build()))
                .build();
        // launchBillingFlow returns as soon as the flow is launched, and the purchase outcome
        // arrives later through onPurchasesUpdated. ITEM_ALREADY_OWNED starts an owned-purchase
        // check so entitlement can catch up.
        BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            listener.onMessage("Google Play ödeme ekranı açılamadı. " + result.getDebugMessage());
            if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                refreshOwnedPurchases();
            }
        }
    }

    boolean isPurchaseCheckInFlight() {
        // Also true while a refresh waits for a connection, so the UI can show progress across the
        // connect step.
        return purchaseQueryInFlight || purchaseRefreshQueued;
    }

    boolean refreshOwnedPurchases() {
        return refreshOwnedPurchases(false);
    }

    /**
     * Returns true only when this call started a round or queued one. It returns false when closed
     * or when the request is merged into a round already running or queued; in that case manual is
     * OR-ed in, so the user still sees a failure message.
     */
    boolean refreshOwnedPurchases(boolean manual) {
        if (closed) return false;
        if (purchaseQueryInFlight) {
            purchaseQueryManual |= manual;
            return false;
        }
        if (!billingClient.isReady()) {
            if (!purchaseRefreshQueued) {
                purchaseRefreshQueued = true;
                purchaseQueryManual = manual;
                listener.onPurchaseCheckChanged(true);
                connect();
                return true;
            }
            purchaseQueryManual |= manual;
            return false;
        }
        // Starts a new round: all per-type flags are reset before both queries are fired with the
        // same generation.
        purchaseQueryInFlight = true;
        purchaseQueryManual = manual;
        listener.onPurchaseCheckChanged(true);
        final int generation = ++purchaseQueryGeneration;
        subscriptionQueryDone = false;
        oneTimeQueryDone = false;
        subscriptionQueryOk = false;
        oneTimeQueryOk = false;
        subscriptionOwned = false;
        lifetimeOwned = false;
        queryOwnedType(BillingClient.ProductType.SUBS, generation);
        queryOwnedType(BillingClient.ProductType.INAPP, generation);
        return true;
    }

    private void queryOwnedType(String productType, int generation) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(productType).build();
        // Each type writes its own flags, and whichever callback arrives second completes the
        // round. Example: SUBS succeeds with no purchases but INAPP fails, so complete=false, the
        // entitlement and its cache are left unchanged, and a message appears only for a manual
        // check.
        billingClient.queryPurchasesAsync(params, (result, purchases) -> activity.runOnUiThread(() -> {
            if (closed || generation != purchaseQueryGeneration) return;
            boolean ok = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
            if (BillingClient.ProductType.SUBS.equals(productType)) {
                subscriptionQueryDone = true;
                subscriptionQueryOk = ok;
                if (ok) subscriptionOwned = processPurchases(purchases, true);
            } else {
                oneTimeQueryDone = true;
                oneTimeQueryOk = ok;
                if (ok) lifetimeOwned = processPurchases(purchases, false);
            }

            if (!subscriptionQueryDone || !oneTimeQueryDone) return;
            boolean complete = subscriptionQueryOk && oneTimeQueryOk;
            if (complete) saveEntitlement(subscriptionOwned || lifetimeOwned, lifetimeOwned);
            purchaseQueryInFlight = false;
            listener.onPurchaseCheckChanged(false);
            listener.onEntitlementChanged(entitled, lifetime, complete);
            if (!complete && purchaseQueryManual) {
                listener.onMessage("Google Play satın alımları şu an doğrulanamadı. İnternet bağlantısını kontrol edip sonra yeniden deneyin.");
            }
            // Reset so the next automatic round shows no failure message.
            purchaseQueryManual = false;
        }));
    }

    /**
     * Counts a purchase only if it is PURCHASED, not suspended and for a recognized product of the
     * expected type, and acknowledges each such purchase. Pending, suspended and unrecognized
     * purchases are ignored.
     */
    private boolean processPurchases(List<Purchase> purchases, boolean expectSubscription) {
        if (purchases == null) return false;
        boolean owned = false;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || purchase.isSuspended()) continue;
            List<String> productIds = purchase.getProducts();
            if (expectSubscription ? !containsSubscriptionProduct(productIds)
                    : !containsLifetimeProduct(productIds)) continue;
            owned = true;
            acknowledgeIfNeeded(purchase);
        }
        return owned;
    }

    /**
     * Acknowledgement runs asynchronously and nothing waits for it. On failure it only shows a
     * message, and a later owned-purchase round acknowledges again because isAcknowledged is still
     * false.
     */
    private void acknowledgeIfNeeded(Purchase purchase) {
        if (purchase.isAcknowledged()) return;
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.acknowledgePurchase(params, ackResult -> {
            if (ackResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                activity.runOnUiThread(() -> {
                    if (!closed) listener.onMessage("Satın alma doğrulandı; Play Store onayı yeniden denenecek.");
                });
            }
        });
    }

    /**
     * After construction this is the only place that sets entitled and lifetime. It stores them
     * with the current time, so the constructor's grace window counts from this check; apply()
     * writes to disk asynchronously.
     */
    private void saveEntitlement(boolean active, boolean ownsLifetime) {
        entitled = active;
        lifetime = active && ownsLifetime;
        preferences.edit()
                .putBoolean(PREF_ENTITLED, entitled)
                .putBoolean(PREF_LIFETIME, lifetime)
                .putLong(PREF_CHECKED_AT, System.currentTimeMillis())
                .apply();
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // This callback may arrive off the UI thread, so handling is moved there.
        activity.runOnUiThread(() -> handlePurchasesUpdated(result, purchases));
    }

    /**
     * A PENDING purchase only produces a message, and access opens once Play reports the purchase
     * as PURCHASED. A recognized purchase grants access at once with checked=false, then a full
     * owned-purchase round confirms it and may overwrite it. USER_CANCELED produces no message.
     */
    private void handlePurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (closed) return;
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            boolean foundSubscription = false;
            boolean foundLifetime = false;
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    listener.onMessage("Ödeme beklemede. Google Play onayladığında erişim açılacak.");
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && !purchase.isSuspended()) {
                    List<String> productIds = purchase.getProducts();
                    if (productIds == null) continue;
                    boolean subscription = containsSubscriptionProduct(productIds);
                    boolean life = containsLifetimeProduct(productIds);
                    if (subscription || life) {
                        foundSubscription |= subscription;
                        foundLifetime |= life;
                        acknowledgeIfNeeded(purchase);
                    }
                }
            }
            if (foundSubscription || foundLifetime) {
                // Uses lifetime || foundLifetime, so buying a subscription does not clear a
                // lifetime flag the user already holds.
                saveEntitlement(true, lifetime || foundLifetime);
                listener.onEntitlementChanged(entitled, lifetime, false);
                refreshOwnedPurchases();
                return;
            }
        } else if (result.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
            listener.onMessage("Google Play satın alma işlemi tamamlanamadı. " + result.getDebugMessage());
        }
    }

    void close() {
        // Bumping both generations drops pending callbacks, and closed makes start, refreshCatalog
        // and refreshOwnedPurchases return early. Nothing resets closed, so the manager cannot be
        // restarted.
        closed = true;
        connecting = false;
        purchaseRefreshQueued = false;
        purchaseQueryInFlight = false;
        purchaseQueryGeneration++;
        catalogQueryGeneration++;
        catalogQueryInFlight = false;
        billingClient.endConnection();
    }
}
