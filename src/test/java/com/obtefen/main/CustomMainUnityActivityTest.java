/*
 * Drives CustomMainUnityActivity, created through ExitTrap so the System.exit its onCreate ends in
 * is absorbed. It checks that lifecycle calls, focus and pointer-capture changes, activity and
 * permission results, and Unity messages reach what is registered on the activity. Every callback
 * appends a string to one list, so each assertion checks both which callbacks ran and their order.
 */
package com.obtefen.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obtefen.activityeventsbridge.IActivityEventsListener;
import com.obtefen.activityeventsbridge.IActivityRequestEventsListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomMainUnityActivityTest {
    /**
     * Installs the exit trap before each test and removes it afterwards, so the exit during create
     * throws instead of ending the test run.
     */
    @Rule
    public final TestRule exitTrap = ExitTrap.rule();

    /**
     * A fresh list for each test, since JUnit builds a new test object per method; both listener
     * factories write to it.
     */
    private final List<String> _events = new ArrayList<>();

    private IActivityEventsListener listener() {
        return new IActivityEventsListener() {
            public void onResume() { _events.add("resume"); }
            public void onPause() { _events.add("pause"); }
            public void onStop() { _events.add("stop"); }
            public void onDestroy() { _events.add("destroy"); }
            public void onWindowFocusChanged(boolean hasFocus) { _events.add("focus " + hasFocus); }
            public void onPointerCaptureChanged(boolean hasCapture) { _events.add("capture " + hasCapture); }
        };
    }

    /**
     * The name prefix shows which registered listener got a result; the permission entry records
     * only the first permission in the array.
     */
    private IActivityRequestEventsListener requestListener(String name) {
        return new IActivityRequestEventsListener() {
            public void onActivityResult(int requestCode, int resultCode, Intent data) { _events.add(name + " result " + requestCode + " " + resultCode); }
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { _events.add(name + " permission " + requestCode + " " + permissions[0]); }
        };
    }

    @Test
    public void managersAndLifecycleReachListeners() {
        ActivityController<CustomMainUnityActivity> controller = ExitTrap.createMainActivity(new Intent());
        CustomMainUnityActivity activity = controller.get();

        activity.registerListener(listener());
        // The listener interface has no start callback, so start adds no entry; the first entry
        // comes from resume.
        controller.start().resume();
        activity.onWindowFocusChanged(true);
        activity.onPointerCaptureChanged(true);
        controller.pause().stop().destroy();
        // The expected order follows the calls exactly: resume, the two direct calls, then pause,
        // stop and destroy.
        assertEquals(List.of("resume", "focus true", "capture true", "pause", "stop", "destroy"), _events);
    }

    @Test
    public void resultsReachOnlyTheListenerOfTheirCode() {
        CustomMainUnityActivity activity = ExitTrap.createMainActivity(new Intent()).get();
        // Registering the first listener, under code 7, is expected to return false.
        assertTrue(!activity.registerRequestListener(7, requestListener("seven")));
        activity.registerRequestListener(8, requestListener("eight"));

        activity.onActivityResult(7, 1, null);
        activity.onRequestPermissionsResult(8, new String[]{"p"}, new int[]{0});
        // No listener is registered for code 9, so this result must add nothing; the expected list
        // holds only the two matched entries.
        activity.onActivityResult(9, 1, null);
        assertEquals(List.of("seven result 7 1", "eight permission 8 p"), _events);
    }

    @Test
    public void sendMessageToUnityReachesUnityPlayer() {
        CustomMainUnityActivity activity = ExitTrap.createMainActivity(new Intent()).get();
        activity.sendMessageToUnity("GameObject", "Method", "data");
        // The call is judged from the "Unity" log tag: some entry must contain all three arguments
        // in this exact format.
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(l -> l.msg.contains("goName=GameObject, methodName=Method, data=data")));
    }
}
