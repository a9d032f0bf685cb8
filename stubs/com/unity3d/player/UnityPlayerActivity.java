/*
 * Stand-in for Unity's player activity, which the Unity engine ships and this project does not
 * rebuild. It is a plain Activity that makes itself UnityPlayer.currentActivity when created, the
 * one thing of the engine's activity that the plug-in relies on. No engine runs behind it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
