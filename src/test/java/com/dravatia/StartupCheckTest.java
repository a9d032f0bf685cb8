package com.dravatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obtefen.main.ExitTrap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupCheckTest {
    @Before
    public void setUp() {
        ExitTrap.install();
    }

    @After
    public void tearDown() {
        ExitTrap.uninstall();
    }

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
