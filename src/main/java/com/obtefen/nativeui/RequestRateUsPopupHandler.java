/*
 * Implemented by Unity's scripts: the one outcome of NativeUIManager.requestRateUsPopup.
 */
package com.obtefen.nativeui;

public interface RequestRateUsPopupHandler {
    void onSuccess();

    void onFailure();
}
