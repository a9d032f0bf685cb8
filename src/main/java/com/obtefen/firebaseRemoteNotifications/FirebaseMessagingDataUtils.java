/*
 * Turns the data of a Firebase message into the JSON that is logged and the JSON that Unity reads:
 * one object of string keys and values (Dictionary<string, string> on the Unity side). A message
 * that arrives while the app runs gives its data map; a notification that opened the app gives the
 * extras of the launch intent, where the same data stands beside Firebase's own entries.
 */
package com.obtefen.firebaseRemoteNotifications;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseMessagingDataUtils {
    /**
     * Present in the extras of every intent that a Firebase notification opened.
     */
    private static final String EXTRA_MESSAGE_ID_KEY = "google.message_id";

    /**
     * Firebase's own entries in such extras, which RemoteMessage.getData leaves out too.
     */
    private static final String[] RESERVED_KEY_PREFIXES = {"google.", "gcm."};
    private static final String[] RESERVED_KEYS = {"from", "collapse_key", "message_type"};

    private FirebaseMessagingDataUtils() {
    }

    /**
     * For the log: the map as an indented JSON object.
     */
    public static String convertMapToJSONStr(Map<String, String> map) {
        return new GsonBuilder().setPrettyPrinting().create().toJson(map);
    }

    /**
     * The payload Unity reads: the map as one JSON object of string keys and values.
     */
    public static String convertMapToRemoteNotificationDataJSONStr(Map<String, String> map) {
        return new Gson().toJson(map);
    }

    /**
     * The data of the notification that opened the app, in the shape of
     * convertMapToRemoteNotificationDataJSONStr; an empty string when the extras are not from a
     * Firebase notification, so that nothing is saved for them.
     */
    public static String convertIntentExtrasToRemoteNotificationDataJSONStr(Bundle extras) {
        if (extras == null || !extras.containsKey(EXTRA_MESSAGE_ID_KEY)) {
            return "";
        }

        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            if (!isReservedKey(key)) {
                data.put(key, String.valueOf(extras.get(key)));
            }
        }
        return convertMapToRemoteNotificationDataJSONStr(data);
    }

    private static boolean isReservedKey(String key) {
        for (String prefix : RESERVED_KEY_PREFIXES) {
            if (key.startsWith(prefix)) {
                return true;
            }
        }
        for (String reservedKey : RESERVED_KEYS) {
            if (key.equals(reservedKey)) {
                return true;
            }
        }
        return false;
    }
}
