/*
 * Wraps the Play Asset Delivery AssetPackManager so callers can locate files inside asset packs,
 * query and follow pack download state, start or cancel downloads, and ask the user to confirm a
 * download. The constructor builds an AssetManager and an AssetPackManager from the app's own
 * package context and logs every pack found under the asset folder. If that setup fails, both
 * managers stay null, and every method then refuses work: it returns false or calls onFailure.
 * Download progress reaches a caller only when two things hold: registerDownloadListener has been
 * called, and a handler has been added under the pack's name with addDownloadStateUpdateHandler.
 */
package com.obtefen.assetDelivery;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.android.play.core.assetpacks.AssetLocation;
import com.google.android.play.core.assetpacks.AssetPackException;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;

import java.util.Collections;
import java.util.HashMap;

/**
 * This class communicates with GooglePlay's Asset Delivery APIs and returns true\false for a response.
 * If a method returned false it means that the method ran into an error.
 * Most of the methods use GooglePlay's APIs and operate asynchronously with callbacks.
 */
public class AssetDeliveryController {
    /**
     * Tag used by every log line in this class, so its output can be filtered as one stream.
     */
    public static final String LOG_TAG = "EdkonNativePlugin";

    /**
     * Folder prefix joined to every asset path looked up here, e.g. "level1" becomes
     * "assetpack/level1".
     */
    public static final String ASSET_PACK_FOLDER_NAME = "assetpack";

    private final Activity _activity;
    private final AssetManager _assetManager;

    private final AssetPackManager _assetPackManager;

    /**
     * Per-pack callbacks keyed by the pack name that appears in download state updates; the
     * download listener reads this map, and the add/remove methods change it.
     */
    private final HashMap<String, IAssetPackStateUpdated> _downloadStateUpdateHandler;

    /**
     * True from the moment a confirmation dialog is requested until its task completes; it blocks
     * a second, overlapping request.
     */
    private boolean _hasConfirmationDialogBeenShown;

    // Listener passed to registerListener, kept so the same instance can be unregistered.
    private AssetPackStateUpdateListener _downloadListener;

    /**
     * Everything is set up here; no other method creates or replaces the managers.
     */
    public AssetDeliveryController(Activity activity) {
        Log.i(LOG_TAG, "[AssetDeliveryController.ctor]");

        _downloadStateUpdateHandler = new HashMap<>();

        _activity = activity;

        // Locals keep the final fields assignable exactly once, even when the try block fails
        // partway.
        AssetManager assetManager = null;
        AssetPackManager assetPackManager = null;

        try {
            String packageName = activity.getPackageName();
            Log.i(LOG_TAG, "[AssetDeliveryController.ctor] packageName=" + packageName);
            // Builds a context for this app's own package with no flags; only this call declares
            // NameNotFoundException.
            Context context = activity.createPackageContext(packageName, 0);
            assetManager = context.getAssets();
            assetPackManager = AssetPackManagerFactory.getInstance(context);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, String.format("[AssetDeliveryController.ctor] Exception! %s. Message=%s", e.getClass().getName(), e.getMessage()));
            e.printStackTrace();
        }


        // Both stay null if the package lookup failed, which is why every public method checks
        // _assetPackManager before use.
        _assetManager = assetManager;
        _assetPackManager = assetPackManager;

