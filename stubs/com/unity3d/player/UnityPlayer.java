/*
 * Stand-in for Unity's UnityPlayer, which the Unity engine ships and this project does not
 * rebuild. It holds the current activity and logs each message that the plug-in sends to the
 * engine's scripts, since no engine runs here to receive it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String goName, String methodName, String data) {
        Log.i("Unity", String.format("[UnityPlayer.UnitySendMessage] goName=%s, methodName=%s, data=%s", goName, methodName, data));
    }
}
