/*
 * Keeps the most recent notification payload as a JSON string, both in memory and in
 * SharedPreferences, and wraps FirebaseMessaging calls for token retrieval and topic subscription.
 * Events from the messaging service enter through the two onFirebaseMessagingService methods and
 * go to one handler, which must be set beforehand or the events are only logged. Each asynchronous
 * call reports through the handler passed to it exactly once. That report carries the result on
 * success, and null or false when the task fails or the call throws before a listener is attached.
 * The stored payload survives a process restart until cleanLastIntentExtrasJSONString removes it.
 */
package com.obtefen.firebaseRemoteNotifications;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

public class FirebaseRemoteNotificationsManager {
    // Lastly sent remote notification data (Json-String of dictionary<string, string>)
    public static final String LastIntentExtrasJSONStringPrefsName = "LastIntentExtrasJSONStringPrefsName";
    public static final String LastIntentExtrasJSONStringPrefsKey = "LastIntentExtrasJSONStringPrefsKey";

    /**
     * Supplied by the owner and used for every read and write of the stored payload.
     */
    private final SharedPreferences _sharedPrefs;

    /**
     * In-memory copy. Null or empty counts as not cached, so the getter reloads it from
     * preferences.
     */
    private String _lastIntentExtrasJSONString;
    private IUpdateFromFirebaseMessagingServiceHandler _updateFromFirebaseMessagingServiceHandler;

    public FirebaseRemoteNotificationsManager(SharedPreferences sharedPrefs) {
        _sharedPrefs = sharedPrefs;
    }

    /**
     * Only one handler is kept: a later call replaces the earlier one, and null turns forwarding
     * off.
     */
    public void setUpdateFromFirebaseMessagingServiceHandler(IUpdateFromFirebaseMessagingServiceHandler handler) {
        _updateFromFirebaseMessagingServiceHandler = handler;
    }

    /**
     * Called from the activity's LiveData observer, so it runs on the main thread. With no handler
     * set, the event is dropped after logging.
     */
    public void onFirebaseMessagingServiceRemoteNotificationReceived(String remoteNotificationDataJSONStr) {
        if (_updateFromFirebaseMessagingServiceHandler != null) {
            _updateFromFirebaseMessagingServiceHandler.OnRemoteNotificationReceived(remoteNotificationDataJSONStr);
        } else
            Log.e(CustomFirebaseMessagingService.LOG_TAG, "[FirebaseRemoteNotificationsManager.onFirebaseMessagingServiceRemoteNotificationReceived RemoteNotificationDataJSONStrLiveData.onChanged] _updateFromFirebaseMessagingServiceHandler is null!");
    }

    public void onFirebaseMessagingServiceTokenUpdate(String token) {
        if (_updateFromFirebaseMessagingServiceHandler != null) {
            _updateFromFirebaseMessagingServiceHandler.OnTokenReceived(token);
        } else
            Log.e(CustomFirebaseMessagingService.LOG_TAG, "[FirebaseRemoteNotificationsManager.onFirebaseMessagingServiceTokenUpdate TokenLiveData.onChanged] _updateFromFirebaseMessagingServiceHandler is null!");
    }

