/*
 * Implemented by Unity's scripts: every result of GoogleBillingController. Codes are the billing
 * library's response codes or the controller's own negative ones (see getResponseCodeString).
 */
package com.obtefen.googleBillingSystem;

public interface IGoogleBillingSystemResponseHandler {
    void onStartConnectionSuccess();

    void onStartConnectionFailure(String debugMsg, int responseCode);

    void onConnectionSuccess();

    void onConnectionFailure(String debugMsg, int responseCode);

    /**
     * Successes that return data pass it as a JSON string for Unity to parse; each failure passes
     * a debug message and a code instead.
     */
    void onProductsDetailsReceived(String productsDetailsJson);

    void onProductsDetailsReceivingFailure(String debugMsg, int responseCode);

    void onPurchaseUpdated(String purchaseJson);

    /**
     * Purchase failures name the product, so Unity can tell which product's flow failed.
     */
    void onPurchaseUpdatingFailure(String productID, String debugMsg, int responseCode);

    void onPurchaseConsumed(String productID, String purchaseToken);

    /**
     * Consume and acknowledge results, success or failure, echo the productID and purchaseToken of
     * the purchase the call was for.
     */
    void onPurchaseConsumingFailure(String productID, String purchaseToken, String debugMsg, int responseCode);

    void onPurchaseAcknowledged(String productID, String purchaseToken);

    void onPurchaseAcknowledgingFailure(String productID, String purchaseToken, String debugMsg, int responseCode);

    void onPurchasesReceived(String purchasesJson);

    void onPurchasesReceivingFailure(String debugMsg, int responseCode);

    /**
     * Carries no data; only the call itself signals that the timer ended.
     */
    void onTimerToQueryPurchasesToCheckActiveSubscriptionsFinished();
}
