/*
 * Receives Firebase Cloud Messaging callbacks and republishes them through two process-wide
 * LiveData fields that the activity observes on the main thread. A message with a data payload has
 * that payload converted to a JSON string and posted. A refreshed registration token is posted as
 * is. The notification block is only logged, and a message whose data map is empty posts nothing,
 * so observers hear only about data-bearing messages.
 */
package com.obtefen.firebaseRemoteNotifications;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {
    public static final String LOG_TAG = "EdkonNativePlugin";

    /**
     * Static, so the service and any activity in the same process share one holder. It keeps only
     * the latest value, and an observer that becomes active later still receives it.
     */
    public static final MutableLiveData<String> RemoteNotificationDataJSONStrLiveData = new MutableLiveData<>();
    public static final MutableLiveData<String> TokenLiveData = new MutableLiveData<>();

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        try {
            Log.i(LOG_TAG, String.format("[CustomFirebaseMessagingService.onMessageReceived] messageId=%s, messageType=%s",
                    message.getMessageId(), message.getMessageType()));

            RemoteMessage.Notification notification = message.getNotification();
            if (notification != null) {
                Log.i(LOG_TAG, String.format("[CustomFirebaseMessagingService.onMessageReceived] RemoteMessage.Notification:title=%s, body=%s, clickAction=%s",
                        notification.getTitle(), notification.getBody(), notification.getClickAction()));
            } else
                Log.i(LOG_TAG, "[CustomFirebaseMessagingService.onMessageReceived] RemoteMessage.Notification is null!");

            final Map<String, String> data = message.getData();
            if (!data.isEmpty()) {
                // This conversion feeds only the log line; the value actually published comes from
                // the separate conversion below.
                final String jsonStr = FirebaseMessagingDataUtils.convertMapToJSONStr(data);
                Log.i(LOG_TAG, "[CustomFirebaseMessagingService.onMessageReceived] RemoteMessage data: jsonStr=\n" + jsonStr);

                final String remoteNotificationDataJSONStr = FirebaseMessagingDataUtils.convertMapToRemoteNotificationDataJSONStr(data);
                // postValue rather than setValue because this callback does not run on the main
                // thread. Several posts made before the main thread runs collapse into the last
                // one.
                RemoteNotificationDataJSONStrLiveData.postValue(remoteNotificationDataJSONStr);
            } else
                Log.i(LOG_TAG, "[CustomFirebaseMessagingService.onMessageReceived] RemoteMessage data is empty!");
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("[CustomFirebaseMessagingService.onMessageReceived] Exception! %s, message=%s", e.getClass().getName(), e.getMessage()));
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        try {
            TokenLiveData.postValue(token);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("[CustomFirebaseMessagingService.onNewToken] Exception! %s, message=%s", e.getClass().getName(), e.getMessage()));
            e.printStackTrace();
        }
    }
}
