/*
 * Lifecycle, focus and pointer-capture events of the activity a listener is registered with.
 */
package com.obtefen.activityeventsbridge;

public interface IActivityEventsListener {
    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onWindowFocusChanged(boolean hasFocus);

    void onPointerCaptureChanged(boolean hasCapture);
}
