/*
 * Checks that the PermissionsManager of CustomMainUnityActivity answers its handler with true or
 * false. A permission already granted is answered at once without a system request. A missing one
 * is requested through the activity and answered only when the activity receives the result. Each
 * answer is recorded as "permission=response".
 */
package com.obtefen.permissionsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bravoto.pentagamesnative.permissionsManager.PermissionRequestHandler;
import com.obtefen.main.CustomMainUnityActivity;
import com.obtefen.main.ExitTrap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionsManagerTest {
    @Rule
    public final TestRule exitTrap = ExitTrap.rule();

    private final List<String> _answers = new ArrayList<>();
    private final PermissionRequestHandler _handler = (permission, response) -> _answers.add(permission + "=" + response);
    private CustomMainUnityActivity _activity;
    private PermissionsManager _permissionsManager;

    @Before
    public void setUp() {
        // The activity is created through ExitTrap and left as its onCreate ends; the test needs
        // only its managers and result routing.
        _activity = ExitTrap.createMainActivity(new Intent()).get();
        _permissionsManager = (PermissionsManager) _activity.getPermissionsManager();
    }

    @Test
    public void aGrantedPermissionIsAnsweredTrueWithoutAsking() {
        shadowOf(_activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        _permissionsManager.requestPermission(Manifest.permission.CAMERA, _handler);

        assertEquals(List.of(Manifest.permission.CAMERA + "=true"), _answers);
        // Answering true must not trigger any system permission request.
        assertNull(shadowOf(_activity).getLastRequestedPermission());
    }

    @Test
    public void aRefusedPermissionIsAnsweredFalseThroughTheActivity() {
        _permissionsManager.requestPermission(Manifest.permission.RECORD_AUDIO, _handler);
        ShadowActivity.PermissionsRequest request = shadowOf(_activity).getLastRequestedPermission();
        // Nothing is answered while the request is still pending.
        assertEquals(List.of(), _answers);

        // The result reuses the request's own code and permissions with a denial, as the system
        // would send it after a refusal.
        _activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(List.of(Manifest.permission.RECORD_AUDIO + "=false"), _answers);
    }
}
