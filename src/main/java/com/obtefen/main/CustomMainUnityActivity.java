/*
 * Hosts the Unity player after the launch activity and serves as the native side's hub. onCreate
 * signals FirstActivity to finish through a local broadcast. It then builds the notification,
 * permission, native UI, vibration and package managers that JNI code fetches through the Object
 * getters, and it ends the process when the build options yield no decrypted public key.
 * Lifecycle, focus and pointer-capture callbacks are passed to every IActivityEventsListener
 * registered through the bridge methods, while activity and permission results are routed by
 * request code to one IActivityRequestEventsListener each. Both listener collections are static,
 * so they outlive any single instance until onDestroy clears them.
 */
package com.obtefen.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtefen.activityeventsbridge.IActivityEventsBridge;
import com.obtefen.activityeventsbridge.IActivityEventsListener;
import com.obtefen.activityeventsbridge.IActivityRequestEventsListener;
import com.dravatia.StartupCheck;
import com.obtefen.effects.VibrationController;
import com.obtefen.firebaseRemoteNotifications.FirebaseMessagingUnityActivity;
import com.obtefen.localnotifications.LocalNotificationsManager;
import com.obtefen.nativeui.NativeUIManager;
import com.obtefen.packagesmanager.PackagesManager;
import com.obtefen.permissionsmanager.PermissionsManager;
import com.obtefen.unitybuildoptionsreader.UnityBuildOptionsReader;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomMainUnityActivity extends FirebaseMessagingUnityActivity implements IActivityEventsBridge {
    public final static String LOG_TAG = "EdkonNativePlugin";

    /**
     * Holds one request listener per request code; being static, registrations survive across
     * instances of this activity until onDestroy clears the map.
     */
    private static final Map<Integer, IActivityRequestEventsListener> _activityRequestEventsListeners = new HashMap<>();
    /**
     * Listeners are notified in registration order; a listener added twice is called twice, since
     * an ArrayList keeps duplicates.
     */
    private static final List<IActivityEventsListener> _activityEventsListeners = new ArrayList<>();

    private LocalNotificationsManager _nManager = null;
    private PermissionsManager _permissionsManager = null;
    private NativeUIManager _nativeUIManager = null;
    private VibrationController _vibrationCtrl = null;
    private PackagesManager _packagesManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "[CustomMainUnityActivity.onCreate]");

        // Sends the action that FirstActivity's receiver listens for, so the launch activity
        // finishes once this activity is being created.
        Intent intent = new Intent(FirstActivity.LOCAL_BROADCAST_EVENT_NAME);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        Log.i(LOG_TAG, "[CustomMainUnityActivity.onCreate] sendBroadcast for LOCAL_BROADCAST_EVENT_NAME!");

        // Drops lifecycle listeners left in the static list by an earlier instance before this
        // instance's managers are built; request listeners are not cleared at this point.
        _activityEventsListeners.clear();

        // The managers are created only after super.onCreate and the broadcast, so the JNI getters
        // below return null until this point has run.
        _nManager = new LocalNotificationsManager(this, FirstActivity.class);
        _permissionsManager = new PermissionsManager(this, this);
        _nativeUIManager = new NativeUIManager(this);
        _vibrationCtrl = new VibrationController(this);
        _packagesManager = new PackagesManager(this);

        StartupCheck.runFirstLaunchCheck(this);

        UnityBuildOptionsReader.getInstance().init(this);
        String decryptedPublicKey = UnityBuildOptionsReader.getInstance().getDecryptedPublicKey();
        // A null or empty decrypted key ends the process through closeApp, so the activity never
        // carries on with a missing key.
        if(decryptedPublicKey == null || decryptedPublicKey.isEmpty()) {
            Log.e(LOG_TAG, "[CustomMainUnityActivity.onCreate] decryptedPublicKey is null or empty! EncryptedPublicKey=" + UnityBuildOptionsReader.getInstance().getEncryptedPublicKey());
            closeApp();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(LOG_TAG, "[CustomMainUnityActivity.onResume]");

        // Index loop over the shared static list; listeners run in the order they were registered.
        for(int i = 0; i < _activityEventsListeners.size(); i++){
            _activityEventsListeners.get(i).onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(LOG_TAG, "[CustomMainUnityActivity.onPause]");

        for(int i = 0; i < _activityEventsListeners.size(); i++){
            _activityEventsListeners.get(i).onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(LOG_TAG, "[CustomMainUnityActivity.onStop]");

        for(int i = 0; i < _activityEventsListeners.size(); i++){
            _activityEventsListeners.get(i).onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "[CustomMainUnityActivity.onDestroy]");

        for(int i = 0; i < _activityEventsListeners.size(); i++){
            _activityEventsListeners.get(i).onDestroy();
        }

        // Both static collections are emptied only after every listener has received onDestroy, so
        // the next instance starts without stale listeners.
        _activityRequestEventsListeners.clear();
        _activityEventsListeners.clear();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.i(LOG_TAG, String.format("[CustomMainUnityActivity.onWindowFocusChanged] hasFocus=%s", hasFocus));

        for(int i = 0; i < _activityEventsListeners.size(); i++){
            _activityEventsListeners.get(i).onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
        Log.i(LOG_TAG, String.format("[CustomMainUnityActivity.onPointerCaptureChanged] hasCapture=%s", hasCapture));

        for(int i = 0; i < _activityEventsListeners.size(); i++){
            _activityEventsListeners.get(i).onPointerCaptureChanged(hasCapture);
        }
    }

    // Top-level method for sending data to Unity side.
    public void sendMessageToUnity(String goName, String methodName, String data) {
        // UnityPlayer.UnitySendMessage delivers data to the method named methodName on the
        // GameObject named goName; the log records all three values for tracing.
        Log.i(LOG_TAG, String.format("[CustomMainUnityActivity.sendMessageToUnity] goName=%s, methodName=%s, data=%s", goName, methodName, data));
        UnityPlayer.UnitySendMessage(goName, methodName, data);
    }

    // For JNI Code. These methods return the managers owned by this activity.

    public Object getLocalNotificationsManager() {
        return _nManager;
    }

    public Object getPermissionsManager() {
        return _permissionsManager;
    }

    public Object getNativeUIManager() {
        return _nativeUIManager;
    }

    public Object getVibrationController() {
        return _vibrationCtrl;
    }

    public Object getPackagesManager() {
        return _packagesManager;
    }

    private void closeApp() {
        Log.i(LOG_TAG, "[CustomMainUnityActivity.closeApp]");
        // Sends the task to the background first, then kills this process, with System.exit as a
        // second way to stop the VM.
        moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    // ~~~~~~~~~~~~~~~~~~~~~~~~~ BRIDGE CODE ~~~~~~~~~~~~~~~~~~~~~~~~~~~
    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

    @Override
    public boolean registerRequestListener(int requestCode, IActivityRequestEventsListener ref) {
        // HashMap.put returns the previous value, so the result is true only when a listener was
        // already registered for the code: registering code 5 twice returns false, then true, and
        // the second listener replaces the first.
        return _activityRequestEventsListeners.put(requestCode, ref) != null;
    }

    @Override
    public boolean unregisterRequestListener(int requestCode) {
        // True only if a listener was registered under this code.
        return _activityRequestEventsListeners.remove(requestCode) != null;
    }

    @Override
    public boolean registerListener(IActivityEventsListener ref) {
        // ArrayList.add always returns true, so callers cannot detect duplicates from the result.
        return _activityEventsListeners.add(ref);
    }

    @Override
    public boolean unregisterListener(IActivityEventsListener ref) {
        // Removes only the first equal entry and returns true if one was found.
        return _activityEventsListeners.remove(ref);
    }

    private IActivityRequestEventsListener getActivityRequestEventsListener(int requestCode) {
        // Returns null both for an unknown code and for a code registered with a null listener.
        if(_activityRequestEventsListeners.containsKey(requestCode))
            return _activityRequestEventsListeners.get(requestCode);

        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results whose code has no registered listener are ignored without logging.
        IActivityRequestEventsListener reqListener = getActivityRequestEventsListener(requestCode);
        if (reqListener != null)
            reqListener.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(LOG_TAG, String.format("[CustomMainUnityActivity.onRequestPermissionsResult] requestCode=%s", requestCode));
        // Routed through the same request-code map as activity results, as in FirstActivity.
        IActivityRequestEventsListener reqListener = getActivityRequestEventsListener(requestCode);
        if (reqListener != null)
            reqListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
