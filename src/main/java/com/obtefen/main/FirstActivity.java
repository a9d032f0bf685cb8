/*
 * Launch activity that checks the build options, then either runs the expansion-file flow through
 * ObbManager or starts CustomMainUnityActivity directly, depending on isBuildMadeForHuawei. It
 * stays behind the Unity activity until that activity's onCreate sends LOCAL_BROADCAST_EVENT_NAME,
 * which the registered receiver answers by finishing this activity without a transition. As an
 * IGameStartCloseController handed to ObbManager, it supplies startGame and closeApp. As an
 * IActivityEventsBridge, it keeps its own static listener collections, routes request results by
 * code, and passes only onResume and onStop to lifecycle listeners.
 */
package com.obtefen.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtefen.activityeventsbridge.IActivityEventsBridge;
import com.obtefen.activityeventsbridge.IActivityEventsListener;
import com.obtefen.activityeventsbridge.IActivityRequestEventsListener;
import com.obtefen.obbmanager.IGameStartCloseController;
import com.obtefen.obbmanager.ObbManager;
import com.obtefen.unitybuildoptionsreader.UnityBuildOptionsReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirstActivity extends Activity implements IActivityEventsBridge, IGameStartCloseController {
    /**
     * Action string that CustomMainUnityActivity broadcasts; both sides must use this constant for
     * the handoff to work.
     */
    public static final String LOCAL_BROADCAST_EVENT_NAME = "FinishFirstActivity";

    public final static String LOG_TAG = "EdkonNativePlugin";

    /**
     * Separate from the Unity activity's collections, so listeners registered here never receive
     * that activity's callbacks.
     */
    private static final Map<Integer, IActivityRequestEventsListener> _activityRequestEventsListeners = new HashMap<>();
    private static final List<IActivityEventsListener> _activityEventsListeners = new ArrayList<>();

    /**
     * Stays null when isBuildMadeForHuawei is true or onCreate exits early.
     */
    private ObbManager _obbManager;

    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only for this action, so this check only matters if the
            // filter is widened.
            if (intent.getAction().equals(LOCAL_BROADCAST_EVENT_NAME)) {
                Log.i(LOG_TAG, "[FirstActivity.mMessageReceiver] Finish FirstActivity!");
                finish();
                // Zero resource ids suppress the exit animation, so the switch to the Unity
                // activity shows no transition.
                overridePendingTransition(0, 0);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(LOG_TAG, "[FirstActivity.onCreate]");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_first);

        UnityBuildOptionsReader.getInstance().init(this);
        String decryptedPublicKey = UnityBuildOptionsReader.getInstance().getDecryptedPublicKey();
        // Stops before the receiver is registered or ObbManager is created; the same key is later
        // passed to ObbManager.
        if(decryptedPublicKey == null || decryptedPublicKey.isEmpty()) {
            Log.e(LOG_TAG, "[FirstActivity.onCreate] decryptedPublicKey is null or empty! EncryptedPublicKey=" + UnityBuildOptionsReader.getInstance().getEncryptedPublicKey());
            closeApp();
            return;
        }

        Log.i(LOG_TAG, "[FirstActivity.onCreate] registerReceiver for LOCAL_BROADCAST_EVENT_NAME!");
        // Registered before either start path runs, so the broadcast from
        // CustomMainUnityActivity.onCreate is received even when startGame is called right away.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(LOCAL_BROADCAST_EVENT_NAME));

        if(!UnityBuildOptionsReader.getInstance().isBuildMadeForHuawei()) {
            Log.i(LOG_TAG, "[FirstActivity.onCreate] Start OBB processing!");

            _obbManager = new ObbManager(this, this, this, decryptedPublicKey);
            _obbManager.initView(R.id.gameLogo, R.id.obbDownloadingInfo, R.id.obbDownloadingProgressBar);
            // Receives whether the build used APK expansion files; what follows is decided inside
            // ObbManager.
            _obbManager.checkAndRequestNeededPermissions(UnityBuildOptionsReader.getInstance().wasAPKExpansionFilesUsed());
        }
        else {
            Log.i(LOG_TAG, "[FirstActivity.onCreate] This build is for HUAWEI! Start the game!");

            // Starts the Unity activity without ObbManager, leaving _obbManager null.
            startGame();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i(LOG_TAG, "[FirstActivity.onDestroy]");

        Log.i(LOG_TAG, "[FirstActivity.onDestroy] unregisterReceiver for LOCAL_BROADCAST_EVENT_NAME!");
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        // Clears this class's static listeners, so a later instance starts empty.
        _activityRequestEventsListeners.clear();
        _activityEventsListeners.clear();

        // Releases the manager only when the OBB branch created it.
        if(_obbManager != null)
            _obbManager.dispose();
    }

    @Override
    public void startGame() {
        Log.i(LOG_TAG, "[FirstActivity.startGame]");

        // This activity is not finished here; it finishes when the started activity broadcasts
        // LOCAL_BROADCAST_EVENT_NAME.
        Intent intent = new Intent(FirstActivity.this, CustomMainUnityActivity.class);
        // Together with overridePendingTransition(0, 0) below, this flag keeps the switch free of
        // animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        this.startActivity(intent);
        overridePendingTransition(0, 0);
    }

    @Override
    public void closeApp() {
        Log.i(LOG_TAG, "[FirstActivity.closeApp]");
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
        // True only when a listener already registered for the code was replaced, because put
        // returns the previous value.
        return _activityRequestEventsListeners.put(requestCode, ref) != null;
    }

    @Override
    public boolean unregisterRequestListener(int requestCode) {
        return _activityRequestEventsListeners.remove(requestCode) != null;
    }

    @Override
    public boolean registerListener(IActivityEventsListener ref) {
        return _activityEventsListeners.add(ref);
    }

    @Override
    public boolean unregisterListener(IActivityEventsListener ref) {
        return _activityEventsListeners.remove(ref);
    }

    private IActivityRequestEventsListener getActivityRequestEventsListener(int requestCode) {
        if(_activityRequestEventsListeners.containsKey(requestCode))
            return _activityRequestEventsListeners.get(requestCode);

        // Unlike the Unity activity's lookup, a miss here is logged, and each caller logs it
        // again.
        Log.e(LOG_TAG, String.format("[FirstActivity.getActivityEventsListener] Can't find IActivityEventsListener for requestCode=%s!", requestCode));
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IActivityRequestEventsListener reqListener = getActivityRequestEventsListener(requestCode);
        if (reqListener != null)
            reqListener.onActivityResult(requestCode, resultCode, data);
        else
            Log.e(LOG_TAG, String.format("[FirstActivity.onActivityResult] IActivityRequestEventsListener for requestCode=%s is null!", requestCode));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.i(LOG_TAG, String.format("[FirstActivity.onRequestPermissionsResult] requestCode=%s", requestCode));
        // The permission result goes only to the listener registered for this request code.
        IActivityRequestEventsListener reqListener = getActivityRequestEventsListener(requestCode);
        if (reqListener != null)
            reqListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        else
            Log.e(LOG_TAG, String.format("[FirstActivity.onRequestPermissionsResult] IActivityRequestEventsListener for requestCode=%s is null!", requestCode));
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i(LOG_TAG, "[FirstActivity.onResume]");

        for(int i = 0; i < _activityEventsListeners.size(); i++){
            _activityEventsListeners.get(i).onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pause is logged but not passed to the registered listeners.
        Log.i(LOG_TAG, "[FirstActivity.onPause]");
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.i(LOG_TAG, "[FirstActivity.onStop]");

        // Stop is passed to listeners in registration order, as resume is.
        for(int i = 0; i < _activityEventsListeners.size(); i++){
            _activityEventsListeners.get(i).onStop();
        }
    }
}