    /**
     * Completion listeners on Firebase Tasks run on the main thread by default, so the handler is
     * called there, unless getInstance or getToken throws and the catch below reports instead.
     */
    public void retrieveToken(IGetTokenHandler handler) {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    Exception exception = task.getException();
                    if (exception != null)
                        Log.e(CustomFirebaseMessagingService.LOG_TAG, String.format("[FirebaseRemoteNotificationsManager.retrieveToken OnCompleteListener] Failed to get token! Exception=%s, Msg=%s", exception.getClass().getName(), exception.getMessage()));
                    else
                        Log.e(CustomFirebaseMessagingService.LOG_TAG, "[FirebaseRemoteNotificationsManager.retrieveToken OnCompleteListener] Failed to get token!");
                    // A failed task always reports null, whether or not it carries an exception.
                    handler.OnTokenRequestCompleted(null);
                    return;
                } else {
                    // Get new registration token
                    String token = task.getResult();
                    Log.i(CustomFirebaseMessagingService.LOG_TAG, "[FirebaseRemoteNotificationsManager.retrieveToken OnCompleteListener] token=" + token);
                    handler.OnTokenRequestCompleted(token);
                }
            });
        } catch (Exception e) {
            Log.e(CustomFirebaseMessagingService.LOG_TAG, String.format("[FirebaseRemoteNotificationsManager.retrieveToken] Exception! %s, message=%s", e.getClass().getName(), e.getMessage()));
            e.printStackTrace();
            handler.OnTokenRequestCompleted(null);
        }
    }

    /**
     * The same topicName is passed back to the handler, so one handler can tell several pending
     * requests apart. True is reported only when the task completes successfully.
     */
    public void subscribeToTopic(String topicName, ISubscribeToTopicHandler handler) {
        try {
            FirebaseMessaging
                    .getInstance()
                    .subscribeToTopic(topicName)
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            Exception exception = task.getException();
                            if (exception != null)
                                Log.e(CustomFirebaseMessagingService.LOG_TAG, String.format("[FirebaseRemoteNotificationsManager.subscribeToTopic OnCompleteListener] Failed to subscribe to topic '%s'! Exception=%s, Msg=%s", topicName, exception.getClass().getName(), exception.getMessage()));
                            else
                                Log.e(CustomFirebaseMessagingService.LOG_TAG, String.format("[FirebaseRemoteNotificationsManager.subscribeToTopic OnCompleteListener] Failed to subscribe to topic '%s'!", topicName));
                            handler.OnSubscribeRequestCompleted(topicName, false);
                            return;
                        } else {
                            Log.i(CustomFirebaseMessagingService.LOG_TAG, String.format("[FirebaseRemoteNotificationsManager.subscribeToTopic OnCompleteListener] Subscribed to topic '%s'!", topicName));
                            handler.OnSubscribeRequestCompleted(topicName, true);
                        }
                    });
        } catch (Exception e) {
            Log.e(CustomFirebaseMessagingService.LOG_TAG, String.format("[FirebaseRemoteNotificationsManager.subscribeToTopic] Exception! %s, message=%s", e.getClass().getName(), e.getMessage()));
            e.printStackTrace();
            handler.OnSubscribeRequestCompleted(topicName, false);
        }
    }

    /**
     * Mirrors subscribeToTopic: it reports false both for a failed task and for an exception
     * thrown before the listener was attached.
     */
    public void unsubscribeFromTopic(String topicName, IUnsubscribeFromTopicHandler handler) {
        try {
            FirebaseMessaging
                    .getInstance()
                    .unsubscribeFromTopic(topicName)
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            Exception exception = task.getException();
                            if (exception != null)
                                Log.e(CustomFirebaseMessagingService.LOG_TAG, String.format("[FirebaseRemoteNotificationsManager.unsubscribeFromTopic OnCompleteListener] Failed to unsubscribe from topic '%s'! Exception=%s, Msg=%s", topicName, exception.getClass().getName(), exception.getMessage()));
                            else
                                Log.e(CustomFirebaseMessagingService.LOG_TAG, String.format("[FirebaseRemoteNotificationsManager.unsubscribeFromTopic OnCompleteListener] Failed to unsubscribe from topic '%s'!", topicName));
                            handler.OnUnsubscribeRequestCompleted(topicName, false);
                            return;
                        } else {
                            Log.i(CustomFirebaseMessagingService.LOG_TAG, String.format("[FirebaseRemoteNotificationsManager.unsubscribeFromTopic OnCompleteListener] Unsubscribed from topic '%s'!", topicName));
                            handler.OnUnsubscribeRequestCompleted(topicName, true);
                        }
                    });
        } catch (Exception e) {
            Log.e(CustomFirebaseMessagingService.LOG_TAG, String.format("[FirebaseRemoteNotificationsManager.unsubscribeFromTopic] Exception! %s, message=%s", e.getClass().getName(), e.getMessage()));
            e.printStackTrace();
            handler.OnUnsubscribeRequestCompleted(topicName, false);
        }
    }

    /**
     * Unlike passing null to the setter, this also removes the saved entry, so a later getter call
     * returns an empty string instead of the old payload.
     */
    public void cleanLastIntentExtrasJSONString() {
        try {
            _lastIntentExtrasJSONString = null;

            SharedPreferences.Editor editor = _sharedPrefs.edit();
            editor.remove(LastIntentExtrasJSONStringPrefsKey);
            // apply writes asynchronously, but the in-memory field is already null, so reads in
            // this process see the cleared state at once.
            editor.apply();

            Log.i(CustomFirebaseMessagingService.LOG_TAG, "[FirebaseRemoteNotificationsManager.cleanLastIntentExtrasJSONString]");
        } catch (Exception e) {
            Log.e(CustomFirebaseMessagingService.LOG_TAG, String.format("[FirebaseRemoteNotificationsManager.cleanLastIntentExtrasJSONString] Exception! %s, message=%s", e.getClass().getName(), e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Checks the cache first and preferences second. A null or empty field triggers a reload, and
     * an absent key yields an empty string, which is then cached. For example, if a payload was
     * saved and the setter was later called with null, this returns the saved payload rather than
     * null. Null comes back only when an exception is caught.
     */
    public String getLastIntentExtrasJSONString() {
        try {
            if (_lastIntentExtrasJSONString == null || _lastIntentExtrasJSONString.isEmpty()) {
                _lastIntentExtrasJSONString = _sharedPrefs.getString(LastIntentExtrasJSONStringPrefsKey, "");
                Log.i(CustomFirebaseMessagingService.LOG_TAG, "[FirebaseRemoteNotificationsManager.getLastIntentExtrasJSONString] Has been taken from prefs. lastIntentExtrasJSONString=\n" + _lastIntentExtrasJSONString);
            }
            return _lastIntentExtrasJSONString;
        } catch (Exception e) {
            Log.e(CustomFirebaseMessagingService.LOG_TAG, String.format("[FirebaseRemoteNotificationsManager.getLastIntentExtrasJSONString] Exception! %s, message=%s", e.getClass().getName(), e.getMessage()));
            e.printStackTrace();
        }
        return null;
    }

    public void setLastIntentExtrasJSONString(String remoteNotificationDataJSONStr) {
        try {
            _lastIntentExtrasJSONString = remoteNotificationDataJSONStr;
            Log.i(CustomFirebaseMessagingService.LOG_TAG, "[FirebaseRemoteNotificationsManager.setLastIntentExtrasJSONString] lastIntentExtrasJSONString=\n" + _lastIntentExtrasJSONString);

            // Null and empty values are never persisted, so they cannot overwrite a payload saved
            // earlier.
            if (_lastIntentExtrasJSONString == null || _lastIntentExtrasJSONString.isEmpty()) {
                return;
            }

            SharedPreferences.Editor editor = _sharedPrefs.edit();
            editor.putString(LastIntentExtrasJSONStringPrefsKey, _lastIntentExtrasJSONString);
            // apply queues the write and returns without waiting for the disk.
            editor.apply();

            Log.i(CustomFirebaseMessagingService.LOG_TAG, "[FirebaseRemoteNotificationsManager.setLastIntentExtrasJSONString] lastIntentExtrasJSONString has been saved to prefs");
        } catch (Exception e) {
            Log.e(CustomFirebaseMessagingService.LOG_TAG, String.format("[FirebaseRemoteNotificationsManager.setLastIntentExtrasJSONString] Exception! %s, message=%s", e.getClass().getName(), e.getMessage()));
            e.printStackTrace();
        }
    }
}
