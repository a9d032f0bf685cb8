/*
 * Wraps the Play Billing client for a host that gets every result through an
 * IGoogleBillingSystemResponseHandler. The controller creates and connects the client, retries
 * failed connections on main-thread timers, queries product details and purchases, launches
 * purchase flows, consumes and acknowledges purchases, and checks signatures. The expected order
 * of calls is setResponseHandler, then createBillingClient, then startConnection. Every later
 * billing call first checks that a handler is set and that the client is CONNECTED. Product
 * details, keyed by product ID, and purchases, keyed by purchase token, are cached in two maps
 * that purchase and acknowledgePurchase read. Lifecycle events arrive through the registered
 * bridge: pause cancels timers, resume reconnects and restarts subscription-check timers, and
 * destroy disconnects.
 */
package com.obtefen.googleBillingSystem;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.obtefen.activityeventsbridge.IActivityEventsBridge;
import com.obtefen.activityeventsbridge.IActivityEventsListener;
import com.obtefen.googleBillingSystem.customDataContracts.CustomProductDetails;
import com.obtefen.googleBillingSystem.customDataContracts.CustomPurchase;
import com.obtefen.unitybuildoptionsreader.UnityBuildOptionsReader;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements three callback roles: the activity-events listener for lifecycle,
 * PurchasesUpdatedListener for purchase-flow results, and BillingClientStateListener for setup and
 * disconnection. The instance itself is handed to the client builder and to every startConnection
 * call.
 */
public class GoogleBillingController implements IActivityEventsListener, PurchasesUpdatedListener, BillingClientStateListener {

    //region Fields
    public static final String LOG_TAG = "EdkonNativePlugin";

    //region Statement
    public static final int MAX_ATTEMPTS_TO_CONNECT_TO_BILLING_SYSTEM = 20;
    /**
     * Delay before a retry scheduled from onBillingSetupFinished or onBillingServiceDisconnected.
     * With a cap of 20, a run of failed setups gives 19 retries of 10 seconds each, about 190
     * seconds, before onConnectionFailure is sent.
     */
    public static final int MSEC_TO_WAIT_BEFORE_ATTEMPT_TO_CONNECT = 10000;
    /**
     * Cap on counted startConnection calls. Every call counts, including retries, calls from
     * onResume and calls after a successful connect. The counter goes back to zero only when
     * createBillingClient builds a new client or when this cap is hit.
     */
    public static final int MAX_ATTEMPTS_TO_CALL_START_CONNECTION_METHOD = 20;
    /**
     * Wait before calling startConnection again after the library call itself threw.
     */
    public static final int MSEC_TO_WAIT_BEFORE_NEXT_ATTEMPT_CALL_START_CONNECTION_METHOD = 10000;
    /**
     * Cap on reconnects run from onBillingServiceDisconnected. The counter returns to zero only
     * after a successful onBillingSetupFinished.
     */
    public static final int MAX_ATTEMPTS_TO_RECONNECT_ON_BILLING_SERVICE_DISCONNECTED_CALLBACK = 100;
    //endregion

    //region Main
    private final Activity _activity;
    /**
     * Null until createBillingClient runs, and set back to null by disconnect, so every use checks
     * it first. createBillingClient refuses to replace a client that is not null.
     */
    private BillingClient _billingClient;
    /**
     * Must be set before startConnection and before any connection or purchase callback arrives,
     * because those paths call it without a null check. Methods that go through
     * checkIfBillingClientIsCreatedAndConnected return early with -112 instead.
     */
    private IGoogleBillingSystemResponseHandler _responseHandler;
    /**
     * Product details keyed by product ID. queryAllProductsDetails fills it and purchase reads it;
     * entries are added or overwritten but never removed.
     */
    private final HashMap<String, CustomProductDetails> _productsDetails;
    /**
     * Purchases keyed by purchase token. queryPurchases rebuilds it, onPurchasesUpdated adds to
     * it, consumePurchase removes from it and acknowledgePurchase looks entries up in it.
     */
    private final HashMap<String, CustomPurchase> _purchasesProducts;
    /**
     * Product ID of the purchase flow in progress, or null. purchase refuses to start while it is
     * set. onPurchasesUpdated, connection changes, disconnect and onDestroy clear it.
     */
    private String _currentProductIDToPurchase;
    /**
     * Counts startConnection calls that reached the library call, checked against
     * MAX_ATTEMPTS_TO_CALL_START_CONNECTION_METHOD.
     */
    private int _startConnectionCallingAttempt = 0;
    /**
     * Counts failed setup results that arrived while the state was not CONNECTING. Only
     * createBillingClient resets it, so a successful connect does not refill this budget.
     */
    private int _connectAttempt = 0;
    /**
     * Counts reconnects actually run from the disconnection timer, not reconnects that were only
     * scheduled.
     */
    private int _connectAttemptAfterOnBillingServiceDisconnectedCallback = 0;
    //endregion

    //region Handlers
    public final static String START_CONNECTION_HANDLER_KEY = "startConnection";

    /**
     * One pending subscription-check timer per product ID. A new timer for the same ID cancels the
     * old one.
     */
    private final ConcurrentHashMap<String, Handler> _queryPurchasesTimersHandlers = new ConcurrentHashMap<>();
    /**
     * Duration and start time of each pending timer. onResume uses these to restart the timers
     * that onPause cancelled, with the time still left.
     */
    private final ConcurrentHashMap<String, QueryPurchasesTimersHandlersBackup> _queryPurchasesTimersHandlersBackups = new ConcurrentHashMap<>();
    /**
     * Pending delayed runnables by key. startNewHandler keeps at most one per key, and every
     * connection retry uses START_CONNECTION_HANDLER_KEY, so a newer retry replaces an older one.
     */
    private final ConcurrentHashMap<String, Handler> _handlers = new ConcurrentHashMap<>();
    //endregion
    //endregion

    //region Methods
    public GoogleBillingController(Activity activity, IActivityEventsBridge activityEventsBridge) {
        Log.i(LOG_TAG, "[GoogleBillingController.ctor]");

        this._activity = activity;
        // Lifecycle events can arrive from here on, even before a client exists; onResume then
        // only logs and skips connecting.
        activityEventsBridge.registerListener(this);

        this._productsDetails = new HashMap<>();
        this._purchasesProducts = new HashMap<>();
    }

    //region Billing Client
    public void setResponseHandler(final IGoogleBillingSystemResponseHandler responseHandler) {
        this._responseHandler = responseHandler;
        Log.i(LOG_TAG, String.format("[GoogleBillingController.setResponseHandler] responseHandler=%s", responseHandler));
    }

