/*
 * Tests GoogleBillingController on a Robolectric device with no Play Store, so the billing library
 * refuses connections and purchases. A dynamic proxy records every call the controller makes on
 * its response handler in _events, as the method name plus its last argument. The tests compare
 * these lists, so they check both order and count. The timer test drives time through the main
 * looper, where idle moves the looper clock forward.
 */
package com.obtefen.googleBillingSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.obtefen.main.CustomMainUnityActivity;
import com.obtefen.main.ExitTrap;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The package is instrumented so that the controller's System.nanoTime, which measures a paused
 * timer's time left, follows the same clock as the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.obtefen.googleBillingSystem")
public class GoogleBillingControllerTest {
    @Rule
    public final TestRule exitTrap = ExitTrap.rule();

    /**
     * The timer callback takes no arguments, so it is recorded by its bare name.
     */
    private static final String TIMER_FINISHED = "onTimerToQueryPurchasesToCheckActiveSubscriptionsFinished";

    private final List<String> _events = Collections.synchronizedList(new ArrayList<>());

    /** Records each call as its name and last argument, as Unity's proxy would receive it. */
    private IGoogleBillingSystemResponseHandler handler() {
        return (IGoogleBillingSystemResponseHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IGoogleBillingSystemResponseHandler.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        // Object's own methods are answered here, so the proxy can be compared,
                        // hashed and printed without those calls being recorded.
                        return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "handler";
                    }
                    // For example, a connection failure is recorded as "onStartConnectionFailure
                    // -101".
                    _events.add(args == null ? method.getName() : method.getName() + " " + args[args.length - 1]);
                    return null;
                });
    }

    private GoogleBillingController billing(ActivityController<CustomMainUnityActivity> activity) {
        // The activity fills both constructor parameters.
        GoogleBillingController billing = new GoogleBillingController(activity.get(), activity.get());
        billing.setResponseHandler(handler());
        return billing;
    }

    private GoogleBillingController billing() {
        return billing(ExitTrap.createMainActivity(new Intent()));
    }

    private static void idle(long millis) {
        // Moves the looper clock forward by this many milliseconds and runs the tasks that fall
        // due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void clientIsCreatedOnceAndMustExistToConnect() {
        GoogleBillingController billing = billing();
        // Called before any client exists, so it is recorded as a failure with -101.
        billing.startConnection();
        assertEquals(0, billing.createBillingClient());
        // The first create returns 0; a second returns -100, because the client already exists.
        assertEquals(-100, billing.createBillingClient());

        // Without a Play Store the library answers BILLING_UNAVAILABLE, which the controller
        // keeps to itself and retries.
        billing.startConnection();
        assertEquals(List.of("onStartConnectionFailure -101", "onStartConnectionSuccess"), _events);
    }

    @Test
    public void queriesBeforeConnectingReportNotConnectedOnlyToAHandler() {
        GoogleBillingController billing = billing();
        billing.createBillingClient();
        billing.queryPurchases();
        billing.queryAllProductsDetails(new String[]{"gold"}, new String[]{"vip"});

        billing.setResponseHandler(null);
        billing.queryPurchases();
        billing.queryAllProductsDetails(new String[]{"gold"}, new String[]{"vip"});
        // With a handler set, each query made before connecting reports -104 once; once the
        // handler is cleared, the same calls record nothing and do not throw.
        assertEquals(List.of("onPurchasesReceivingFailure -104", "onProductsDetailsReceivingFailure -104"), _events);
    }

    @Test
    public void refusedPurchaseLeavesNoPurchaseOpen() {
        GoogleBillingController billing = billing();
        assertEquals(-101, billing.purchase("gold", null));
        // The second attempt gets the same -101 and is not refused as a purchase still in
        // progress, so the refused first one left nothing open.
        assertEquals(-101, billing.purchase("gold", null));
    }

    @Test
    public void purchaseUpdateReachesHandlerAsCustomPurchaseJson() throws Exception {
        GoogleBillingController billing = billing();
        String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.obtefen.main\",\"productIds\":[\"gold\"],"
                + "\"purchaseState\":0,\"purchaseToken\":\"tok\",\"acknowledged\":false}";
        String signature = "sig";
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

        billing.onPurchasesUpdated(ok, List.of(new Purchase(json, signature)));
        billing.onPurchasesUpdated(ok, List.of());
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null);
        // The purchase goes to onPurchaseUpdated as event 0, an OK result with an empty list is
        // reported as -114, and a canceled result passes the library's code 1 through.
        assertEquals(List.of("onPurchaseUpdatingFailure -114", "onPurchaseUpdatingFailure 1"), _events.subList(1, 3));

        JSONObject purchase = new JSONObject(_events.get(0).substring("onPurchaseUpdated ".length()));
        assertEquals("tok", purchase.getString("purchaseToken"));
        // The field names differ from the library's JSON (productIDs, orderID, isAcknowledged),
        // while originalJson and signature keep the library's data unchanged.
        assertEquals("[\"gold\"]", purchase.getJSONArray("productIDs").toString());
        assertEquals("GPA.1", purchase.getString("orderID"));
        assertEquals(Purchase.PurchaseState.PURCHASED, purchase.getInt("purchaseState"));
        assertFalse(purchase.getBoolean("isAcknowledged"));
        assertEquals(json, purchase.getString("originalJson"));
        assertEquals(signature, purchase.getString("signature"));
    }

    @Test
    public void subscriptionTimerFiresOnceAndIsHeldWhilePaused() {
        ActivityController<CustomMainUnityActivity> activity = ExitTrap.createMainActivity(new Intent());
        GoogleBillingController billing = billing(activity);
        activity.start().resume();

        billing.startTimerToQueryPurchasesToCheckActiveSubscriptions("vip", 10000);
        idle(9900);
        assertEquals(List.of(), _events);
        idle(30100);
        // Nothing at 9.9 s; after 30.1 s more it has fired exactly once, so the timer does not
        // repeat.
        assertEquals(List.of(TIMER_FINISHED), _events);

        // Paused twice, 1 s each time, it goes on at the second resume for the 5 s left.
        billing.startTimerToQueryPurchasesToCheckActiveSubscriptions("vip", 10000);
        for (int i = 0; i < 2; i++) {
            idle(2000 - i * 1000);
            activity.pause();
            idle(1000);
            activity.resume();
        }
        idle(4900);
        assertEquals(1, _events.size());
        idle(200);
        // Checked on both sides of the due moment: nothing new 100 ms short of it, and a second
        // finish 100 ms past it.
        assertEquals(List.of(TIMER_FINISHED, TIMER_FINISHED), _events);

        billing.startTimerToQueryPurchasesToCheckActiveSubscriptions("vip", 10000);
        activity.pause();
        idle(11000);
        // Paused right after it starts, the timer does not fire over 11 s, longer than its whole
        // 10 s.
        assertEquals(2, _events.size());
    }
}
