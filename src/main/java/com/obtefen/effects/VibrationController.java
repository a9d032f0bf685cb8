/*
 * Vibration for the game. CustomMainUnityActivity creates it and hands it to Unity through
 * getVibrationController; nothing in this plug-in calls more than the constructor.
 */
package com.obtefen.effects;

import android.app.Activity;

public class VibrationController {
    private final Activity _activity;

    public VibrationController(Activity activity) {
        _activity = activity;
    }
}
