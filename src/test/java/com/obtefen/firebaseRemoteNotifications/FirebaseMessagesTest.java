/*
 * Tests how Firebase messages reach FirebaseRemoteNotificationsManager through
 * CustomMainUnityActivity: launches with and without notification extras, a message or token
 * handed straight to CustomFirebaseMessagingService, and the payload kept in shared preferences.
 * The service's output reaches the manager's handler through observers the activity registers. So
 * the tests that listen start and resume the activity and idle the main looper before checking,
 * and tearDown destroys the activity so its observers do not reach the next test. Payloads are
 * compared as parsed maps, so the key order in the JSON does not matter.
 */
package com.obtefen.firebaseRemoteNotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.obtefen.main.CustomMainUnityActivity;
import com.obtefen.main.ExitTrap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagesTest {
    @Rule
    public final TestRule exitTrap = ExitTrap.rule();

    private final List<String> _received = new ArrayList<>();
    private ActivityController<CustomMainUnityActivity> _controller;

    @After
    public void tearDown() {
        // Destroying removes the activity's observers from the static LiveData holders.
        if (_controller != null) {
            _controller.pause().stop().destroy();
        }
        // Idled after destroy, so that anything still queued runs now instead of during the next
        // test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates the activity with the given extras, or with a bare intent when extras is null, and
     * keeps the controller for tearDown and for newIntent.
     */
    private FirebaseRemoteNotificationsManager launch(Bundle extras) {
        Intent intent = new Intent();
        if (extras != null) {
            intent.putExtras(extras);
        }
        _controller = ExitTrap.createMainActivity(intent);
        return (FirebaseRemoteNotificationsManager) _controller.get().getFirebaseRemoteNotificationsManager();
    }

    /**
     * Builds extras shaped like a notification's, with a message id, a sender and a title beside
     * the custom pairs given as alternating key and value; with an odd count the last key has no
     * value and the loop throws ArrayIndexOutOfBoundsException.
     */
    private static Bundle notificationExtras(String messageId, String... keysAndValues) {
        Bundle extras = new Bundle();
        extras.putString("google.message_id", messageId);
        extras.putString("from", "1234567890");
        extras.putString("gcm.n.title", "Shown title");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            extras.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return extras;
    }

    /**
     * A parsed Map makes the comparisons ignore key order; every value here is a string, so Gson
     * gives them back as strings.
     */
    private static Map<?, ?> json(String jsonStr) {
        return new Gson().fromJson(jsonStr, Map.class);
    }

    /** The activity started and resumed, with a handler that records what the service sends. */
    private FirebaseRemoteNotificationsManager listeningManager() {
        FirebaseRemoteNotificationsManager manager = launch(null);
        manager.setUpdateFromFirebaseMessagingServiceHandler(new IUpdateFromFirebaseMessagingServiceHandler() {
            public void OnRemoteNotificationReceived(String remoteNotificationDataJSONStr) { _received.add("data " + remoteNotificationDataJSONStr); }
            public void OnTokenReceived(String token) { _received.add("token " + token); }
        });
        _controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Values left in the static holders by earlier tests arrive on start; only new ones count.
        _received.clear();
        return manager;
    }

    @Test
    public void messageDataReachesHandlerAndIsKept() {
        FirebaseRemoteNotificationsManager manager = listeningManager();
        Bundle message = new Bundle();
        // A fresh id on each run, so no two messages in the test run share one.
        message.putString("google.message_id", "msg-" + System.nanoTime());
        message.putString("reward", "gems");
        message.putString("amount", "50");

        // Robolectric creates the service and the test calls it directly, as Firebase would on
        // delivery; the data reaches the handler only after the looper idles.
        Robolectric.setupService(CustomFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, _received.size());
        Map<?, ?> expected = Map.of("reward", "gems", "amount", "50");
        // The handler gets only the data pairs, without google.message_id, and the manager keeps
        // the same map as the last extras.
        assertEquals(expected, json(_received.get(0).substring("data ".length())));
        assertEquals(expected, json(manager.getLastIntentExtrasJSONString()));
    }

    @Test
    public void newTokenReachesHandler() {
        listeningManager();
        String token = "token-" + System.nanoTime();

        Robolectric.setupService(CustomFirebaseMessagingService.class).onNewToken(token);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one entry: the token arrives once, and no message data comes with it.
        assertEquals(List.of("token " + token), _received);
    }

    @Test
    public void notificationThatOpenedTheAppIsKeptUntilCleaned() {
        FirebaseRemoteNotificationsManager manager = launch(notificationExtras("m-1", "level", "12", "offer", "spring"));
        Map<?, ?> expected = Map.of("level", "12", "offer", "spring");
        // Only the custom pairs are kept; the message id, sender and title keys that
        // notificationExtras adds are not in the saved JSON.
        assertEquals(expected, json(manager.getLastIntentExtrasJSONString()));

        Context context = RuntimeEnvironment.getApplication();
        // A second manager over the same preferences file plays the next process start, which
        // shows that the payload was written to preferences and not only held in memory.
        FirebaseRemoteNotificationsManager afterRestart = new FirebaseRemoteNotificationsManager(
                context.getSharedPreferences(FirebaseRemoteNotificationsManager.LastIntentExtrasJSONStringPrefsName, Context.MODE_PRIVATE));
        assertEquals(expected, json(afterRestart.getLastIntentExtrasJSONString()));

        manager.cleanLastIntentExtrasJSONString();
        // Cleaning leaves an empty string, both in this manager and in what a new manager reads
        // from the file.
        assertEquals("", manager.getLastIntentExtrasJSONString());
        assertEquals("", new FirebaseRemoteNotificationsManager(
                context.getSharedPreferences(FirebaseRemoteNotificationsManager.LastIntentExtrasJSONStringPrefsName, Context.MODE_PRIVATE)).getLastIntentExtrasJSONString());
    }

    @Test
    public void launchWithoutMessageSavesNothing() {
        Bundle extras = new Bundle();
        extras.putString("level", "12");
        FirebaseRemoteNotificationsManager manager = launch(extras);

        // Extras without google.message_id are not taken as a notification: the getter returns an
        // empty string and the key is never written.
        assertEquals("", manager.getLastIntentExtrasJSONString());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(FirebaseRemoteNotificationsManager.LastIntentExtrasJSONStringPrefsName, Context.MODE_PRIVATE)
                .contains(FirebaseRemoteNotificationsManager.LastIntentExtrasJSONStringPrefsKey));
    }

    @Test
    public void newIntentFromNotificationUpdatesPayload() {
        FirebaseRemoteNotificationsManager manager = launch(notificationExtras("m-1", "offer", "spring"));

        _controller.newIntent(new Intent().putExtras(notificationExtras("m-2", "offer", "summer")));

        // The second notification replaces the first payload instead of merging with it.
        assertEquals(Map.of("offer", "summer"), json(manager.getLastIntentExtrasJSONString()));
        // The message goes on to the app's own messaging service.
        Intent forwarded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CustomFirebaseMessagingService.class.getName(), forwarded.getComponent().getClassName());
    }

    @Test
    public void firebaseCallsReportFailureWithoutFirebaseApp() {
        // Built over a separate preferences file, with no Firebase app set up, so each Firebase
        // call fails.
        FirebaseRemoteNotificationsManager manager = new FirebaseRemoteNotificationsManager(
                RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE));
        List<Object> results = new ArrayList<>();

        manager.retrieveToken(results::add);
        manager.subscribeToTopic("news", (topic, ok) -> results.add(topic + " " + ok));
        manager.unsubscribeFromTopic("news", (topic, ok) -> results.add(topic + " " + ok));
        shadowOf(Looper.getMainLooper()).idle();

        // Each callback fires exactly once: the token callback with null, and each topic callback
        // with false.
        assertEquals(3, results.size());
        assertNull(results.get(0));
        assertEquals(List.of("news false", "news false"), results.subList(1, 3));
    }
}
