/*
 * Stand-in for the User Messaging Platform, Google's ad-consent service, which is not served here.
 * It keeps the app's consent state on the device and has no consent form to show: no consent
 * server can be reached to require one. Only the members that NativeUIManager calls are here.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    /**
     * A form is required only where a consent server asks for one; none can be reached here, so no
     * form is shown and the flow ends dismissed with no error.
     */
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
