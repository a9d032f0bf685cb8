/*
 * Hosts the Unity player and feeds notification data from three sources into one
 * FirebaseRemoteNotificationsManager: the extras of the launch intent, the extras of later
 * intents, and the values the messaging service posts through LiveData. Every source ends in
 * setLastIntentExtrasJSONString, so the manager holds the most recent payload, while service
 * events are also passed on to the registered handler. The base class only moves the lifecycle to
 * CREATED when super.onCreate runs after the observers are registered, and LiveData delivers
 * nothing until the activity is started.
 */
package com.obtefen.firebaseRemoteNotifications;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class FirebaseMessagingUnityActivity extends LifecycleOwnerUnityActivity {

    // Keys used to read message identifiers from the intent extras
    private static final String EXTRA_FROM = "google.message_id";

    private static final String EXTRA_MESSAGE_ID_KEY = "google.message_id";
    private static final String EXTRA_MESSAGE_ID_KEY_SERVER = "message_id";

    /**
     * Created lazily by whichever of onCreate or onNewIntent runs first, and null before that.
     */
    private FirebaseRemoteNotificationsManager _firebaseRemoteNotificationsMngr = null;

    private void createFirebaseRemoteNotificationsManagerIfNeeded() {
        if (_firebaseRemoteNotificationsMngr == null) {
            _firebaseRemoteNotificationsMngr = new FirebaseRemoteNotificationsManager(getSharedPreferences(FirebaseRemoteNotificationsManager.LastIntentExtrasJSONStringPrefsName, MODE_PRIVATE));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            createFirebaseRemoteNotificationsManagerIfNeeded();

            // The payload is stored before the handler is called, so it can still be read from the
            // manager when no handler has been set and the event is only logged.
            CustomFirebaseMessagingService.RemoteNotificationDataJSONStrLiveData.observe(this, remoteNotificationDataJSONStr -> {
                _firebaseRemoteNotificationsMngr.setLastIntentExtrasJSONString(remoteNotificationDataJSONStr);
                _firebaseRemoteNotificationsMngr.onFirebaseMessagingServiceRemoteNotificationReceived(remoteNotificationDataJSONStr);
            });

            CustomFirebaseMessagingService.TokenLiveData.observe(this, token -> _firebaseRemoteNotificationsMngr.onFirebaseMessagingServiceTokenUpdate(token));

            // Get the data from an incoming Intent
            Intent intent = getIntent();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    final String remoteNotificationDataJSONStr = FirebaseMessagingDataUtils.convertIntentExtrasToRemoteNotificationDataJSONStr(extras);

                    // A non-empty result is also written to preferences, so it outlives this
                    // process.
                    _firebaseRemoteNotificationsMngr.setLastIntentExtrasJSONString(remoteNotificationDataJSONStr);
                } else {
                    // Passing null clears only the in-memory copy. A value saved earlier in
                    // preferences stays in place, and the getter falls back to it.
                    _firebaseRemoteNotificationsMngr.setLastIntentExtrasJSONString(null);
                    Log.i(LOG_TAG, "[FirebaseMessagingUnityActivity.onCreate] extras is null!");
                }
            } else {
                _firebaseRemoteNotificationsMngr.setLastIntentExtrasJSONString(null);
                Log.i(LOG_TAG, "[FirebaseMessagingUnityActivity.onCreate] Has no intent to process!");
            }
        } catch (Exception e) {
            _firebaseRemoteNotificationsMngr.setLastIntentExtrasJSONString(null);

            Log.e(LOG_TAG, String.format("[FirebaseMessagingUnityActivity.onCreate] Exception! %s, message=%s", e.getClass().getName(), e.getMessage()));
            e.printStackTrace();
        }

        // super.onCreate is called last, so the manager and the observers exist before the Unity
        // player and the base lifecycle start.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            createFirebaseRemoteNotificationsManagerIfNeeded();

            Bundle extras = intent.getExtras();
            if (extras != null) {
                final String senderId, from;
                senderId = extras.getString(EXTRA_MESSAGE_ID_KEY);
                from = extras.getString(EXTRA_FROM);

                // When the value read for EXTRA_FROM is present, senderId also serves as the
                // message id; otherwise the id is read from the message_id key.
                final String messageId = from != null ? senderId : extras.getString(EXTRA_MESSAGE_ID_KEY_SERVER);
                // Only an intent that carries both ids is resent to the messaging service as a
                // receive action, with the original extras and data, so the service processes it
                // as an incoming message.
                if (senderId != null && messageId != null) {
                    // Forward the message intent to the app's Firebase messaging service
                    final Intent serviceIntent = new Intent(this, CustomFirebaseMessagingService.class);
                    serviceIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
                    serviceIntent.putExtras(intent);
                    serviceIntent.setData(intent.getData());
                    startService(serviceIntent);
                }

                // Replacing the stored intent makes later getIntent calls return this one instead
                // of the launch intent.
                setIntent(intent);
                final String remoteNotificationDataJSONStr = FirebaseMessagingDataUtils.convertIntentExtrasToRemoteNotificationDataJSONStr(extras);
                _firebaseRemoteNotificationsMngr.setLastIntentExtrasJSONString(remoteNotificationDataJSONStr);
            } else {
                _firebaseRemoteNotificationsMngr.setLastIntentExtrasJSONString(null);
                Log.i(LOG_TAG, "[FirebaseMessagingUnityActivity.onNewIntent] extras is null!");
            }
        } catch (Exception e) {
            _firebaseRemoteNotificationsMngr.setLastIntentExtrasJSONString(null);

            Log.e(LOG_TAG, String.format("[FirebaseMessagingUnityActivity.onNewIntent] Exception! %s, message=%s", e.getClass().getName(), e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Returns null if neither onCreate nor onNewIntent has run yet.
     */
    public Object getFirebaseRemoteNotificationsManager() {
        return _firebaseRemoteNotificationsMngr;
    }
}
