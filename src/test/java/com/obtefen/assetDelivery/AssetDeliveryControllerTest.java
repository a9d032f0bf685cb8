/*
 * Tests AssetDeliveryController against a pack laid out on disk. setUp writes a 5-byte file under
 * the app's files directory at assetpacks/level1/assetpack/data/a.bin, and level2 gets nothing on
 * disk. Each test records the callbacks as strings in _events and compares the whole list, so both
 * the order and the number of callbacks are checked. Answers that come asynchronously are drained
 * by idling the main looper before the comparison.
 */
package com.obtefen.assetDelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssetDeliveryControllerTest {
    // Play Asset Delivery's status codes.
    private static final int COMPLETED = 4;
    /**
     * The status that level2 reaches when it is fetched, since nothing of that pack is on disk.
     */
    private static final int FAILED = 5;

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list.
     */
    private final List<String> _events = new ArrayList<>();
    private AssetDeliveryController _controller;
    private File _file;

    @Before
    public void setUp() throws IOException {
        File packs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "assetpacks");
        _file = new File(packs, "level1/assetpack/data/a.bin");
        // Asserted so that setUp fails at once if the pack's directories cannot be made, rather
        // than failing later at lookup.
        assertTrue(_file.getParentFile().mkdirs());
        // Five zero bytes: this is the 5 expected below as size, as total and as downloaded bytes.
        Files.write(_file.toPath(), new byte[5]);
        _controller = new AssetDeliveryController(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private final IAssetPackDataResponse _dataResponse = new IAssetPackDataResponse() {
        public void onSuccess(String pack, String path, long offset, long size) { _events.add(pack + " " + path + " " + offset + " " + size); }
        public void onFailure(String pack, String errorMessage) { _events.add("failure '" + pack + "'"); }
    };

    private IAssetPackStateUpdated updates(String handler) {
        return (pack, error, status, downloaded, total, percent, available, installed, update) ->
                _events.add(handler + ": " + pack + " " + status + " " + downloaded);
    }

    @Test
    public void fileLookupFindsOnlyAFileOfThePack() {
        // Trace: a.bin exists, so it succeeds with its absolute path, offset 0 and size 5; b.bin
        // does not exist, so it fails naming level1; the empty path fails with an empty pack name
        // passed to onFailure.
        _controller.getAssetPacksData("level1", "data/a.bin", _dataResponse);
        _controller.getAssetPacksData("level1", "data/b.bin", _dataResponse);
        _controller.getAssetPacksData("level1", "", _dataResponse);
        assertEquals(List.of("level1 " + _file.getAbsolutePath() + " 0 5", "failure 'level1'", "failure ''"), _events);
    }

    @Test
    public void stateOfAPresentPackReachesTheHandlerComplete() {
        IAssetPackStateResponse response = new IAssetPackStateResponse() {
            public void onSuccess(String pack, int error, int status, long downloaded, long total, int percent, String available, String installed, int update) {
                _events.add(pack + " " + error + " " + status + " " + downloaded + "/" + total);
            }
            public void onFailure(String pack, String errorMessage, int errorCode) { _events.add("failure " + pack); }
        };
        _controller.getAssetPacksStates("level1", response);
        shadowOf(Looper.getMainLooper()).idle();
        // Error 0 and COMPLETED, with 5/5 bytes: the pack is already on disk, so the downloaded
        // bytes equal the total.
        assertEquals(List.of("level1 0 " + COMPLETED + " 5/5"), _events);
    }

    @Test
    public void fetchesReachOnlyTheFirstHandlerOfTheirPack() {
        assertTrue(_controller.registerDownloadListener());
        // Only one handler is kept for each pack: a second one for level1 is refused with false,
        // while level2 gets its own.
        assertTrue(_controller.addDownloadStateUpdateHandler("level1", updates("first")));
        assertFalse(_controller.addDownloadStateUpdateHandler("level1", updates("second")));
        assertTrue(_controller.addDownloadStateUpdateHandler("level2", updates("other")));

        assertTrue(_controller.fetchAssetPack("level1"));
        assertTrue(_controller.fetchAssetPack("level2"));
        shadowOf(Looper.getMainLooper()).idle();
        // level1 completes with 5 bytes and level2 ends FAILED with 0 bytes; the handler named
        // second receives nothing.
        assertEquals(List.of("first: level1 " + COMPLETED + " 5", "other: level2 " + FAILED + " 0"), _events);
    }

    @Test
    public void confirmationDialogIsRequestedOnceAtATimeAndAFailureReachesOnError() {
        IConfirmationDialogResponse response = new IConfirmationDialogResponse() {
            public void onAccepted() { _events.add("accepted"); }
            public void onCanceled() { _events.add("canceled"); }
            public void onError(int resultCode) { _events.add("error " + resultCode); }
        };
        assertTrue(_controller.showConfirmationDialog(response));
        // A second request is refused while one is still open.
        assertFalse(_controller.showConfirmationDialog(response));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("error -14"), _events);
        // Once the failure reaches onError with -14, the request is no longer open, so a new one
        // is accepted.
        assertTrue(_controller.showConfirmationDialog(response));
    }
}
