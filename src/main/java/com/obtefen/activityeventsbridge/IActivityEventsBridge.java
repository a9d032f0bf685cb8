/*
 * Implemented by the activities that hand their events on: FirstActivity and
 * CustomMainUnityActivity. A request listener gets the activity and permission results of its own
 * request code; a listener gets the lifecycle, focus and pointer-capture events.
 */
package com.obtefen.activityeventsbridge;

public interface IActivityEventsBridge {
    boolean registerRequestListener(int requestCode, IActivityRequestEventsListener ref);

    boolean unregisterRequestListener(int requestCode);

    boolean registerListener(IActivityEventsListener ref);

    boolean unregisterListener(IActivityEventsListener ref);
}
