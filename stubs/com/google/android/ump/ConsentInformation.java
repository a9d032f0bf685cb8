/*
 * Stand-in for the User Messaging Platform's consent information (see UserMessagingPlatform). The
 * consent status is kept in the app's SharedPreferences.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {
    private static final String PREFS_NAME = "com.google.android.ump.consent";
    private static final String STATUS_KEY = "consentStatus";

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private final SharedPreferences _prefs;

    ConsentInformation(Context context) {
        _prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public int getConsentStatus() {
        return _prefs.getInt(STATUS_KEY, ConsentStatus.UNKNOWN);
    }

    /**
     * With no consent server to ask, an unknown status becomes NOT_REQUIRED; a known one stays.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        if (getConsentStatus() == ConsentStatus.UNKNOWN) {
            _prefs.edit().putInt(STATUS_KEY, ConsentStatus.NOT_REQUIRED).apply();
        }
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public void reset() {
        _prefs.edit().clear().apply();
    }
}