        // Diagnostic only; it returns early unless both managers were created.
        printAllAssetPackAssetsInfo();
    }

    /**
     * Print all asset pack file assets.
     */
    private void printAllAssetPackAssetsInfo() {
        if (_assetManager == null) {
            Log.e(LOG_TAG, "[AssetDeliveryController.printAllAssetPackAssetsInfo] _assetManager is null!");
            return;
        }

        if (_assetPackManager == null) {
            Log.e(LOG_TAG, "[AssetDeliveryController.printAllAssetPackAssetsInfo] _assetPackManager is null!");
            return;
        }

        try {
            // Each entry under the folder is taken as an asset pack name; a null result skips the
            // loop.
            String[] arr = _assetManager.list(ASSET_PACK_FOLDER_NAME);

            if (arr != null) {
                for (int i = 0; i < arr.length; i++) {
                    String assetPackName = arr[i];
                    String assetPackFullPath = String.format("%s/%s", ASSET_PACK_FOLDER_NAME, assetPackName);
                    // The entry name serves as both the pack name and the last path segment, e.g.
                    // "assetpack/level1" in pack "level1".
                    AssetLocation al = _assetPackManager.getAssetLocation(assetPackName, assetPackFullPath);

                    if (al != null) {
                        Log.i(LOG_TAG, String.format("[AssetDeliveryController.ctor] [%s] => assetPackName=%s, assetPackFullPath=%s, al.size=%s, al.offset=%s, al.path=%s", i, assetPackName, assetPackFullPath, al.size(), al.offset(), al.path()));
                    }
                    else {
                        Log.e(LOG_TAG, String.format("[AssetDeliveryController.ctor] [%s] => assetPackName=%s, assetPackFullPath=%s, al=null", i, assetPackName, assetPackFullPath));
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as an IOException from list, is logged and swallowed, so the
            // constructor still completes.
            Log.e(LOG_TAG, String.format("[AssetDeliveryController.printAllAssetPackAssetsInfo] Exception! %s. Message=%s", e.getClass().getName(), e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Get asset pack data such as: path, size and offset, and pass it to the response callback.
     * @param assetPackName - Asset pack name.
     * @param response - Interface delegate.
     */
    @Deprecated
    public void getAssetPacksData(String assetPackName, IAssetPackDataResponse response) {
        // Failures found before a pack name is usable report "" as the name.
        if (assetPackName == null) {
            response.onFailure("", "[AssetDeliveryController.getAssetPacksData] assetPackName string is null!");
            return;
        }

        if (assetPackName.isEmpty()) {
            response.onFailure("", "[AssetDeliveryController.getAssetPacksData] assetPackName string is empty!");
            return;
        }

        if (_assetPackManager == null) {
            String errorMessage = String.format("[AssetDeliveryController.getAssetPacksData] _assetPackManager is null! assetPackName=%s", assetPackName);
            response.onFailure(assetPackName, errorMessage);
            return;
        }

        // The path is built from the pack name itself, so this overload only finds an entry named
        // after its pack.
        String assetPackFullPath = String.format("%s/%s", ASSET_PACK_FOLDER_NAME, assetPackName);

        AssetLocation al = _assetPackManager.getAssetLocation(assetPackName, assetPackFullPath);
        // A null location is reported as a failure; on success the caller gets the file path plus
        // the byte offset and size within it.
        if (al != null) {
            response.onSuccess(assetPackName, al.path(), al.offset(), al.size());
            return;
        }

        String errorMessage = String.format("[AssetDeliveryController.getAssetPacksData] getAssetLocation returned null! assetPackName=%s", assetPackName);
        response.onFailure(assetPackName, errorMessage);
    }

    /**
     * Get asset pack data such as: path, size and offset.
     * @param assetPackName - Asset pack name.
     * @param assetFileName - File name of file that inside the asset-pack.
     * @param response - Interface delegate.
     */
    public void getAssetPacksData(String assetPackName, String assetFileName, IAssetPackDataResponse response) {
        // Input checks fail synchronously through the callback, and the pack name is "" because
        // none was accepted.
        if (assetPackName == null || assetPackName.isEmpty()) {
            response.onFailure("", "[AssetDeliveryController.getAssetPacksData] assetName string is null or empty!");
            return;
        }

        if (assetFileName == null || assetFileName.isEmpty()) {
            response.onFailure("", "[AssetDeliveryController.getAssetPacksData] assetFileName is null or empty!");
            return;
        }

        if (_assetPackManager == null) {
            String errorMessage = String.format("[AssetDeliveryController.getAssetPacksData] _assetPackManager is null! assetPackName=%s", assetPackName);
            response.onFailure(assetPackName, errorMessage);
            return;
        }

        // Strips a single leading slash: "/textures/a.png" becomes "assetpack/textures/a.png",
        // while "//a" keeps one slash. charAt(0) is safe because empty names were rejected above.
        String assetFileNameAdjusted = assetFileName.charAt(0) == '/' ? assetFileName.substring(1) : assetFileName;
        String assetPackFullPath = String.format("%s/%s", ASSET_PACK_FOLDER_NAME, assetFileNameAdjusted);

        // The file is looked up inside the named pack, not at a path derived from the pack name as
        // in the other overload.
        AssetLocation al = _assetPackManager.getAssetLocation(assetPackName, assetPackFullPath);
        if (al == null) {
            String errorMessage = String.format("[AssetDeliveryController.getAssetPacksData] getAssetLocation returned null! assetPackName=%s", assetPackName);
            response.onFailure(assetPackName, errorMessage);
            return;
        }

        response.onSuccess(assetPackName, al.path(), al.offset(), al.size());
    }

    /**
     * Request the state of the asset pack and pass it asynchronously to the response callback.
     * @param assetPackName - Asset pack name.
     * @param response - Interface delegate.
     */
    public void getAssetPacksStates(String assetPackName, IAssetPackStateResponse response) {
        if (assetPackName == null) {
            // -100 is the code this class passes for every failure that carries no
            // AssetPackException error code.
            response.onFailure("", "[AssetDeliveryController.getAssetPacksStates] assetPackName string is null!", -100);
            return;
        }

        if (assetPackName.isEmpty()) {
            response.onFailure("", "[AssetDeliveryController.getAssetPacksStates] assetPackName string is empty!", -100);
            return;
        }

        if (_assetPackManager == null) {
            String errorMessage = "[AssetDeliveryController.getAssetPacksStates] _assetPackManager is null!";
            response.onFailure(assetPackName, errorMessage, -100);
            return;
        }

        // The request is asynchronous: this method returns at once, and exactly one of the
        // listeners later calls the response.
        _assetPackManager.getPackStates(Collections.singletonList(assetPackName)).addOnSuccessListener(assetPackStates -> {
            // The result map is keyed by pack name; a missing entry is reported as a failure, not
            // as an empty state.
            AssetPackState state = assetPackStates.packStates().get(assetPackName);

            if (state == null){
                String errorMessage = String.format("[AssetDeliveryController.getAssetPacksStates OnSuccess] state is null for '%s'!", assetPackName);
                response.onFailure(assetPackName, errorMessage, -100);
                return;
            }

            int status = state.status();
            int error = state.errorCode();
            long totalBytesToDownload = state.totalBytesToDownload();
            long bytesDownloaded = state.bytesDownloaded();
            int transferProgressPercentage = state.transferProgressPercentage();

            // The callback receives the error code before the status, and the downloaded byte
            // count before the total; implementations must follow that order.
            response.onSuccess(state.name(), error, status, bytesDownloaded, totalBytesToDownload, transferProgressPercentage, state.availableVersionTag(), state.installedVersionTag(), state.updateAvailability());
        }).addOnFailureListener(exception -> {
            // An AssetPackException supplies its own Play error code, which replaces -100.
            if (exception instanceof AssetPackException) {
                AssetPackException e = (AssetPackException) exception;
                String errorMessage = String.format("[AssetDeliveryController.getAssetPacksStates OnFailure] Exception! %s. Message=%s", e.getClass().getName(), e.getMessage());
                response.onFailure(assetPackName, errorMessage, e.getErrorCode());
                exception.printStackTrace();
                return;
            }

            String errorMessage = String.format("[AssetDeliveryController.getAssetPacksStates OnFailure] Exception! %s. Message=%s", exception.getClass().getName(), exception.getMessage());
            response.onFailure(assetPackName, errorMessage, -100);
            exception.printStackTrace();
        });
    }

    /**
     * Request fetching of the asset pack.
     * @param assetPackName - Asset pack name.
     * @return True if everything was ok, or false if an error occurred.
     */
    public boolean fetchAssetPack(String assetPackName) {
        if (assetPackName == null) {
            Log.e(LOG_TAG, "[AssetDeliveryController.fetchAssetPack] assetPackName string is null!");
            return false;
        }

        if (assetPackName.isEmpty()) {
            Log.e(LOG_TAG, "[AssetDeliveryController.fetchAssetPack] assetPackName string is empty!");
            return false;
        }

        if (_assetPackManager == null) {
            Log.e(LOG_TAG, String.format("[AssetDeliveryController.fetchAssetPack] _assetPackManager is null! assetPackName=%s", assetPackName));
            return false;
        }

        // Returns true as soon as the request is issued; the fetch outcome and its progress reach
        // callers only through the download listener and a handler registered for this pack.
        _assetPackManager.fetch(Collections.singletonList(assetPackName));
        return true;
    }

    /**
     * Cancel downloading the asset pack data.
     * @param assetPackName - Asset pack name.
     * @return True if everything was ok, or false if an error occurred.
     */
    public boolean cancelAssetPackFetching(String assetPackName) {
        if (assetPackName == null) {
            Log.e(LOG_TAG, "[AssetDeliveryController.cancelAssetPackFetching] assetPackName string is null!");
            return false;
        }

        if (assetPackName.isEmpty()) {
            Log.e(LOG_TAG, "[AssetDeliveryController.cancelAssetPackFetching] assetPackName string is empty!");
            return false;
        }

        if (_assetPackManager == null) {
            Log.e(LOG_TAG, String.format("[AssetDeliveryController.cancelAssetPackFetching] _assetPackManager is null! assetPackName=%s", assetPackName));
            return false;
        }

        Log.i(LOG_TAG, "[AssetDeliveryController.cancelAssetPackFetching] assetPackName=" + assetPackName);

        // As with fetch, true means only that the cancel request was issued.
        _assetPackManager.cancel(Collections.singletonList(assetPackName));
        return true;
    }

    /**
     * Installs one listener that forwards every pack state update to the handler registered under
     * that pack's name. It returns false only when the manager is missing, and calling it again
     * replaces the earlier listener.
     */
    public boolean registerDownloadListener() {
        if (_assetPackManager == null) {
            Log.e(LOG_TAG, "[AssetDeliveryController.registerDownloadListener] _assetPackManager is null!");
            return false;
        }

        // Removes every listener on this manager, including any earlier _downloadListener, so
        // repeated calls never deliver an update twice.
        _assetPackManager.clearListeners();

        _downloadListener = state -> {
            final int status = state.status();
            final int error = state.errorCode();
            final long totalBytesToDownload = state.totalBytesToDownload();
            final long bytesDownloaded = state.bytesDownloaded();
            final int transferProgressPercentage = state.transferProgressPercentage();
            final String assetPackName = state.name();
            final String availableVersionTag = state.availableVersionTag();
            final String installedVersionTag = state.installedVersionTag();
            final int updateAvailability = state.updateAvailability();

            // Updates for packs with no handler are logged and dropped. The containsKey check
            // separates an absent key from a key mapped to null, which
            // addDownloadStateUpdateHandler permits.
            if (!_downloadStateUpdateHandler.containsKey(assetPackName)) {
                Log.e(LOG_TAG, String.format("[AssetDeliveryController.registerDownloadListener] IAssetPackStateUpdated handler isn't registered for %s!", assetPackName));
                return;
            }

            final IAssetPackStateUpdated res = _downloadStateUpdateHandler.get(assetPackName);

            if (res == null) {
                Log.e(LOG_TAG, String.format("[AssetDeliveryController.registerDownloadListener] IAssetPackStateUpdated handler is null for %s!", assetPackName));
                return;
            }

            // Arguments follow the same order as getAssetPacksStates: error before status,
            // downloaded before total.
            res.onStateUpdated(assetPackName, error, status, bytesDownloaded, totalBytesToDownload, transferProgressPercentage, availableVersionTag, installedVersionTag, updateAvailability);
        };

        // The field keeps this exact instance so unregisterDownloadListener can remove it.
        _assetPackManager.registerListener(_downloadListener);

        return true;
    }

    public boolean unregisterDownloadListener() {
        if (_assetPackManager == null) {
            Log.e(LOG_TAG, "[AssetDeliveryController.unregisterDownloadListener] _assetPackManager is null!");
            return false;
        }

        // With no listener registered this does nothing yet still returns true.
        if (_downloadListener != null) {
            _assetPackManager.unregisterListener(_downloadListener);
            _downloadListener = null;
        }

        return true;
    }

    /**
     * Adds a handler for one pack name. The first handler for a key wins: a second add with the
     * same key returns false and leaves the old handler, so a handler must be removed before it
     * can be replaced. The key must match the pack's state name, or updates will not find it.
     */
    public boolean addDownloadStateUpdateHandler(String key, IAssetPackStateUpdated value) {
        if (_downloadStateUpdateHandler.containsKey(key))
            return false;

        _downloadStateUpdateHandler.put(key, value);
        return true;
    }

    /**
     * Returns false when no handler exists for the key; otherwise it removes the handler, and
     * later updates for that pack are dropped.
     */
    public boolean removeDownloadStateUpdateHandler(String key) {
        if (!_downloadStateUpdateHandler.containsKey(key))
            return false;

        _downloadStateUpdateHandler.remove(key);
        return true;
    }

    //region confirmationDialogShower

    /**
     * Show Google Play's confirmation dialog asking the user to accept downloading the asset packs.
     * @param response - Interface delegate.
     * @return True if the dialog was requested, or false if an error occurred or the dialog is already shown.
     */
    public boolean showConfirmationDialog(IConfirmationDialogResponse response) {
        if (_assetPackManager == null) {
            Log.e(LOG_TAG, "[AssetDeliveryController.showConfirmationDialog] _assetPackManager is null!");
            return false;
        }

        // A request already in progress makes this return false, and the response is never called
        // for this attempt.
        if (_hasConfirmationDialogBeenShown) {
            return false;
        }

        Log.i(LOG_TAG, "[AssetDeliveryController.showConfirmationDialog]");
        // The flag is set before the request so that a call arriving before completion is
        // rejected.
        _hasConfirmationDialogBeenShown = true;

        _assetPackManager.showConfirmationDialog(_activity)
                .addOnCompleteListener(task -> {
                    // The flag is cleared on every completion, so the dialog can be requested
                    // again afterwards.
                    _hasConfirmationDialogBeenShown = false;

                    // A failed request has no result; its AssetPackException error code, or -100,
                    // goes to onError.
                    if (!task.isSuccessful()) {
                        Exception exception = task.getException();
                        response.onError(exception instanceof AssetPackException ? ((AssetPackException) exception).getErrorCode() : -100);
                        return;
                    }

                    int result = task.getResult();

                    // RESULT_OK maps to onAccepted and RESULT_CANCELED to onCanceled; any other
                    // result code is passed unchanged to onError.
                    if (result == Activity.RESULT_OK) {
                        response.onAccepted();
                    }
                    else if (result == Activity.RESULT_CANCELED) {
                        response.onCanceled();
                    }
                    else {
                        response.onError(result);
                    }
                });

        // True means the dialog was requested; the user's choice arrives later through the
        // response.
        return true;
    }

    //endregion
}
