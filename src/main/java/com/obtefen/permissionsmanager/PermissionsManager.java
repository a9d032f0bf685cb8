/*
 * Asks Android for one permission at a time on behalf of Unity's scripts. A permission already
 * granted is answered at once; otherwise the answer comes back through the activity events
 * bridge, under this manager's own request code, and goes to the handler given for that
 * permission.
 */
package com.obtefen.permissionsmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.bravoto.pentagamesnative.permissionsManager.PermissionRequestHandler;
import com.obtefen.activityeventsbridge.IActivityEventsBridge;
import com.obtefen.activityeventsbridge.IActivityRequestEventsListener;

import java.util.HashMap;
import java.util.Map;

public class PermissionsManager implements IActivityRequestEventsListener {
    public static final String LOG_TAG = "EdkonNativePlugin";

    public static final int PERMISSION_REQUEST_CODE = 2002;

    private final Activity _activity;
    /**
     * Handlers waiting for Android's answer, by permission; a new request for the same permission
     * replaces the waiting handler.
     */
    private final Map<String, PermissionRequestHandler> _pendingHandlers = new HashMap<>();

    public PermissionsManager(Activity activity, IActivityEventsBridge activityEventsBridge) {
        _activity = activity;
        activityEventsBridge.registerRequestListener(PERMISSION_REQUEST_CODE, this);
    }

    public void requestPermission(String permission, PermissionRequestHandler handler) {
        if (_activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            Log.i(LOG_TAG, String.format("[PermissionsManager.requestPermission] %s is already granted", permission));
            handler.onPermissionRequestResponseReceived(permission, true);
            return;
        }

        Log.i(LOG_TAG, String.format("[PermissionsManager.requestPermission] Requesting %s", permission));
        _pendingHandlers.put(permission, handler);
        _activity.requestPermissions(new String[]{permission}, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            boolean isGranted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            Log.i(LOG_TAG, String.format("[PermissionsManager.onRequestPermissionsResult] permission=%s, isGranted=%s", permissions[i], isGranted));

            PermissionRequestHandler handler = _pendingHandlers.remove(permissions[i]);
            if (handler != null) {
                handler.onPermissionRequestResponseReceived(permissions[i], isGranted);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
