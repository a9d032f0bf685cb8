/*
 * Implemented by Unity's scripts: mouse buttons, window focus and pointer capture, from
 * SystemCursorController.
 */
package com.obtefen.systemcursor;

public interface ISystemCursorCallbacksHandler {
    void onLeftBtnPressed(boolean isPressed);

    void onRightBtnPressed(boolean isPressed);

    void onMiddleBtnPressed(boolean isPressed);

    void onWindowFocusChanged(boolean hasFocus);

    void onPointerCaptureChanged(boolean hasCapture);
}
