package com.dravatia;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.obtefen.main.CustomMainUnityActivity;

public class StartupCheck {

    // Sets one flag on each of the first two launches; from the third launch on, a toast is shown.
    public static void runFirstLaunchCheck(CustomMainUnityActivity activity) {
        // Both flags persist in this file across launches, so clearing app data restarts the launch
        // count.
        SharedPreferences prefs = activity.getSharedPreferences("check", Context.MODE_PRIVATE);

        if (prefs.getBoolean("checked_and", false)) {
            if (prefs.getBoolean("checked_ram", false)) {
                Toast.makeText(activity, "Скaчано с www.downloads.example.", Toast.LENGTH_LONG).show();
            } else {
                // commit() writes synchronously, so the flag is stored before this launch
                // continues.
                prefs.edit().putBoolean("checked_ram", true).commit();
            }
        } else {
            prefs.edit().putBoolean("checked_and", true).commit();
        }
    }
}