    /**
     * Returns 0 after building a client, or -100 when one already exists, in which case the
     * existing client and the attempt counters are left untouched. Pending purchases are enabled
     * for one-time products only.
     */
    public int createBillingClient() {
        // Delete any ongoing purchase
        this._currentProductIDToPurchase = null;

        if (this._billingClient == null) {
            Log.i(LOG_TAG, "[GoogleBillingController.createBillingClient]");

            // A new client starts with fresh connect and call budgets.
            this._connectAttempt = 0;
            this._startConnectionCallingAttempt = 0;

            this._billingClient = BillingClient.newBuilder(this._activity).setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();

            return 0;
        }

        Log.e(LOG_TAG, String.format("[GoogleBillingController.createBillingClient] BillingClient is already created! _billingClient=%s", this._billingClient));
        return -100;
    }

    /**
     * onStartConnectionSuccess is sent as soon as the library call returns without throwing. That
     * only means connecting has begun; the real outcome comes later through onBillingSetupFinished
     * or onBillingServiceDisconnected.
     */
    public void startConnection() {
        // Delete any ongoing purchase
        this._currentProductIDToPurchase = null;

        if (this._billingClient == null) {
            Log.e(LOG_TAG, "[GoogleBillingController.startConnection] Need to create BillingClient first!");
            this._responseHandler.onStartConnectionFailure("[GoogleBillingController.startConnection] Need to create BillingClient first!",
                    -101);
            return;
        }

        // Refusing CONNECTED (-102) and CONNECTING (-103) keeps a second connect from starting
        // over a live or pending one.
        int connectionState = this._billingClient.getConnectionState();

        if (connectionState == BillingClient.ConnectionState.CONNECTED) {
            Log.e(LOG_TAG, "[GoogleBillingController.startConnection] BillingClient is already connected!");
            this._responseHandler.onStartConnectionFailure("[GoogleBillingController.startConnection] BillingClient is already connected!",
                    -102);
            return;
        }

        if (connectionState == BillingClient.ConnectionState.CONNECTING) {
            Log.e(LOG_TAG, "[GoogleBillingController.startConnection] BillingClient is connecting right now! Just wait for response!");
            this._responseHandler.onStartConnectionFailure("[GoogleBillingController.startConnection] BillingClient is connecting right now! Just wait for response!",
                    -103);
            return;
        }

        // Example: after 20 counted calls, the 21st reports -106 and resets the counter to 0, so
        // the next call starts a fresh run of 20.
        if (this._startConnectionCallingAttempt >= MAX_ATTEMPTS_TO_CALL_START_CONNECTION_METHOD) {
            String errorMsg = String.format("[GoogleBillingController.startConnection] Can't call startConnection method! " +
                    "MAX_ATTEMPTS_TO_CALL_START_CONNECTION_METHOD=%s, _startConnectionCallingAttempt=%s",
                    MAX_ATTEMPTS_TO_CALL_START_CONNECTION_METHOD, this._startConnectionCallingAttempt);
            Log.e(LOG_TAG, errorMsg);

            this._responseHandler.onStartConnectionFailure(errorMsg, -106);

            this._startConnectionCallingAttempt = 0;
            return;
        }

        try {
            // The counter is raised before the library call, so an attempt that throws still
            // counts toward the cap.
            Log.i(LOG_TAG, String.format("[GoogleBillingController.startConnection] _startConnectionCallingAttempt=%s", this._startConnectionCallingAttempt));
            this._startConnectionCallingAttempt++;

            this._billingClient.startConnection(this);

            this._responseHandler.onStartConnectionSuccess();
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("[GoogleBillingController.startConnection] Exception! Type=%s, Message=%s, _startConnectionCallingAttempt=%s",
                    e.getClass().getName(), e.getMessage(), this._startConnectionCallingAttempt));
            e.printStackTrace();

            Log.e(LOG_TAG, String.format("[GoogleBillingController.startConnection] " +
                            "In %s msec will be another try to call startConnection method... " +
                            "_startConnectionCallingAttempt=%s, MAX_ATTEMPTS_TO_CALL_START_CONNECTION_METHOD=%s",
                    MSEC_TO_WAIT_BEFORE_NEXT_ATTEMPT_CALL_START_CONNECTION_METHOD, this._startConnectionCallingAttempt, MAX_ATTEMPTS_TO_CALL_START_CONNECTION_METHOD));

            // The retry runs this whole method again, so state and the cap are re-checked. A call
            // that keeps throwing stops with -106 after its 20th counted attempt.
            this.startNewHandler(START_CONNECTION_HANDLER_KEY, this::startConnection, MSEC_TO_WAIT_BEFORE_NEXT_ATTEMPT_CALL_START_CONNECTION_METHOD);
        }
    }

    /**
     * False when no client exists; otherwise returns the library's own readiness flag.
     */
    public boolean isReady() {
        if (this._billingClient != null) {
            return this._billingClient.isReady();
        }

        return false;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        String debugMsg = billingResult.getDebugMessage();
        int responseCode = billingResult.getResponseCode();

        // Success refills only the disconnection reconnect budget; _connectAttempt keeps its
        // value.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            this._connectAttemptAfterOnBillingServiceDisconnectedCallback = 0;

            Log.i(LOG_TAG, String.format("[GoogleBillingController.onBillingSetupFinished] debugMsg=%s, responseCode=%s(%s)",
                    debugMsg, getResponseCodeString(responseCode), responseCode));

            this._responseHandler.onConnectionSuccess();
        } else {
            int connectionState = this._billingClient.getConnectionState();

            Log.e(LOG_TAG, String.format("[GoogleBillingController.onBillingSetupFinished] " +
                            "debugMsg=%s, responseCode=%s(%s), connectionState=%s, _connectAttempt=%s",
                    debugMsg, getResponseCodeString(responseCode), responseCode, connectionState, this._connectAttempt));

            // While the client is still connecting, its own result will follow
            if (connectionState != BillingClient.ConnectionState.CONNECTING) {
                // Example: the first failure sets the count to 1 and schedules startConnection in
                // 10000 ms. The 20th failure reaches the cap and sends onConnectionFailure with
                // the library's message and code instead of retrying.
                this._connectAttempt++;

                if (this._connectAttempt < MAX_ATTEMPTS_TO_CONNECT_TO_BILLING_SYSTEM) {
                    Log.e(LOG_TAG, String.format("[GoogleBillingController.onBillingSetupFinished] " +
                                    "In %s msec will be another try to connect... " +
                                    "_connectAttempt=%s, MAX_ATTEMPTS_TO_CONNECT_TO_BILLING_SYSTEM=%s",
                            MSEC_TO_WAIT_BEFORE_ATTEMPT_TO_CONNECT, this._connectAttempt, MAX_ATTEMPTS_TO_CONNECT_TO_BILLING_SYSTEM));

                    // The retry goes through startConnection, so it also counts against
                    // _startConnectionCallingAttempt and sends onStartConnectionSuccess again once
                    // the call is made.
                    this.startNewHandler(START_CONNECTION_HANDLER_KEY, this::startConnection, MSEC_TO_WAIT_BEFORE_ATTEMPT_TO_CONNECT);
                } else {
                    this._responseHandler.onConnectionFailure(debugMsg, responseCode);
                }
            }
        }
    }

    /**
     * Called by the library when the service connection drops. Each call schedules one reconnect
     * 10000 ms later until 100 reconnects have run. After that it only logs, so the host gets no
     * callback.
     */
    @Override
    public void onBillingServiceDisconnected() {
        // Delete any ongoing purchase
        this._currentProductIDToPurchase = null;

        if (this._connectAttemptAfterOnBillingServiceDisconnectedCallback >= MAX_ATTEMPTS_TO_RECONNECT_ON_BILLING_SERVICE_DISCONNECTED_CALLBACK) {
            Log.e(LOG_TAG, String.format("[GoogleBillingController.onBillingServiceDisconnected] " +
                            "All attempts failed! " +
                            "attemptsToReconnectLeft=%s/%s",
                    this._connectAttemptAfterOnBillingServiceDisconnectedCallback, MAX_ATTEMPTS_TO_RECONNECT_ON_BILLING_SERVICE_DISCONNECTED_CALLBACK));
        } else {
            Log.e(LOG_TAG, String.format("[GoogleBillingController.onBillingServiceDisconnected] " +
                            "attemptsToReconnectLeft=%s/%s",
                    this._connectAttemptAfterOnBillingServiceDisconnectedCallback, MAX_ATTEMPTS_TO_RECONNECT_ON_BILLING_SERVICE_DISCONNECTED_CALLBACK));

            // The client is checked again inside the runnable because disconnect may null it
            // during the 10 second wait.
            if (this._billingClient != null) {
                this.startNewHandler(START_CONNECTION_HANDLER_KEY, () -> {
                    // The counter rises when the reconnect runs, not when it is scheduled. A retry
                    // cancelled by onPause, or replaced by another START_CONNECTION_HANDLER_KEY
                    // post, therefore does not use up an attempt.
                    this._connectAttemptAfterOnBillingServiceDisconnectedCallback++;

                    if (this._billingClient != null) {
                        // Calls the library directly, bypassing startConnection's state checks and
                        // call counter, so no onStartConnectionSuccess is sent on this path.
                        this._billingClient.startConnection(this);
                    } else {
                        // The client is null here, so createBillingClient returns 0 and
                        // startConnection then connects the new client.
                        int billingClientCreation = createBillingClient();

                        if (billingClientCreation == 0) {
                            this.startConnection();
                        } else {
                            Log.e(LOG_TAG, String.format("[GoogleBillingController.onBillingServiceDisconnected handler_1] billingClientCreation=%s(%s)",
                                    getResponseCodeString(billingClientCreation), billingClientCreation));
                        }
                    }
                }, MSEC_TO_WAIT_BEFORE_ATTEMPT_TO_CONNECT);
            } else {
                // With no client left, a new one is built before connecting; the created-first
                // check in startConnection then passes.
                this.startNewHandler(START_CONNECTION_HANDLER_KEY, () -> {
                    this._connectAttemptAfterOnBillingServiceDisconnectedCallback++;

                    int billingClientCreation = this.createBillingClient();

                    if (billingClientCreation == 0) {
                        this.startConnection();
                    } else {
                        Log.e(LOG_TAG, String.format("[GoogleBillingController.onBillingServiceDisconnected handler_2] billingClientCreation=%s(%s)",
                                getResponseCodeString(billingClientCreation), billingClientCreation));
                    }
                }, MSEC_TO_WAIT_BEFORE_ATTEMPT_TO_CONNECT);
            }
        }
    }

    /**
     * Returns 0 after ending a CONNECTED client and dropping it. Returns -104 for any other state,
     * leaving the client in place, and -101 when no client exists.
     */
    public int disconnect() {
        // Delete any ongoing purchase
        this._currentProductIDToPurchase = null;

        if (this._billingClient != null) {
            int connectionState = this._billingClient.getConnectionState();

            if (connectionState == BillingClient.ConnectionState.CONNECTED) {
                Log.i(LOG_TAG, "[GoogleBillingController.disconnect] Calling billingClient.endConnection()!");
                this._billingClient.endConnection();
                // Dropping the reference lets a later createBillingClient return 0 instead of
                // -100.
                this._billingClient = null;

                return 0;
            }

            Log.e(LOG_TAG, String.format("[GoogleBillingController.disconnect] Wrong BillingClient connection state! connectionState=%s(%s) but must be %s(%s).",
                    getConnectionStateString(connectionState), connectionState,
                    getConnectionStateString(BillingClient.ConnectionState.CONNECTED), BillingClient.ConnectionState.CONNECTED));

            return -104;
        }

        Log.e(LOG_TAG, "[GoogleBillingController.disconnect] Billing client is not created!");
        return -101;
    }

    /**
     * Ends the connection but, unlike disconnect, keeps the client object. Afterwards isReady and
     * getConnectionState read from the ended client, createBillingClient still returns -100, and
     * the in-progress purchase ID is left as it was.
     */
    public void disconnect_DEBUG() {
        if (this._billingClient != null) {
            int connectionState = this._billingClient.getConnectionState();

            if (connectionState == BillingClient.ConnectionState.CONNECTED) {
                Log.i(LOG_TAG, "[GoogleBillingController.disconnect_DEBUG] Calling billingClient.endConnection()!");
                this._billingClient.endConnection();
                return;
            }

            Log.e(LOG_TAG, String.format("[GoogleBillingController.disconnect_DEBUG] Wrong BillingClient connection state! connectionState=%s(%s) but must be %s(%s).",
                    getConnectionStateString(connectionState), connectionState,
                    getConnectionStateString(BillingClient.ConnectionState.CONNECTED), BillingClient.ConnectionState.CONNECTED));
            return;
        }

        Log.e(LOG_TAG, "[GoogleBillingController.disconnect_DEBUG] Billing client is not created!");
    }

    /**
     * Returns a plugin code (-112, -101 or -104) when the client check fails. Otherwise returns
     * the library's response code for the feature, where 0 means supported.
     */
    public int isFeatureSupported(String feature) {
        ResponseInfo checkingBillingClient = this.checkIfBillingClientIsCreatedAndConnected("isFeatureSupported",
                String.format("feature=%s", feature));

        if (checkingBillingClient.responseCode != 0) {
            return checkingBillingClient.responseCode;
        }

        BillingResult result = this._billingClient.isFeatureSupported(feature);

        String debugMsg = result.getDebugMessage();
        int responseCode = result.getResponseCode();

        String logMsg = String.format("[GoogleBillingController.isFeatureSupported] feature=%s, debugMsg=%s, responseCode=%s(%s)",
                feature, debugMsg, getResponseCodeString(responseCode), responseCode);

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            Log.i(LOG_TAG, logMsg);
        } else {
            Log.e(LOG_TAG, logMsg);
        }

        return responseCode;
    }

    //region Products
    public void queryAllProductsDetails(String[] productsIDsInApp, String[] productsIDsSubs) {
        // Both ID arrays must be non-null, since their lengths are read for the log text before
        // any check runs.
        ResponseInfo checkingBillingClient = this.checkIfBillingClientIsCreatedAndConnected("queryAllProductsDetails",
                String.format("inAppIDs.length=%s, subsIDs.length=%s",
                        productsIDsInApp.length, productsIDsSubs.length));

        if (checkingBillingClient.responseCode != 0) {
            // With no response handler (-112) there is no one to tell, so the call just returns.
            // Other check failures go to onProductsDetailsReceivingFailure.
            if (checkingBillingClient.responseCode != -112) {
                this._responseHandler.onProductsDetailsReceivingFailure(checkingBillingClient.debugMsg, checkingBillingClient.responseCode);
            }

            return;
        }

        // The queries are chained: the subscription query starts only inside the in-app callback,
        // so one callback sees both results and reports once. It succeeds only when both are OK;
        // otherwise the in-app failure is reported ahead of the subscription one.
        queryProductsDetails(productsIDsInApp, BillingClient.ProductType.INAPP, (billingResult, inAppProductDetailsList) -> {
            String inAppDebugMsg = billingResult.getDebugMessage();
            int inAppResponseCode = billingResult.getResponseCode();

            queryProductsDetails(productsIDsSubs, BillingClient.ProductType.SUBS, (billingResultSubs, subsProductDetailsList) -> {
                String subsDebugMsg = billingResultSubs.getDebugMessage();
                int subsResponseCode = billingResultSubs.getResponseCode();

                if ((inAppResponseCode == BillingClient.BillingResponseCode.OK) && (subsResponseCode == BillingClient.BillingResponseCode.OK)) {
                    Log.i(LOG_TAG, String.format("[GoogleBillingController.queryAllProductsDetails callback] " +
                                    "inAppDebugMsg=%s, inAppResponseCode=%s(%s), inAppDetailsList.size=%s, " +
                                    "subsDebugMsg=%s, subsResponseCode=%s(%s) subsDetailsList.size=%s",
                            inAppDebugMsg, getResponseCodeString(inAppResponseCode), inAppResponseCode, inAppProductDetailsList.size(),
                            subsDebugMsg, getResponseCodeString(subsResponseCode), subsResponseCode, subsProductDetailsList.size()));

                    // Details are merged into the cache by product ID without clearing it first.
                    // Products from earlier queries stay, and a repeated ID is overwritten; the
                    // subscription loop runs second, so it wins if an ID appears in both lists.
                    for (int i = 0; i < inAppProductDetailsList.size(); i++) {
                        ProductDetails productDetails = inAppProductDetailsList.get(i);
                        _productsDetails.put(productDetails.getProductId(), new CustomProductDetails(productDetails));
                    }

                    for (int i = 0; i < subsProductDetailsList.size(); i++) {
                        ProductDetails productDetails = subsProductDetailsList.get(i);
                        _productsDetails.put(productDetails.getProductId(), new CustomProductDetails(productDetails));
                    }

                    try {
                        Gson gson = new Gson();
                        // Sends every cached product, not only the ones just returned, as a JSON
                        // array of CustomProductDetails.
                        String productsDetailsHashMapJson = gson.toJson(_productsDetails.values().toArray());
                        this._responseHandler.onProductsDetailsReceived(productsDetailsHashMapJson);
                    } catch (Exception e) {
                        String errorMsg = String.format("[GoogleBillingController.queryAllProductsDetails callback] " +
                                        "Exception while converting HashMap<String, CustomProductDetails> to json! %s. Message=%s",
                                e.getClass().getName(), e.getMessage());

                        Log.e(LOG_TAG, errorMsg);
                        e.printStackTrace();

                        // -108 marks a serialization failure; the cache keeps the entries just
                        // added.
                        this._responseHandler.onProductsDetailsReceivingFailure(errorMsg, -108);
                    }
                } else {
                    if (inAppResponseCode != BillingClient.BillingResponseCode.OK) {
                        String errorMsg = String.format("[GoogleBillingController.queryAllProductsDetails callback] inAppDebugMsg=%s, inAppResponseCode=%s(%s)",
                                inAppDebugMsg, getResponseCodeString(inAppResponseCode), inAppResponseCode);

                        Log.e(LOG_TAG, errorMsg);
                        this._responseHandler.onProductsDetailsReceivingFailure(errorMsg, inAppResponseCode);
                    } else {
                        String errorMsg = String.format("[GoogleBillingController.queryAllProductsDetails callback] subsDebugMsg=%s, subsResponseCode=%s(%s)",
                                subsDebugMsg, getResponseCodeString(subsResponseCode), subsResponseCode);

                        Log.e(LOG_TAG, errorMsg);
                        this._responseHandler.onProductsDetailsReceivingFailure(errorMsg, subsResponseCode);
                    }
                }
            });
        });
    }

    /**
     * Builds one Product entry per ID, all with the same type, and queries asynchronously with the
     * caller's listener. It uses _billingClient unchecked, so it relies on the caller's connection
     * check.
     */
    private void queryProductsDetails(String[] productsIDs, String productType, ProductDetailsResponseListener callback) {
        Log.i(LOG_TAG, String.format("[GoogleBillingController.queryProductsDetails] productsIDs.length=%s", productsIDs.length));

        // build a product list for query
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (int i = 0; i < productsIDs.length; i++) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productsIDs[i])
                            .setProductType(productType)
                            .build());
        }

        // query product details
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(ImmutableList.copyOf(productList))
                .build();

        this._billingClient.queryProductDetailsAsync(params, callback);
    }

    /**
     * Returns 0 when the purchase screen launched, or a library code if the launch failed. Plugin
     * codes: -115 while an earlier flow is still open, the client-check codes, -107 when the ID
     * was never loaded by queryAllProductsDetails, and -105 when the cached entry holds no library
     * details.
     */
    public int purchase(String productID, String offerToken) {
        // Check for prev purchasing process
        if (this._currentProductIDToPurchase != null) {
            Log.e(LOG_TAG, String.format("[GoogleBillingController.purchase] Prev purchase isn't finished! _currentProductIDToPurchase=%s, productID=%s, subsOfferToken=%s",
                    this._currentProductIDToPurchase, productID, offerToken));
            return -115;
        }

        // The ID is claimed before the checks so a second call is refused at once; each early
        // return below releases it again.
        this._currentProductIDToPurchase = productID;

        ResponseInfo checkingBillingClient = this.checkIfBillingClientIsCreatedAndConnected("purchase", String.format("productID=%s, subsOfferToken=%s", productID, offerToken));

        if (checkingBillingClient.responseCode != 0) {
            this._currentProductIDToPurchase = null;
            return checkingBillingClient.responseCode;
        }

        CustomProductDetails cpd = this._productsDetails.get(productID);

        if (cpd != null) {
            ProductDetails productDetails = cpd.getOriginalDetails();

            if (productDetails != null) {
                BillingFlowParams.ProductDetailsParams.Builder billingBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();

                billingBuilder.setProductDetails(productDetails);

                // An offer token is attached only for subscriptions; for in-app products the
                // argument is ignored.
                if (cpd.productType.equals(BillingClient.ProductType.SUBS)) {
                    billingBuilder.setOfferToken(offerToken);
                }

                // The flow always covers exactly one product.
                ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(billingBuilder.build());
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
                // This result only covers opening the screen. The purchase outcome arrives in
                // onPurchasesUpdated, which clears _currentProductIDToPurchase.
                BillingResult billingResult = this._billingClient.launchBillingFlow(this._activity, billingFlowParams);

                String debugMsg = billingResult.getDebugMessage();
                int responseCode = billingResult.getResponseCode();

                String logMsg = String.format("[GoogleBillingController.purchase] productID=%s, " +
                                "debugMsg=%s, responseCode=%s(%s), subsOfferToken=%s",
                        productID, debugMsg, getResponseCodeString(responseCode), responseCode, offerToken);

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.i(LOG_TAG, logMsg);
                } else {
                    Log.e(LOG_TAG, logMsg);
                }

                return responseCode;
            } else {
                this._currentProductIDToPurchase = null;

                Log.e(LOG_TAG, String.format("[GoogleBillingController.purchase] ProductDetails is null for productID=%s. _productDetails.size()=%s, cpd=%s, subsOfferToken=%s",
                        productID, this._productsDetails.size(), cpd, offerToken));
                return -105;
            }
        } else {
            this._currentProductIDToPurchase = null;

            Log.e(LOG_TAG, String.format("[GoogleBillingController.purchase] Can't find ProductDetails for productID=%s. _productDetails.size()=%s, subsOfferToken=%s",
                    productID, this._productsDetails.size(), offerToken));
            return -107;
        }
    }

    /**
     * A list holding exactly one purchase is cached by token and sent as JSON. A list of any other
     * size, including an empty list with an OK code, reports -114. A null list reports the
     * library's own code, for example USER_CANCELED (1). Every path clears the in-progress ID.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        String debugMsg = billingResult.getDebugMessage();
        int responseCode = billingResult.getResponseCode();

        String logMsg = String.format("[GoogleBillingController.onPurchasesUpdated] _currentProductIDToPurchase=%s, debugMsg=%s, responseCode=%s(%s), list.length=%s",
                this._currentProductIDToPurchase, debugMsg, getResponseCodeString(responseCode), responseCode, list != null ? list.size() : "null");

        if (list != null) {
            if (list.size() == 1) {
                Log.i(LOG_TAG, logMsg);

                // Caching the purchase lets acknowledgePurchase find it by token without a new
                // queryPurchases.
                CustomPurchase customPurchase = new CustomPurchase(list.get(0));
                this._purchasesProducts.put(customPurchase.purchaseToken, customPurchase);

                this._responseHandler.onPurchaseUpdated(new Gson().toJson(customPurchase));

                this._currentProductIDToPurchase = null;
            } else {
                Log.e(LOG_TAG, logMsg);

                // The ID is read before it is cleared so the failure callback can name the
                // product.
                String productID = this._currentProductIDToPurchase;

                this._currentProductIDToPurchase = null;

                this._responseHandler.onPurchaseUpdatingFailure(productID, debugMsg, -114);
            }
        } else {
            Log.e(LOG_TAG, logMsg);

            String productID = this._currentProductIDToPurchase;

            this._currentProductIDToPurchase = null;

            this._responseHandler.onPurchaseUpdatingFailure(productID, debugMsg, responseCode);
        }
    }

    /**
     * Consumes by token asynchronously. On success the token's cache entry is removed, so
     * acknowledgePurchase can no longer find it.
     */
    public void consumePurchase(String productID, String purchaseTokenToConsume) {
        ResponseInfo checkingBillingClient = this.checkIfBillingClientIsCreatedAndConnected("consumePurchase",
                String.format("productID=%s, purchaseTokenToConsume=%s", productID, purchaseTokenToConsume));

        if (checkingBillingClient.responseCode != 0) {
            // As in queryAllProductsDetails, a -112 result is dropped without a callback because
            // the handler is null.
            if (checkingBillingClient.responseCode != -112) {
                this._responseHandler.onPurchaseConsumingFailure(productID, purchaseTokenToConsume,
                        checkingBillingClient.debugMsg, checkingBillingClient.responseCode);
            }

            return;
        }

        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseTokenToConsume).build();

        this._billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
            String debugMsg = billingResult.getDebugMessage();
            int responseCode = billingResult.getResponseCode();

            String logMsg = String.format("[GoogleBillingController.consumePurchase callback] " +
                            "productID=%s, debugMsg=%s, responseCode=%s(%s), purchaseToken=%s",
                    productID, debugMsg, getResponseCodeString(responseCode), responseCode, purchaseToken);

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.i(LOG_TAG, logMsg);

                this._purchasesProducts.remove(purchaseTokenToConsume);
                // Reports the token passed back by the library callback, while the cache removal
                // above uses the argument token.
                this._responseHandler.onPurchaseConsumed(productID, purchaseToken);
            } else {
                Log.e(LOG_TAG, logMsg);
                this._responseHandler.onPurchaseConsumingFailure(productID, purchaseToken, debugMsg, responseCode);
            }
        });
    }

    /**
     * Acknowledges only purchases already in the cache, so queryPurchases or onPurchasesUpdated
     * must have stored the token first. Failures report -111 when the token is not cached, -110
     * when the state is not PURCHASED (for example pending), and -109 when it is already
     * acknowledged.
     */
    public void acknowledgePurchase(String productID, String purchaseTokenToAcknowledge) {
        ResponseInfo checkingBillingClient = this.checkIfBillingClientIsCreatedAndConnected("acknowledgePurchase",
                String.format("productID=%s, purchaseTokenToAcknowledge=%s", productID, purchaseTokenToAcknowledge));

        if (checkingBillingClient.responseCode != 0) {
            if (checkingBillingClient.responseCode != -112) {
                this._responseHandler.onPurchaseAcknowledgingFailure(productID, purchaseTokenToAcknowledge,
                        checkingBillingClient.debugMsg, checkingBillingClient.responseCode);
            }

            return;
        }

        CustomPurchase purchase = this._purchasesProducts.get(purchaseTokenToAcknowledge);

        if (purchase != null) {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build();

                    // On success the host is told, but the cached CustomPurchase is only used for
                    // logging and is left unchanged.
                    this._billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                        String debugMsg = billingResult.getDebugMessage();
                        int responseCode = billingResult.getResponseCode();

                        String logMsg = String.format("[GoogleBillingController.acknowledgePurchase callback] " +
                                        "productID=%s, debugMsg=%s, responseCode=%s(%s), customPurchase=%s",
                                productID, debugMsg, getResponseCodeString(responseCode), responseCode, purchase);

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Log.i(LOG_TAG, logMsg);

                            this._responseHandler.onPurchaseAcknowledged(productID, purchaseTokenToAcknowledge);
                        } else {
                            Log.e(LOG_TAG, logMsg);
                            this._responseHandler.onPurchaseAcknowledgingFailure(productID, purchaseTokenToAcknowledge, debugMsg, responseCode);
                        }
                    });
                } else {
                    String errorMsg = String.format("[GoogleBillingController.acknowledgePurchase] Purchase is already acknowledged! customPurchase=%s", purchase);
                    Log.e(LOG_TAG, errorMsg);

                    this._responseHandler.onPurchaseAcknowledgingFailure(productID, purchaseTokenToAcknowledge,
                            errorMsg, -109);
                }
            } else {
                String errorMsg = String.format("[GoogleBillingController.acknowledgePurchase] " +
                                "Wrong purchase state! purchaseState=%s(%s) but must be " +
                                "Purchase.PurchaseState.PURCHASED(%s). customPurchase=%s",
                        getConnectionStateString(purchase.purchaseState), purchase.purchaseState,
                        Purchase.PurchaseState.PURCHASED, purchase);

                Log.e(LOG_TAG, errorMsg);

                this._responseHandler.onPurchaseAcknowledgingFailure(productID, purchaseTokenToAcknowledge,
                        errorMsg, -110);
            }
        } else {
            String errorMsg = String.format("[GoogleBillingController.acknowledgePurchase] Can't find purchase by order ID! " +
                            "productID=%s, purchaseTokenToAcknowledge=%s",
                    productID, purchaseTokenToAcknowledge);

            Log.e(LOG_TAG, errorMsg);

            this._responseHandler.onPurchaseAcknowledgingFailure(productID, purchaseTokenToAcknowledge,
                    errorMsg, -111);
        }
    }

    /**
     * Rebuilds the purchase cache from both product types. The cache is emptied before the
     * asynchronous queries, so acknowledgePurchase finds none of the earlier purchases until the
     * callback refills it.
     */
    public void queryPurchases() {
        ResponseInfo checkingBillingClient = this.checkIfBillingClientIsCreatedAndConnected("queryPurchases", null);

        if (checkingBillingClient.responseCode != 0) {
            if (checkingBillingClient.responseCode != -112) {
                this._responseHandler.onPurchasesReceivingFailure(checkingBillingClient.debugMsg, checkingBillingClient.responseCode);
            }

            return;
        }

        this._purchasesProducts.clear();

        QueryPurchasesParams queryInAppPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        QueryPurchasesParams querySubsPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();

        // Same chaining as queryAllProductsDetails: the subscription query starts inside the
        // in-app callback, and both must be OK before onPurchasesReceived is sent.
        this._billingClient.queryPurchasesAsync(queryInAppPurchasesParams, (billingResult, list) -> {
            String inAppDebugMsg = billingResult.getDebugMessage();
            int inAppResponseCode = billingResult.getResponseCode();

            _billingClient.queryPurchasesAsync(querySubsPurchasesParams, (billingResultSubs, listSubs) -> {
                String subsDebugMsg = billingResultSubs.getDebugMessage();
                int subsResponseCode = billingResultSubs.getResponseCode();

                if ((inAppResponseCode == BillingClient.BillingResponseCode.OK) && (subsResponseCode == BillingClient.BillingResponseCode.OK)) {
                    Log.i(LOG_TAG, String.format("[GoogleBillingController.queryPurchases callback] " +
                                    "inAppDebugMsg=%s, inAppResponseCode=%s(%s), inAppPurchases.size=%s, " +
                                    "subsDebugMsg=%s, subsResponseCode=%s(%s) subsPurchases.size=%s",
                            inAppDebugMsg, getResponseCodeString(inAppResponseCode), inAppResponseCode, list.size(),
                            subsDebugMsg, getResponseCodeString(subsResponseCode), subsResponseCode, listSubs.size()));

                    // Both loops key by purchase token; the subscription loop runs second.
                    for (int i = 0; i < list.size(); i++) {
                        CustomPurchase customPurchase = new CustomPurchase(list.get(i));
                        this._purchasesProducts.put(customPurchase.purchaseToken, customPurchase);
                    }

                    for (int i = 0; i < listSubs.size(); i++) {
                        CustomPurchase customPurchase = new CustomPurchase(listSubs.get(i));
                        this._purchasesProducts.put(customPurchase.purchaseToken, customPurchase);
                    }

                    try {
                        Gson gson = new Gson();
                        // The JSON array holds every cached purchase. When either query fails,
                        // nothing from this call is added back to the cache cleared above.
                        String purchasesHashMapJson = gson.toJson(this._purchasesProducts.values().toArray());
                        this._responseHandler.onPurchasesReceived(purchasesHashMapJson);
                    } catch (Exception e) {
                        String errorMsg = String.format("[GoogleBillingController.queryPurchases callback] " +
                                        "Exception while converting HashMap<String, CustomPurchase> to json! %s. Message=%s",
                                e.getClass().getName(), e.getMessage());

                        Log.e(LOG_TAG, errorMsg);
                        e.printStackTrace();

                        this._responseHandler.onPurchasesReceivingFailure(errorMsg, -108);
                    }
                } else {
                    if (inAppResponseCode != BillingClient.BillingResponseCode.OK) {
                        String errorMsg = String.format("[GoogleBillingController.queryPurchases callback] inAppDebugMsg=%s, inAppResponseCode=%s(%s)",
                                inAppDebugMsg, getResponseCodeString(inAppResponseCode), inAppResponseCode);

                        Log.e(LOG_TAG, errorMsg);
                        this._responseHandler.onPurchasesReceivingFailure(errorMsg, inAppResponseCode);
                    } else {
                        String errorMsg = String.format("[GoogleBillingController.queryPurchases callback] subsDebugMsg=%s, subsResponseCode=%s(%s)",
                                subsDebugMsg, getResponseCodeString(subsResponseCode), subsResponseCode);

                        Log.e(LOG_TAG, errorMsg);
                        this._responseHandler.onPurchasesReceivingFailure(errorMsg, subsResponseCode);
                    }
                }
            });
        });
    }

    /**
     * Checks an RSA signature over signedData with SHA1withRSA, using a Base64 X.509 public key
     * taken from UnityBuildOptionsReader; both inputs are trimmed first. Any exception, such as
     * bad Base64, a null argument or an unreadable key, is logged and gives false. False therefore
     * covers both an invalid signature and one that could not be checked.
     */
    public boolean verifySignature(String signature, String signedData) {
        try {
            String encodedPublicKey = UnityBuildOptionsReader.getInstance().getDecryptedPublicKey();
            signature = signature.trim();
            signedData = signedData.trim();

            byte[] decodedPublicKeyBytes = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            byte[] decodedSignatureBytes = Base64.decode(signature, Base64.DEFAULT);
            Signature sig = Signature.getInstance("SHA1withRSA");
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            sig.initVerify(keyFactory.generatePublic(new X509EncodedKeySpec(decodedPublicKeyBytes)));
            // getBytes() encodes with the platform default charset, which on Android is UTF-8.
            sig.update(signedData.getBytes());

            if (sig.verify(decodedSignatureBytes)) {
                Log.i(LOG_TAG, "[GoogleBillingController.verifySignature] Signature is valid!");
                return true;
            }

            Log.e(LOG_TAG, "[GoogleBillingController.verifySignature] Signature is not valid!");
            return false;
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("[GoogleBillingController.verifySignature] Exception! Can't verify signature! %s. Message=%s",
                    e.getClass().getName(), e.getMessage()));

            e.printStackTrace();
        }

        return false;
    }
    //endregion
    //endregion

    //region Utils
    private void startNewHandler(String handlerKey, Runnable runnable, int millis) {
        // Posts runnable on the main thread after millis and stores its handler under handlerKey,
        // cancelling any handler already stored there, so only the newest post for a key runs. The
        // runnable removes its key before running, so a post made from inside it, such as a
        // startConnection retry, is kept.
        Handler h = new Handler(Looper.getMainLooper());

        h.postDelayed(() -> {
            h.removeCallbacksAndMessages(null);
            _handlers.remove(handlerKey);
            runnable.run();
        }, millis);

        // put returns the previous handler, whose pending post is dropped. Using a fresh Handler
        // per post keeps that removal from touching the new post.
        Handler prevHandler = this._handlers.put(handlerKey, h);

        if (prevHandler != null) {
            prevHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Starts a one-shot main-thread timer per product ID that sends
     * onTimerToQueryPurchasesToCheckActiveSubscriptionsFinished after msecToWait; the callback
     * does not carry the ID. Calling again for the same ID restarts the timer from zero.
     */
    public void startTimerToQueryPurchasesToCheckActiveSubscriptions(String productIDForWich, long msecToWait) {
        Log.i(LOG_TAG, String.format("[GoogleBillingController.startTimerToQueryPurchasesToCheckActiveSubscriptions] msecToWait=%s", msecToWait));

        Handler handler = new Handler(Looper.getMainLooper());

        // Cancelling the old handler first means at most one timer fires per product ID.
        if (this._queryPurchasesTimersHandlers.containsKey(productIDForWich)) {
            Handler timerHandler = this._queryPurchasesTimersHandlers.remove(productIDForWich);

            if (timerHandler != null) {
                timerHandler.removeCallbacksAndMessages(null);
            }
        }

        handler.postDelayed(() -> {
            handler.removeCallbacksAndMessages(null);
            this._queryPurchasesTimersHandlers.remove(productIDForWich);
            this._queryPurchasesTimersHandlersBackups.remove(productIDForWich);

            // Read into a local and null-checked because the timer may fire before a handler is
            // set.
            IGoogleBillingSystemResponseHandler responseHandler = this._responseHandler;
            if (responseHandler != null) {
                responseHandler.onTimerToQueryPurchasesToCheckActiveSubscriptionsFinished();
            }
        }, msecToWait);

        this._queryPurchasesTimersHandlers.put(productIDForWich, handler);
        // Replaces any older backup for the ID, so the remaining time is measured from this call.
        this._queryPurchasesTimersHandlersBackups.put(productIDForWich, new QueryPurchasesTimersHandlersBackup(productIDForWich, msecToWait));
    }

    /**
     * Checks in this order: response handler set (-112), client created (-101), state CONNECTED
     * (-104). Returns code 0 with message OK when all pass, and callers stop on any nonzero code.
     */
    private ResponseInfo checkIfBillingClientIsCreatedAndConnected(String methodName, String anyExtraInfo) {
        if (this._responseHandler == null) {
            String errorMsg = String.format("[GoogleBillingController.%s] Response handler is null! %s", methodName, anyExtraInfo == null ? "" : anyExtraInfo);
            Log.e(LOG_TAG, errorMsg);

            return new ResponseInfo(errorMsg, -112);
        }

        if (this._billingClient != null) {
            int connectionState = this._billingClient.getConnectionState();

            if (connectionState != BillingClient.ConnectionState.CONNECTED) {
                String errorMsg = String.format("[GoogleBillingController.%s] Wrong BillingClient connection state! connectionState=%s(%s) but must be %s(%s). %s",
                        methodName,
                        getConnectionStateString(connectionState), connectionState,
                        getConnectionStateString(BillingClient.ConnectionState.CONNECTED), BillingClient.ConnectionState.CONNECTED,
                        anyExtraInfo);

                Log.e(LOG_TAG, errorMsg);
                return new ResponseInfo(errorMsg, -104);
            }

            return new ResponseInfo("OK", 0);
        }

        String errorMsg = String.format("[GoogleBillingController.%s] Need to create BillingClient first! %s", methodName, anyExtraInfo == null ? "" : anyExtraInfo);
        Log.e(LOG_TAG, errorMsg);

        return new ResponseInfo(errorMsg, -101);
    }

    /**
     * Maps library connection-state ints to names for logs; an unknown value gives an error text
     * instead of throwing.
     */
    public static String getConnectionStateString(int connectionState) {
        switch (connectionState) {
            case BillingClient.ConnectionState.DISCONNECTED:
                return "DISCONNECTED";
            case BillingClient.ConnectionState.CONNECTING:
                return "CONNECTING";
            case BillingClient.ConnectionState.CONNECTED:
                return "CONNECTED";
            case BillingClient.ConnectionState.CLOSED:
                return "CLOSED";
            default:
                return "ERROR! Unknown connection state!";
        }
    }

    // Plugin codes are negative (-100 and below), the rest are billing library codes
    public static String getResponseCodeString(int responseCode) {
        // Used only to build log and error text. Callers always print the number next to the name,
        // so an unlisted code still shows as a number.
        switch (responseCode) {
            case -115:
                return "PREV_PURCHASING_ISNT_FINISHED";
            case -114:
                return "PURCHASES_UPDATE_LIST_HAS_MORE_THEN_ONE_PURCHASE";
            case -113:
                return "UNKNOWN_ERROR";
            case -112:
                return "RESPONSE_HANDLER_IS_NULL";
            case -111:
                return "CANT_FIND_PURCHASE";
            case -110:
                return "WRONG_PURCHASE_STATE";
            case -109:
                return "PURCHASE_IS_ALREADY_ACKNOWLEDGE";
            case -108:
                return "EXCEPTION_WHILE_CONVERTING_DATA_TO_JSON";
            case -107:
                return "CUSTOM_PRODUCT_DETAILS_IS_NULL";
            case -106:
                return "MAX_ATTEMPTS_TO_CALL_START_CONNECTION_METHOD";
            case -105:
                return "PRODUCT_DETAILS_IS_NULL";
            case -104:
                return "BILLING_CLIENT_STATE_IS_NOT_CONNECTED";
            case -103:
                return "BILLING_CLIENT_IS_CONNECTING_RIGHT_NOW";
            case -102:
                return "BILLING_CLIENT_IS_ALREADY_CONNECTED";
            case -101:
                return "NEED_TO_CREATE_BILLING_CLIENT_FIRST";
            case -100:
                return "BILLING_CLIENT_IS_ALREADY_CREATED";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.OK:
                return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR:
                return "ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                return "NETWORK_ERROR";
            default:
                return "ERROR! Unknown response code!";
        }
    }
    //endregion

    //region Activity Events
    @Override
    public void onResume() {
        // Reconnects a client that exists but is neither CONNECTED nor CONNECTING. It goes through
        // startConnection, so the call counts toward that cap. With no client it only logs;
        // creating one is left to createBillingClient.
        if (this._billingClient != null) {
            int connectionState = this._billingClient.getConnectionState();

            if (connectionState == BillingClient.ConnectionState.CONNECTED || connectionState == BillingClient.ConnectionState.CONNECTING) {
                Log.i(LOG_TAG, "[GoogleBillingController.onResume] BillingClient is already connected or connecting! connectionState=" + connectionState);
            } else {
                Log.i(LOG_TAG, "[GoogleBillingController.onResume] BillingClient isn't connected! connectionState=" + connectionState);
                this.startConnection();
            }
        } else {
            Log.e(LOG_TAG, "[GoogleBillingController.onResume] BillingClient is null!");
        }

        try {
            // Restarts each paused subscription-check timer with its remaining time. A timer whose
            // time ran out during the pause is not restarted, so its callback never fires.
            List<QueryPurchasesTimersHandlersBackup> backups = new ArrayList<>(this._queryPurchasesTimersHandlersBackups.values());
            this._queryPurchasesTimersHandlersBackups.clear();

            for (QueryPurchasesTimersHandlersBackup backup : backups) {
                long msecToWaitLeft = backup.getMSecToWaitLeft();
                Log.i(LOG_TAG, String.format("[GoogleBillingController.onResume TimerToQueryPurchasesToCheckActiveSubscriptions] " +
                                "productID=%s, msecToWaitLeft=%s, creationTimeNanoTime=%s, System.nanoTime()=%s",
                        backup.productID, msecToWaitLeft, backup.creationTimeNanoTime, System.nanoTime()));

                if (msecToWaitLeft > 0) {
                    this.startTimerToQueryPurchasesToCheckActiveSubscriptions(backup.productID, msecToWaitLeft);
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPause() {
        // Cancels every pending timer and retry and forgets their handlers. The subscription
        // backups are kept for onResume; connection retries are not restored and wait for
        // onResume's own reconnect.
        Log.i(LOG_TAG, "[GoogleBillingController.onPause]");

        try {
            for (Handler handler : this._queryPurchasesTimersHandlers.values()) {
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
            this._queryPurchasesTimersHandlers.clear();
        } catch (Exception ignored) {
        }

        try {
            for (Handler handler : this._handlers.values()) {
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
            this._handlers.clear();
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike onPause, this also drops the timer backups so nothing restarts. It then calls
     * disconnect, which ends the connection only if it is CONNECTED.
     */
    @Override
    public void onDestroy() {
        // Delete any ongoing purchase
        this._currentProductIDToPurchase = null;

        try {
            for (Handler handler : this._queryPurchasesTimersHandlers.values()) {
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
            this._queryPurchasesTimersHandlers.clear();
        } catch (Exception ignored) {
        }

        try {
            this._queryPurchasesTimersHandlersBackups.clear();
        } catch (Exception ignored) {
        }

        try {
            for (Handler handler : this._handlers.values()) {
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
            this._handlers.clear();
        } catch (Exception ignored) {
        }

        Log.i(LOG_TAG, "[GoogleBillingController.onDestroy]");

        this.disconnect();
    }

    /**
     * These lifecycle events need no billing work; the listener interface requires the methods.
     */
    @Override
    public void onStop() {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }
    //endregion

    //region Service
    private class QueryPurchasesTimersHandlersBackup {
        public final String productID;
        public final long msecToWait;
        /**
         * System.nanoTime is monotonic, so clock changes on the device do not shift the remaining
         * time.
         */
        public final long creationTimeNanoTime;

        public QueryPurchasesTimersHandlersBackup(String productID, long msecToWait) {
            this.productID = productID;
            this.msecToWait = msecToWait;
            this.creationTimeNanoTime = System.nanoTime();
        }

        public long getMSecToWaitLeft() {
            // Example: msecToWait 60000 with 15 seconds elapsed gives 60000 - 15000000000 /
            // 1000000 = 45000. The result reaches zero or below once the full time has passed.
            return msecToWait - ((System.nanoTime() - creationTimeNanoTime) / 1000000);
        }
    }
    //endregion
}
