/*
 * Starts the app as Android does, on Robolectric as the device: the launcher activity named in
 * the manifest is created with the launch intent, over the shipped resources and assets, and the
 * plug-in's log lines are shown. Run by the README's start command.
 */
package com.obtefen.run;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Set when the launch returns, so that only an exit made by the app itself is reported as one. */
    private static volatile boolean _launchReturned;

    public static void main(String[] args) {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (!_launchReturned) {
                System.out.println("[Start] The app ended its process (closeApp: System.exit).");
            }
        }));
        Result result = JUnitCore.runClasses(Start.class);
        _launchReturned = true;
        result.getFailures().forEach(failure -> System.out.println("[Start] The launch failed: " + failure.getTrace()));
        System.out.println("[Start] The launch ran without closing the app.");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("[Start] Launching " + launchIntent.getComponent().getClassName());

        Class<? extends Activity> launcher = Class.forName(launchIntent.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(launcher, launchIntent).setup();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
