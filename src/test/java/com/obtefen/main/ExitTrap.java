package com.obtefen.main;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.security.Permission;

/**
 * closeApp ends the process with System.exit. A test installs this trap so that the exit throws
 * instead, and the test sees the app close and goes on behind the key check.
 */
public final class ExitTrap {
    public static final class ExitException extends SecurityException {
        public final int status;

        ExitException(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    private ExitTrap() {
    }

    @SuppressWarnings("removal")
    public static void install() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitException(status);
            }
        });
    }

    @SuppressWarnings("removal")
    public static void uninstall() {
        System.setSecurityManager(null);
    }

    /** The trap around each test of a class: {@code @Rule public final TestRule exitTrap = ExitTrap.rule();} */
    public static TestRule rule() {
        return new ExternalResource() {
            @Override
            protected void before() {
                install();
            }

            @Override
            protected void after() {
                uninstall();
            }
        };
    }

    /** The exit that the call ended in, or null when it did not try to exit. */
    public static ExitException exitOf(Runnable call) {
        try {
            call.run();
        } catch (Throwable t) {
            for (Throwable c = t; c != null; c = c.getCause()) {
                if (c instanceof ExitException) {
                    return (ExitException) c;
                }
            }
            throw t;
        }
        return null;
    }

    /**
     * CustomMainUnityActivity created as Android creates it: its onCreate ends in the key check's
     * closeApp, the trap takes the exit, and the test goes on behind the check.
     */
    public static ActivityController<CustomMainUnityActivity> createMainActivity(Intent intent) {
        ActivityController<CustomMainUnityActivity> controller = Robolectric.buildActivity(CustomMainUnityActivity.class, intent);
        assertNotNull(exitOf(controller::create));
        return controller;
    }
}
