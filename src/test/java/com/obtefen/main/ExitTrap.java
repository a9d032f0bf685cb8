package com.obtefen.main;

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
}
