/*
 * Stand-in for the licence server client's callback (see LicenseChecker). The stand-in only ever
 * refuses, so the refusal is the one answer it has.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void dontAllow(int reason);
}
