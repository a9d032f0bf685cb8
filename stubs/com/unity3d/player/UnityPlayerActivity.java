/*
 * Stand-in for Unity's player activity, which the Unity engine ships and this project does not
 * rebuild. It is a plain Activity that makes itself UnityPlayer.currentActivity when created, and
 * puts a plain focusable View on screen, with focus, in the place of the engine's player view: the
 * two things of the engine's activity that the plug-in relies on. No engine runs behind it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        View playerView = new View(this);
        playerView.setFocusable(true);
        playerView.setFocusableInTouchMode(true);
        setContentView(playerView);
        playerView.requestFocus();
    }
}
