/*
 * Plays the part of Unity's scripts, the host of the plug-in classes, and no more. Behind the key
 * check, which stays in force (the activity's onCreate still ends in closeApp; the exit is caught so
 * that the scripts' part can follow), it takes CustomMainUnityActivity as the activity Unity hands
 * its scripts, creates or takes each plug-in class as the scripts do, calls one thing of each and
 * prints what comes back. Run by the README's example command.
 */
package com.obtefen.run;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.obtefen.assetDelivery.AssetDeliveryController;
import com.obtefen.assetDelivery.IAssetPackStateResponse;
import com.obtefen.firebaseRemoteNotifications.FirebaseRemoteNotificationsManager;
import com.obtefen.googleBillingSystem.GoogleBillingController;
import com.obtefen.localnotifications.LocalNotificationsManager;
import com.obtefen.main.CustomMainUnityActivity;
import com.obtefen.main.ExitTrap;
import com.obtefen.nativeui.NativeUIManager;
import com.obtefen.permissionsmanager.PermissionsManager;
import com.obtefen.playAgeSignals.PlayAgeSignals;
import com.obtefen.playAgeSignals.PlayAgeSignalsResponseHandler;
import com.obtefen.playIntegrity.PlayIntegrity;
import com.obtefen.playIntegrity.PrepareIntegrityTokenResponseHandler;
import com.obtefen.systemcursor.SystemCursorController;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs as a Robolectric test so that the framework, resources and main looper are simulated; main
 * hands it to JUnitCore so it can also start from a command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptsExample {
    /**
     * Runs play through JUnit outside a test task, prints each failure's trace and exits with 0
     * only when the run succeeded, so the command's status tells whether it passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(UnityScriptsExample.class);
        result.getFailures().forEach(failure -> System.out.println("[Example] Failed: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Each line of output goes through here as the call that was made, then what came back or a
     * short description of it.
     */
    private static void print(String what, Object result) {
        System.out.println("[Example] " + what + " -> " + result);
    }

    /**
     * Runs the tasks queued on the simulated main looper; the asynchronous answers below, such as
     * asset-pack state and age signals, reach their callbacks only after this.
     */
    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void play() throws InterruptedException {
        // Installed before the activity is created, so the exit at the end of creation is caught
        // instead of ending the JVM; uninstall at the end of play undoes it.
        ExitTrap.install();
        // Only creation happens here; start, resume and visible are driven next, so the activity
        // reaches the running state the scripts expect.
        ActivityController<CustomMainUnityActivity> controller = ExitTrap.createMainActivity(new Intent());
        print("CustomMainUnityActivity.onCreate", "closeApp, the key check is in force");
        CustomMainUnityActivity activity = controller.start().resume().visible().get();

        activity.sendMessageToUnity("NativeBridge", "OnNativeReady", "hello");
        print("sendMessageToUnity(NativeBridge, OnNativeReady, hello)", "sent to UnityPlayer");

        LocalNotificationsManager notifications = (LocalNotificationsManager) activity.getLocalNotificationsManager();
        // The printed time is read back from Robolectric's AlarmManager, so it shows what the
        // manager actually scheduled, not only what was asked.
        notifications.scheduleSimpleNotification(1, "Come back", "Your reward is waiting", "rewards", 3600, 0, System.currentTimeMillis());
        print("scheduleSimpleNotification(1, delay 3600 s)", "next alarm at "
                + Shadows.shadowOf(activity.getSystemService(android.app.AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs());

        ((PermissionsManager) activity.getPermissionsManager()).requestPermission(Manifest.permission.POST_NOTIFICATIONS,
                (permission, response) -> print("requestPermission(" + permission + ")", response));
        // The permission is not granted on this device, so PermissionsManager keeps the lambda as
        // pending and calls requestPermissions; nothing answers here, so the lambda prints nothing
        // and the last requested permission shows what was asked.
        print("requestPermission(POST_NOTIFICATIONS)", "asked Android: " + Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        ((NativeUIManager) activity.getNativeUIManager()).showToast("Saved!", Toast.LENGTH_SHORT);
        // ShadowToast records each toast as it is shown, so its text can be read back without a
        // real window.
        print("showToast(Saved!)", "toast shown: " + ShadowToast.getTextOfLatestToast());

        print("getVibrationController()", activity.getVibrationController());
        print("getPackagesManager()", activity.getPackagesManager());
        // Quoted so that an empty value shows as '' rather than as nothing.
        print("getLastIntentExtrasJSONString()", "'" + ((FirebaseRemoteNotificationsManager) activity.getFirebaseRemoteNotificationsManager()).getLastIntentExtrasJSONString() + "'");

        // Created directly, as the scripts do, rather than taken from the activity; the activity
        // fills both parameters.
        GoogleBillingController billing = new GoogleBillingController(activity, activity);
        print("GoogleBillingController.createBillingClient()", billing.createBillingClient());

        // The state arrives through this callback only after the main looper runs, which is why
        // idle() follows.
        new AssetDeliveryController(activity).getAssetPacksStates("level1", new IAssetPackStateResponse() {
            public void onSuccess(String name, int errorCode, int status, long downloaded, long total, int percent, String available, String installed, int update) {
                print("getAssetPacksStates(level1)", "status=" + status + ", errorCode=" + errorCode + ", bytes=" + total);
            }

            public void onFailure(String name, String message, int errorCode) {
                print("getAssetPacksStates(level1)", "failure " + errorCode + ": " + message);
            }
        });
        idle();

        // Robolectric's getCurrentFocus does not follow focus: told here, as the window system
        // would, that the engine's player view has it.
        Shadows.shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
        // Created after focus is set, because the print reads the pointer icon back from the view
        // set as current focus.
        SystemCursorController cursor = new SystemCursorController(activity, activity);
        cursor.lockPointer();
        cursor.updateCursorIcon();
        print("SystemCursorController.lockPointer(), updateCursorIcon()", "pointer icon of the focused view: "
                + activity.getCurrentFocus().getPointerIcon());

        // Answered on the main looper, hence the idle() after it; the three callbacks cover
        // success, failure and the case where no check is needed.
        new PlayAgeSignals(activity).request(new PlayAgeSignalsResponseHandler() {
            public void onVerificationSuccess(int status, int ageLower, int ageUpper, String installID) {
                print("PlayAgeSignals.request()", "status " + status);
            }

            public void onVerificationFailure(int errorCode, String message) {
                print("PlayAgeSignals.request()", "failure " + errorCode);
            }

            public void onVerificationNotRequired() {
                print("PlayAgeSignals.request()", "not required");
            }
        });
        idle();

        // A device without the Play Store refuses the binding to its integrity service.
        Shadows.shadowOf(activity.getApplication()).declareActionUnbindable("com.google.android.play.core.expressintegrityservice.BIND_EXPRESS_INTEGRITY_SERVICE");
        // A one-element array, because the anonymous handler can only change state through an
        // effectively final local; either callback sets it to end the wait below.
        boolean[] answered = {false};
        new PlayIntegrity(activity).prepareIntegrityToken(new PrepareIntegrityTokenResponseHandler() {
            public void onSuccess() {
                answered[0] = true;
                print("PlayIntegrity.prepareIntegrityToken()", "prepared");
            }

            public void onFailure(int errorCode, String message) {
                answered[0] = true;
                print("PlayIntegrity.prepareIntegrityToken()", "failure " + errorCode + ": " + message);
            }
        });
        // The library binds on a thread of its own, then answers on the main thread.
        for (int wait = 0; wait < 100 && !answered[0]; wait++) {
            // Waits at most 100 rounds of 50 ms, about 5 s, and runs the main looper each round,
            // because that is where the answer is delivered.
            Thread.sleep(50);
            idle();
        }
        // Restores normal exit behaviour for whatever runs after this test.
        ExitTrap.uninstall();
    }
}
