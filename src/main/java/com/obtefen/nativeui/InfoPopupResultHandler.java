/*
 * Implemented by Unity's scripts: the button pressed in a popup of NativeUIManager, with the
 * popup's request ID.
 */
package com.obtefen.nativeui;

public interface InfoPopupResultHandler {
    void onOKBtnClickedHandler(int requestID);

    void onNOBtnClickedHandler(int requestID);
}
