/*
 * Wraps a Google Play Billing ProductDetails in a set of plain objects whose public final fields
 * are copied once, in the constructors, from the library's getters. The top-level constructor
 * decides which offer shape applies and builds the nested OneTimePurchaseOfferDetails or the
 * SubscriptionOfferDetails array. Each subscription offer in turn builds one PricingPhases per
 * phase. The library object itself is kept so it can be handed back later. The toString methods
 * chain down through the nesting for logging.
 */
package com.obtefen.googleBillingSystem.customDataContracts;

import android.text.TextUtils;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

public class CustomProductDetails {
    public final String productID;
    public final String name;
    public final String desc;
    public final String productType;
    public final String title;
    /**
     * One entry per subscription offer, in the library's order; null for one-time products and for
     * products with neither offer kind.
     */
    public final SubscriptionOfferDetails[] subscriptionOfferDetails;
    /**
     * Set only when the library reports a one-time offer; otherwise null.
     */
    public final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    /**
     * Marked transient so Java serialization, and serializers that honour the modifier, skip the
     * library object and emit only the copied fields.
     */
    private final transient ProductDetails _originalDetails;

    public CustomProductDetails(ProductDetails originalDetails) {
        this._originalDetails = originalDetails;
        productID = originalDetails.getProductId();
        name = originalDetails.getName();
        desc = originalDetails.getDescription();
        productType = originalDetails.getProductType();
        title = originalDetails.getTitle();

        ProductDetails.OneTimePurchaseOfferDetails offerDetails = originalDetails.getOneTimePurchaseOfferDetails();
        List<ProductDetails.SubscriptionOfferDetails> subsOfferDetails = originalDetails.getSubscriptionOfferDetails();

        // A one-time offer takes precedence, so at most one of the two offer fields is ever
        // non-null, even if the library returned both.
        if (offerDetails != null) {
            oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(offerDetails);
            subscriptionOfferDetails = null;
        } else if (subsOfferDetails != null && subsOfferDetails.size() > 0) {
            subscriptionOfferDetails = new SubscriptionOfferDetails[subsOfferDetails.size()];
            for (int i = 0; i < subsOfferDetails.size(); i++) {
                subscriptionOfferDetails[i] = new SubscriptionOfferDetails(subsOfferDetails.get(i));
            }
            oneTimePurchaseOfferDetails = null;
        } else {
            oneTimePurchaseOfferDetails = null;
            subscriptionOfferDetails = null;
        }
    }

    /**
     * Returns the exact library instance passed to the constructor, for callers that need the
     * Billing Library type rather than the copied fields.
     */
    public ProductDetails getOriginalDetails() {
        return _originalDetails;
    }

    @Override
    public String toString() {
        // Subscription offers are joined with a newline-plus-comma separator, so each offer starts
        // on its own line in the log.
        return String.format("[CustomProductDetails] productID=%s, name=%s, desc=%s, productType=%s,"
                        + " title=%s, oneTimePurchaseOfferDetails=%s, subscriptionOfferDetails=%s",
                productID, name, desc, productType, title, oneTimePurchaseOfferDetails,
                TextUtils.join("\n,", subscriptionOfferDetails));
    }

    /**
     * Price snapshot of a one-time product offer, copied field for field from the library object.
     */
    public static class OneTimePurchaseOfferDetails {
        public final String formattedPrice;
        /**
         * Price in millionths of the currency unit, for example 1990000 for a price of 1.99, which
         * avoids floating-point rounding.
         */
        public final long priceAmountMicros;
        public final String priceCurrencyCode;

        public OneTimePurchaseOfferDetails(ProductDetails.OneTimePurchaseOfferDetails originalDetails) {
            formattedPrice = originalDetails.getFormattedPrice();
            priceAmountMicros = originalDetails.getPriceAmountMicros();
            priceCurrencyCode = originalDetails.getPriceCurrencyCode();
        }

        @Override
        public String toString() {
            return String.format("[CustomProductDetails.OneTimePurchaseOfferDetails] formattedPrice=%s,"
                            + " priceAmountMicros=%s, priceCurrencyCode=%s",
                    formattedPrice, priceAmountMicros, priceCurrencyCode);
        }
    }

    /**
     * One subscription offer: its token, base plan and the ordered list of pricing phases the
     * buyer moves through.
     */
    public static class SubscriptionOfferDetails {
        /**
         * Copied from getOfferToken; the field name differs from the library getter.
         */
        public final String offerIdToken;
        public final String basePlanId;
        public final PricingPhases[] pricingPhases;

        public SubscriptionOfferDetails(ProductDetails.SubscriptionOfferDetails originalDetails) {
            offerIdToken = originalDetails.getOfferToken();
            basePlanId = originalDetails.getBasePlanId();
            // The phases array keeps the library's order, so index 0 is the first phase charged.
            List<ProductDetails.PricingPhase> pricingPhaseList = originalDetails.getPricingPhases().getPricingPhaseList();
            pricingPhases = new PricingPhases[pricingPhaseList.size()];
            for (int i=0; i<pricingPhaseList.size(); i++) {
                pricingPhases[i] = new PricingPhases(pricingPhaseList.get(i));
            }
        }

        @Override
        public String toString() {
            return String.format("[CustomProductDetails.SubscriptionOfferDetails] offerIdToken=%s,"
                            + " basePlanId=%s, pricingPhases=%s",
                    offerIdToken, basePlanId, TextUtils.join("\n,", pricingPhases));
        }

        /**
         * One pricing phase of a subscription offer, such as a trial or the recurring price,
         * copied from the library's PricingPhase.
         */
        public static class PricingPhases {
            public final long priceAmountMicros;
            public final String priceCurrencyCode;
            public final String formattedPrice;
            /**
             * Billing period as the library reports it, an ISO 8601 duration string such as P1M.
             */
            public final String billingPeriod;
            /**
             * Raw integer recurrence mode from the library, stored without mapping to named
             * constants.
             */
            public final int recurrenceMode;

            public PricingPhases(ProductDetails.PricingPhase originalDetails) {
                priceAmountMicros = originalDetails.getPriceAmountMicros();
                priceCurrencyCode = originalDetails.getPriceCurrencyCode();
                formattedPrice = originalDetails.getFormattedPrice();
                billingPeriod = originalDetails.getBillingPeriod();
                recurrenceMode = originalDetails.getRecurrenceMode();
            }

            @Override
            public String toString() {
                return String.format("[CustomProductDetails.SubscriptionOfferDetails.PricingPhases]"
                                + " priceAmountMicros=%s, priceCurrencyCode=%s, formattedPrice=%s,"
                                + " billingPeriod=%s, recurrenceMode=%s",
                        priceAmountMicros, priceCurrencyCode, formattedPrice,
                        billingPeriod, recurrenceMode);
            }
        }
    }
}
