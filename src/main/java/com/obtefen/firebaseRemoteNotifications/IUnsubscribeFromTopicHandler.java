/*
 * Implemented by Unity's scripts: the outcome of FirebaseRemoteNotificationsManager.unsubscribeFromTopic.
 */
package com.obtefen.firebaseRemoteNotifications;

public interface IUnsubscribeFromTopicHandler {
    void OnUnsubscribeRequestCompleted(String topicName, boolean isSuccessful);
}
