/*
 * Wraps a Google Play Billing Purchase in public final fields copied once, in the constructor, from
 * the library's getters: what Unity needs from the JSON to consume, acknowledge and verify a
 * purchase.
 */
package com.obtefen.googleBillingSystem.customDataContracts;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;

import java.util.List;

public class CustomPurchase {
    public final String[] productIDs;
    public final String orderID;
    public final String purchaseToken;
    /**
     * Raw Purchase.PurchaseState value: PURCHASED, PENDING or UNSPECIFIED_STATE.
     */
    public final int purchaseState;
    public final boolean isAcknowledged;
    /**
     * The purchase as Play sent it, and the signature over exactly this text.
     */
    public final String originalJson;
    public final String signature;

    public CustomPurchase(Purchase originalPurchase) {
        List<String> products = originalPurchase.getProducts();
        productIDs = products.toArray(new String[0]);
        orderID = originalPurchase.getOrderId();
        purchaseToken = originalPurchase.getPurchaseToken();
        purchaseState = originalPurchase.getPurchaseState();
        isAcknowledged = originalPurchase.isAcknowledged();
        originalJson = originalPurchase.getOriginalJson();
        signature = originalPurchase.getSignature();
    }

    @Override
    public String toString() {
        return String.format("[CustomPurchase] productIDs=%s, orderID=%s, purchaseToken=%s, purchaseState=%s,"
                        + " isAcknowledged=%s, originalJson=%s, signature=%s",
                TextUtils.join(",", productIDs), orderID, purchaseToken, purchaseState,
                isAcknowledged, originalJson, signature);
    }
}
