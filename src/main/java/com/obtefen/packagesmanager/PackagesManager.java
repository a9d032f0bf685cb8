/*
 * Installed-packages access for the game. CustomMainUnityActivity creates it and hands it to Unity
 * through getPackagesManager; nothing in this plug-in calls more than the constructor.
 */
package com.obtefen.packagesmanager;

import android.app.Activity;

public class PackagesManager {
    private final Activity _activity;

    public PackagesManager(Activity activity) {
        _activity = activity;
    }
}
