/*
 * Implemented by Unity's scripts: what the messaging service receives, forwarded by
 * FirebaseRemoteNotificationsManager.
 */
package com.obtefen.firebaseRemoteNotifications;

public interface IUpdateFromFirebaseMessagingServiceHandler {
    void OnRemoteNotificationReceived(String remoteNotificationDataJSONStr);

    void OnTokenReceived(String token);
}
