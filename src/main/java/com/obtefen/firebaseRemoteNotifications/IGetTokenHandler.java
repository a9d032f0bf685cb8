/*
 * Implemented by Unity's scripts: the token, or null, from FirebaseRemoteNotificationsManager.retrieveToken.
 */
package com.obtefen.firebaseRemoteNotifications;

public interface IGetTokenHandler {
    void OnTokenRequestCompleted(String token);
}
