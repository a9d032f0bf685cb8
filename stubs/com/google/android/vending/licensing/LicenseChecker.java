/*
 * Stand-in for Google Play's licence server client, which ObbManager asks before an expansion file
 * may be downloaded. That server can't be reached from here, so this stand-in always refuses:
 * every check ends in dontAllow. The public key it is handed would verify the server's answer.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.util.Log;

public class LicenseChecker {
    /**
     * The reason given with a refusal: the server did not license this app.
     */
    public static final int NOT_LICENSED = 0x0231;

    private final Context _context;

    public LicenseChecker(Context context, String base64PublicKey) {
        _context = context;
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        Log.i("LicenseChecker", String.format("[LicenseChecker.checkAccess] packageName=%s: no licence server here, refused", _context.getPackageName()));
        callback.dontAllow(NOT_LICENSED);
    }
}
