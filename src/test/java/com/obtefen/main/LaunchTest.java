/*
 * Launches the app as the launcher would and checks FirstActivity in two ways. The full setup run
 * must end in closeApp, with exit status 0 and a log line. Separately, registered listeners must
 * hear only resume and stop across a whole lifecycle. Both tests rely on the ExitTrap rule turning
 * System.exit into an ExitException that exitOf can catch.
 */
package com.obtefen.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obtefen.activityeventsbridge.IActivityEventsListener;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Rule
    public final TestRule exitTrap = ExitTrap.rule();

    @Test
    public void launchWithShippedOptionsEndsInCloseApp() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The package's launch intent must resolve to FirstActivity, or the assertion below fails.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        assertEquals(FirstActivity.class.getName(), launch.getComponent().getClassName());

        // setup runs create, start and resume in turn; exitOf returns the ExitException found in
        // the thrown cause chain, or null if nothing tried to exit.
        ExitTrap.ExitException exit = ExitTrap.exitOf(() -> Robolectric.buildActivity(FirstActivity.class, launch).setup());
        assertNotNull(exit);
        assertEquals(0, exit.status);
        // The log must equal the exact text, not merely contain it, under the tag
        // "EdkonNativePlugin".
        assertTrue(ShadowLog.getLogsForTag("EdkonNativePlugin").stream().anyMatch(l -> l.msg.equals("[FirstActivity.closeApp]")));
    }

    @Test
    public void launchActivityTellsItsListenersResumeThenStop() {
        ActivityController<FirstActivity> controller = Robolectric.buildActivity(FirstActivity.class);
        // create alone already ends in an exit, which is absorbed; the controller is then driven
        // through the remaining lifecycle.
        assertNotNull(ExitTrap.exitOf(controller::create));
        List<String> events = new ArrayList<>();
        controller.get().registerListener(new IActivityEventsListener() {
            public void onResume() { events.add("resume"); }
            public void onPause() { events.add("pause"); }
            public void onStop() { events.add("stop"); }
            public void onDestroy() { events.add("destroy"); }
            public void onWindowFocusChanged(boolean hasFocus) { }
            public void onPointerCaptureChanged(boolean hasCapture) { }
        });

        controller.start().resume().pause().stop().destroy();
        // Of the four lifecycle steps, only resume and stop are expected to be forwarded; pause
        // and destroy must not reach the listener.
        assertEquals(List.of("resume", "stop"), events);
    }
}
