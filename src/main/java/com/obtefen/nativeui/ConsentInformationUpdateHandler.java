/*
 * Implemented by Unity's scripts: the one outcome of NativeUIManager.requestConsentInformationForm.
 */
package com.obtefen.nativeui;

public interface ConsentInformationUpdateHandler {
    void onRequestConsentError(int errorCode, String errorMsg);

    void onLoadAndShowConsentFormError(int errorCode, String errorMsg);

    void onConsentFormDismissed();
}
