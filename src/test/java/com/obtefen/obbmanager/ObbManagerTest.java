/*
 * Tests how ObbManager goes from its permission and expansion-file checks to either starting
 * CustomMainUnityActivity or closing the app with a message in the info text view. setUp builds
 * FirstActivity without running onCreate, inflates its layout, registers its private receiver by
 * hand, and binds a new ObbManager to the layout's views; tearDown disposes it. Each test then
 * calls checkAndRequestNeededPermissions and reads what was started, what the info view shows, or
 * whether an exit was thrown.
 */
package com.obtefen.obbmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtefen.main.CustomMainUnityActivity;
import com.obtefen.main.ExitTrap;
import com.obtefen.main.FirstActivity;
import com.obtefen.main.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The launch behind its key check: FirstActivity as onCreate leaves it after the check, with its
 * layout, receiver and ObbManager, the activity handed in every role.
 */
@RunWith(RobolectricTestRunner.class)
public class ObbManagerTest {
    /**
     * Installs the exit trap so the app's close paths throw an ExitException that exitOf can
     * catch.
     */
    @Rule
    public final TestRule exitTrap = ExitTrap.rule();

    private FirstActivity _activity;
    private ObbManager _obbManager;

    @Before
    public void setUp() {
        // get() returns the activity without running create, so the key check and its exit do not
        // run here.
        _activity = Robolectric.buildActivity(FirstActivity.class).get();
        _activity.setContentView(R.layout.activity_first);
        // mMessageReceiver is private and is read by reflection, then registered for
        // LOCAL_BROADCAST_EVENT_NAME; the first test depends on this to see FirstActivity finish.
        BroadcastReceiver receiver = ReflectionHelpers.getField(_activity, "mMessageReceiver");
        LocalBroadcastManager.getInstance(_activity).registerReceiver(receiver, new IntentFilter(FirstActivity.LOCAL_BROADCAST_EVENT_NAME));
        _obbManager = new ObbManager(_activity, _activity, _activity, "publicKey");
        // The three view ids come from activity_first, and info() reads back the text of the
        // second one.
        _obbManager.initView(R.id.gameLogo, R.id.obbDownloadingInfo, R.id.obbDownloadingProgressBar);
    }

    @After
    public void tearDown() {
        // Runs after every test; the last test has already disposed, so a second dispose must not
        // throw.
        _obbManager.dispose();
    }

    private String startedActivity() {
        return shadowOf(_activity).getNextStartedActivity().getComponent().getClassName();
    }

    private String info() {
        return ((TextView) _activity.findViewById(R.id.obbDownloadingInfo)).getText().toString();
    }

    @Test
    public void withoutExpansionFilesTheGameStartsAndItsActivityFinishesFirstActivity() {
        // With false, no expansion file is needed and the game activity must be started at once.
        _obbManager.checkAndRequestNeededPermissions(false);

        Intent next = shadowOf(_activity).getNextStartedActivity();
        assertEquals(CustomMainUnityActivity.class.getName(), next.getComponent().getClassName());
        // Creating the started activity, with its exit absorbed, and then idling the main looper
        // is what must lead FirstActivity to finish.
        ExitTrap.createMainActivity(next);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, _activity.isFinishing());
    }

    @Test
    public void thePresentMainExpansionFileStartsTheGame() throws Exception {
        // Mounted external storage plus an empty file with the main expansion-file name in the OBB
        // directory makes the file count as present.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("external");
        new File(_activity.getObbDir(), "main.1." + _activity.getPackageName() + ".obb").createNewFile();

        _obbManager.checkAndRequestNeededPermissions(true);
        assertEquals(CustomMainUnityActivity.class.getName(), startedActivity());
    }

    @Test
    public void aMissingFileIsRefusedByTheLicenceServerAndClosesTheApp() {
        // With no file present, the licence server refuses. An exit must be thrown, the info view
        // must show obb_download_refused, and no activity may be started.
        assertNotNull(ExitTrap.exitOf(() -> _obbManager.checkAndRequestNeededPermissions(true)));
        assertEquals(_activity.getString(R.string.obb_download_refused), info());
        assertNull(shadowOf(_activity).getNextStartedActivity());
    }

    @Test
    public void aRefusedStoragePermissionClosesTheAppAndDisposeStopsTheAnswers() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to S_V2 only around this call so that the storage permission gets
        // requested; finally restores it even if the call throws, because the field is static and
        // shared.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            _obbManager.checkAndRequestNeededPermissions(true);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(ObbManager.STORAGE_PERMISSION_REQUEST_CODE, shadowOf(_activity).getLastRequestedPermission().requestCode);

        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        int[] refused = {PackageManager.PERMISSION_DENIED};
        // The denial, sent through the activity, must reach ObbManager, which shows
        // obb_storage_permission_refused and exits.
        assertNotNull(ExitTrap.exitOf(() -> _activity.onRequestPermissionsResult(ObbManager.STORAGE_PERMISSION_REQUEST_CODE, permissions, refused)));
        assertEquals(_activity.getString(R.string.obb_storage_permission_refused), info());

        _obbManager.dispose();
        // After dispose, the same denial must no longer reach ObbManager, so no exit is thrown.
        assertNull(ExitTrap.exitOf(() -> _activity.onRequestPermissionsResult(ObbManager.STORAGE_PERMISSION_REQUEST_CODE, permissions, refused)));
    }
}
