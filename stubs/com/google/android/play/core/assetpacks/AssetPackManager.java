/*
 * Stand-in for Play Asset Delivery's AssetPackManager, not served in the version
 * AssetDeliveryController calls. It answers from the files on this device: a pack is the folder
 * assetpacks/<pack name> in the app's files folder, and a file of the pack lies under it. A pack
 * that is there is complete; one that is not is not installed, and with no Play Store to download
 * from, fetching it fails. No pack here ever waits for the user's confirmation, so asking for the
 * confirmation dialog fails with CONFIRMATION_NOT_REQUIRED.
 * Only the members that AssetDeliveryController calls are here; its Tasks are real ones.
 */
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetPackManager {
    public static final String PACKS_FOLDER_NAME = "assetpacks";

    // Status and error codes, as Play Asset Delivery numbers them.
    static final int STATUS_FAILED = 5;
    static final int STATUS_CANCELED = 6;
    static final int STATUS_COMPLETED = 4;
    static final int STATUS_NOT_INSTALLED = 8;
    static final int ERROR_NONE = 0;
    static final int ERROR_PACK_UNAVAILABLE = -2;
    static final int ERROR_CONFIRMATION_NOT_REQUIRED = -14;

    private final File _packsDir;
    private final List<AssetPackStateUpdateListener> _listeners = new ArrayList<>();

    AssetPackManager(Context context) {
        _packsDir = new File(context.getFilesDir(), PACKS_FOLDER_NAME);
    }

    private File packDir(String packName) {
        return new File(_packsDir, packName);
    }

    /**
     * The file at assetPath inside the pack, or null when the pack or the file is not there.
     */
    public AssetLocation getAssetLocation(String packName, String assetPath) {
        File file = new File(packDir(packName), assetPath);
        if (!file.isFile()) {
            return null;
        }
        return new AssetLocation(file.getAbsolutePath(), 0, file.length());
    }

    private AssetPackState stateOf(String packName) {
        File dir = packDir(packName);
        if (!dir.isDirectory()) {
            return new AssetPackState(packName, STATUS_NOT_INSTALLED, ERROR_NONE, 0, 0);
        }
        long size = sizeOf(dir);
        return new AssetPackState(packName, STATUS_COMPLETED, ERROR_NONE, size, size);
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        Map<String, AssetPackState> states = new HashMap<>();
        for (String packName : packNames) {
            states.put(packName, stateOf(packName));
        }
        return Tasks.forResult(new AssetPackStates(states));
    }

    /**
     * A pack that is there is reported complete; one that is not fails, as there is nothing to
     * download it from.
     */
    public Task<AssetPackStates> fetch(List<String> packNames) {
        return Tasks.forResult(reportStates(packNames, STATUS_FAILED, ERROR_PACK_UNAVAILABLE));
    }

    /**
     * Nothing is ever downloading here, so a pack that is not there ends canceled and one that is
     * there stays complete.
     */
    public AssetPackStates cancel(List<String> packNames) {
        return reportStates(packNames, STATUS_CANCELED, ERROR_NONE);
    }

    /**
     * Each pack's state, told to the listeners; a pack that is not there gets the given status and
     * error code.
     */
    private AssetPackStates reportStates(List<String> packNames, int missingStatus, int missingErrorCode) {
        Map<String, AssetPackState> states = new HashMap<>();
        for (String packName : packNames) {
            AssetPackState state = stateOf(packName);
            if (state.status() == STATUS_NOT_INSTALLED) {
                state = new AssetPackState(packName, missingStatus, missingErrorCode, 0, 0);
            }
            states.put(packName, state);
            notifyListeners(state);
        }
        return new AssetPackStates(states);
    }

    private void notifyListeners(AssetPackState state) {
        for (AssetPackStateUpdateListener listener : new ArrayList<>(_listeners)) {
            listener.onStateUpdate(state);
        }
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        _listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        _listeners.remove(listener);
    }

    public void clearListeners() {
        _listeners.clear();
    }

    public Task<Integer> showConfirmationDialog(Activity activity) {
        return Tasks.forException(new AssetPackException(ERROR_CONFIRMATION_NOT_REQUIRED));
    }
}
