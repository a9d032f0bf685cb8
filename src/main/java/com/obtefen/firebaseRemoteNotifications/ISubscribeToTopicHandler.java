/*
 * Implemented by Unity's scripts: the outcome of FirebaseRemoteNotificationsManager.subscribeToTopic.
 */
package com.obtefen.firebaseRemoteNotifications;

public interface ISubscribeToTopicHandler {
    void OnSubscribeRequestCompleted(String topicName, boolean isSuccessful);
}
