/*
 * Results that the activity gets for the request code a listener is registered under.
 */
package com.obtefen.activityeventsbridge;

import android.content.Intent;

public interface IActivityRequestEventsListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
