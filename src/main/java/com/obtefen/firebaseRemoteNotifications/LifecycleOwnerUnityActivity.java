/*
 * Base Unity activity that is its own LifecycleOwner, so LiveData and other lifecycle-aware
 * components can observe it. Each Android callback moves a LifecycleRegistry to the matching
 * state: CREATED, STARTED and RESUMED on the way up, then STARTED, CREATED and DESTROYED on the
 * way down. A subclass can register LiveData observers in onCreate before calling super, because
 * registering only needs the registry not to be destroyed yet. It also offers a way to relaunch
 * the app in a new process.
 */
package com.obtefen.firebaseRemoteNotifications;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class LifecycleOwnerUnityActivity extends UnityPlayerActivity implements LifecycleOwner {
    public static final String LOG_TAG = "EdkonNativePlugin";

    /**
     * Created at construction with this activity as owner, so its state stays INITIALIZED until
     * onCreate runs.
     */
    private final LifecycleRegistry _lifecycleRegistry = new LifecycleRegistry(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Set before super.onCreate, so anything created during Unity's startup already sees
            // CREATED.
            _lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("[LifecycleOwnerUnityActivity.onCreate] Exception! %s, message=%s", e.getClass().getName(), e.getMessage()));
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Set after super.onStart, so LiveData observers become active and receive pending
            // values only once the activity has started.
            _lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("[LifecycleOwnerUnityActivity.onStart] Exception! %s, message=%s", e.getClass().getName(), e.getMessage()));
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            _lifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("[LifecycleOwnerUnityActivity.onResume] Exception! %s, message=%s", e.getClass().getName(), e.getMessage()));
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Pausing steps back only to STARTED, so LiveData observers stay active while the
            // activity is paused and stop only at onStop.
            _lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("[LifecycleOwnerUnityActivity.onPause] Exception! %s, message=%s", e.getClass().getName(), e.getMessage()));
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            _lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("[LifecycleOwnerUnityActivity.onStop] Exception! %s, message=%s", e.getClass().getName(), e.getMessage()));
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Moving to DESTROYED makes LiveData drop observers bound to this owner, so the
            // subclass's observers need no manual removal.
            _lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("[LifecycleOwnerUnityActivity.onDestroy] Exception! %s, message=%s", e.getClass().getName(), e.getMessage()));
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return _lifecycleRegistry;
    }

    /**
     * Works on UnityPlayer.currentActivity, not necessarily this instance. It starts the package's
     * launch intent in a new task that clears the old one, finishes the activity, then kills the
     * current process. It returns false when the package has no launch intent or when a step
     * throws.
     */
    public boolean tryRestartActivity() {
        Log.i(LOG_TAG, "[LifecycleOwnerUnityActivity.tryRestartActivity]");
        try {
            Activity currentActivity = UnityPlayer.currentActivity;
            // Relaunch the app in a fresh task, then kill the current process
            PackageManager pm = currentActivity.getPackageManager();
            String bundleID = currentActivity.getPackageName();
            @SuppressLint("QueryPermissionsNeeded") Intent intent = pm.getLaunchIntentForPackage(bundleID);
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                currentActivity.startActivity(intent);
                currentActivity.finish();
                android.os.Process.killProcess(android.os.Process.myPid());

                return true;
            } else
                Log.e(LOG_TAG, String.format("[LifecycleOwnerUnityActivity.tryRestartActivity] getLaunchIntentForPackage returned null! bundleID=%s, currentActivity=%s", bundleID, currentActivity));
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("[LifecycleOwnerUnityActivity.tryRestartActivity] EXCEPTION! %s. Msg=%s", e.getClass().getName(), e.getMessage()));
            e.printStackTrace();
        }
        return false;
    }
}
