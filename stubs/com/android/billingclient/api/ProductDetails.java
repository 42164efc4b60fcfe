// Stand-in for Google Play's product details: one product of the catalogue in catalog.json.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class ProductDetails {
    private final String productId;
    final String productType;
    private final List<SubscriptionOfferDetails> subscriptionOffers = new ArrayList<>();
    private final List<OneTimePurchaseOfferDetails> oneTimeOffers = new ArrayList<>();

    ProductDetails(JSONObject json) throws JSONException {
        productId = json.getString("productId");
        productType = json.getString("type");
        JSONArray offers = json.getJSONArray("offers");
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.getJSONObject(i);
            if (BillingClient.ProductType.INAPP.equals(productType)) {
                // A one-time offer's token here is simply the product id, where Play issues an
                // opaque token.
                oneTimeOffers.add(new OneTimePurchaseOfferDetails(offer.getString("price"), productId));
                continue;
            }
            String offerId = offer.has("offerId") ? offer.getString("offerId") : null;
            List<PricingPhase> phases = new ArrayList<>();
            JSONArray phaseList = offer.getJSONArray("phases");
            for (int p = 0; p < phaseList.length(); p++) {
                JSONObject phase = phaseList.getJSONObject(p);
                phases.add(new PricingPhase(phase.getString("price"), phase.getLong("micros"), phase.getString("period")));
            }
            String basePlanId = offer.getString("basePlanId");
            // Offer tokens are built from the ids, so product "p", plan "monthly" and offer
            // "trial" give "p/monthly/trial", and the base plan alone gives "p/monthly"; Play's
            // offer tokens are opaque strings it issues.
            subscriptionOffers.add(new SubscriptionOfferDetails(basePlanId, offerId, new PricingPhases(phases),
                    productId + "/" + basePlanId + (offerId == null ? "" : "/" + offerId)));
        }
    }

    public String getProductId() {
        return productId;
    }

    /** Null for a one-time product, as for Play. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return BillingClient.ProductType.SUBS.equals(productType) ? subscriptionOffers : null;
    }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        return BillingClient.ProductType.INAPP.equals(productType) ? oneTimeOffers : null;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimeOffers.isEmpty() ? null : oneTimeOffers.get(0);
    }

    public static final class SubscriptionOfferDetails {
        private final String basePlanId;
        private final String offerId;
        private final PricingPhases pricingPhases;
        private final String offerToken;

        SubscriptionOfferDetails(String basePlanId, String offerId, PricingPhases pricingPhases, String offerToken) {
            this.basePlanId = basePlanId;
            this.offerId = offerId;
            this.pricingPhases = pricingPhases;
            this.offerToken = offerToken;
        }

        public String getBasePlanId() {
            return basePlanId;
        }

        /** Null for the base plan itself. */
        public String getOfferId() {
            return offerId;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> phases;

        PricingPhases(List<PricingPhase> phases) {
            this.phases = phases;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return phases;
        }
    }

    public static final class PricingPhase {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String billingPeriod;

        PricingPhase(String formattedPrice, long priceAmountMicros, String billingPeriod) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.billingPeriod = billingPeriod;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final String offerToken;

        OneTimePurchaseOfferDetails(String formattedPrice, String offerToken) {
            this.formattedPrice = formattedPrice;
            this.offerToken = offerToken;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}
