/*
 * Checks that creating the main activity shows a toast only from its third creation on: two
 * launches leave the toast count at zero, and the third shows exactly one, with the expected
 * opening text.
 */
package com.dravatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obtefen.main.ExitTrap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupCheckTest {
    /**
     * Keeps the exit at the end of each startup from ending the test run.
     */
    @Rule
    public final TestRule exitTrap = ExitTrap.rule();

    @Test
    public void theToastShowsFromTheThirdLaunchOn() {
        ExitTrap.createMainActivity(new Intent());
        ExitTrap.createMainActivity(new Intent());
        assertEquals(0, ShadowToast.shownToastCount());

        ExitTrap.createMainActivity(new Intent());
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Скaчано"));
    }
}
