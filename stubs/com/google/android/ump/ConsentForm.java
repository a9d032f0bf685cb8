/*
 * Stand-in for the User Messaging Platform's consent form (see UserMessagingPlatform): only the
 * dismissed listener, since no form is ever shown here.
 */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
