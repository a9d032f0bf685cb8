/*
 * The OBB step of the launch. A build made without APK expansion files starts the game at once.
 * Otherwise the main expansion file, main.<versionCode>.<packageName>.obb in the activity's OBB
 * folder, must be readable: where the platform asks at runtime for the storage permission this
 * needs, it is asked for through the activity events bridge first. A present file starts the
 * game; a missing one has to be downloaded, which Google Play's licence server must allow first,
 * checked with the public key handed in. A refused permission or a refused download is shown in
 * the info view and closes the app.
 */
package com.obtefen.obbmanager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.obtefen.activityeventsbridge.IActivityEventsBridge;
import com.obtefen.activityeventsbridge.IActivityRequestEventsListener;
import com.obtefen.main.R;

import java.io.File;

public class ObbManager implements IActivityRequestEventsListener, LicenseCheckerCallback {
    public static final String LOG_TAG = "EdkonNativePlugin";

    /**
     * The request code of the storage permission request, under which this object is registered
     * with the bridge.
     */
    public static final int STORAGE_PERMISSION_REQUEST_CODE = 2001;

    private final Activity _activity;
    private final IActivityEventsBridge _activityEventsBridge;
    private final IGameStartCloseController _gameStartCloseController;
    private final String _publicKey;

    private ImageView _logoView;
    private TextView _infoView;
    private ProgressBar _progressBar;

    public ObbManager(Activity activity, IActivityEventsBridge activityEventsBridge,
                      IGameStartCloseController gameStartCloseController, String publicKey) {
        Log.i(LOG_TAG, "[ObbManager.ctor]");

        _activity = activity;
        _activityEventsBridge = activityEventsBridge;
        _gameStartCloseController = gameStartCloseController;
        _publicKey = publicKey;

        _activityEventsBridge.registerRequestListener(STORAGE_PERMISSION_REQUEST_CODE, this);
    }

    public void initView(int logoId, int infoId, int progressBarId) {
        _logoView = _activity.findViewById(logoId);
        _infoView = _activity.findViewById(infoId);
        _progressBar = _activity.findViewById(progressBarId);
        Log.i(LOG_TAG, String.format("[ObbManager.initView] logoView=%s, infoView=%s, progressBar=%s", _logoView, _infoView, _progressBar));
    }

    public void checkAndRequestNeededPermissions(boolean wasAPKExpansionFilesUsed) {
        Log.i(LOG_TAG, String.format("[ObbManager.checkAndRequestNeededPermissions] wasAPKExpansionFilesUsed=%s", wasAPKExpansionFilesUsed));

        if (!wasAPKExpansionFilesUsed) {
            _gameStartCloseController.startGame();
            return;
        }

        showInfo(R.string.obb_checking, true);

        // From Android 13 on, the platform no longer asks for this permission: the app's own OBB
        // folder is readable without it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && _activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.i(LOG_TAG, "[ObbManager.checkAndRequestNeededPermissions] Requesting READ_EXTERNAL_STORAGE");
            _activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST_CODE);
            return;
        }

        checkMainExpansionFile();
    }

    private void checkMainExpansionFile() {
        File mainObbFile = getMainExpansionFile();
        Log.i(LOG_TAG, String.format("[ObbManager.checkMainExpansionFile] mainObbFile=%s, exists=%s", mainObbFile, mainObbFile != null && mainObbFile.isFile()));

        if (mainObbFile != null && mainObbFile.isFile()) {
            _progressBar.setIndeterminate(false);
            _progressBar.setProgress(_progressBar.getMax());
            _gameStartCloseController.startGame();
            return;
        }

        showInfo(R.string.obb_checking_licence, true);
        new LicenseChecker(_activity, _publicKey).checkAccess(this);
    }

    private File getMainExpansionFile() {
        try {
            String packageName = _activity.getPackageName();
            int versionCode = _activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            // Null while shared storage is not available.
            File obbDir = _activity.getObbDir();
            return obbDir != null ? new File(obbDir, String.format("main.%s.%s.obb", versionCode, packageName)) : null;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, String.format("[ObbManager.getMainExpansionFile] Exception! %s, message=%s", e.getClass().getName(), e.getMessage()));
            return null;
        }
    }

    private void showInfo(int stringId, boolean isWorking) {
        _infoView.setText(stringId);
        _progressBar.setIndeterminate(isWorking);
    }

    /**
     * The licence server's refusal; it may arrive on another thread.
     */
    @Override
    public void dontAllow(int reason) {
        Log.e(LOG_TAG, String.format("[ObbManager.dontAllow] The download of the expansion file is not allowed! reason=%s", reason));
        _activity.runOnUiThread(() -> {
            showInfo(R.string.obb_download_refused, false);
            _gameStartCloseController.closeApp();
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        Log.i(LOG_TAG, String.format("[ObbManager.onRequestPermissionsResult] requestCode=%s, isGranted=%s", requestCode, isGranted));

        if (isGranted) {
            checkMainExpansionFile();
        } else {
            showInfo(R.string.obb_storage_permission_refused, false);
            _gameStartCloseController.closeApp();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void dispose() {
        Log.i(LOG_TAG, "[ObbManager.dispose]");
        _activityEventsBridge.unregisterRequestListener(STORAGE_PERMISSION_REQUEST_CODE);
    }
}
