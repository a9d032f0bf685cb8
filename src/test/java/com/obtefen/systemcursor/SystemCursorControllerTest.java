/*
 * Checks SystemCursorController on the focused view of a resumed CustomMainUnityActivity. Captured
 * mouse presses and releases must reach the callbacks handler as left, right and middle. Scroll
 * and move events must set the values the controller exposes, and events from another source must
 * zero them. The activity's focus and capture changes must be forwarded, and lockPointer with
 * updateCursorIcon must set a default_cursor icon centred on its bitmap. The handler appends every
 * call to _calls in order of arrival.
 */
package com.obtefen.systemcursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;

import com.obtefen.main.CustomMainUnityActivity;
import com.obtefen.main.ExitTrap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemCursorControllerTest {
    @Rule
    public final TestRule exitTrap = ExitTrap.rule();

    private final List<String> _calls = new ArrayList<>();
    private CustomMainUnityActivity _activity;
    private View _view;
    private SystemCursorController _controller;

    @Before
    public void setUp() {
        ActivityController<CustomMainUnityActivity> activityController = ExitTrap.createMainActivity(new Intent());
        // start, resume and visible give the activity an attached window with a focused view,
        // which the controller is built against below.
        _activity = activityController.start().resume().visible().get();
        // Robolectric's getCurrentFocus does not follow focus; the test tells it, as the window
        // system would, which view has it: the engine's player view of the stand-in activity.
        _view = _activity.getWindow().getDecorView().findFocus();
        shadowOf(_activity).setCurrentFocus(_view);

        // The same activity is passed for both constructor arguments.
        _controller = new SystemCursorController(_activity, _activity);
        _controller.setCallbacksHandler(new ISystemCursorCallbacksHandler() {
            public void onLeftBtnPressed(boolean isPressed) { _calls.add("left " + isPressed); }
            public void onRightBtnPressed(boolean isPressed) { _calls.add("right " + isPressed); }
            public void onMiddleBtnPressed(boolean isPressed) { _calls.add("middle " + isPressed); }
            public void onWindowFocusChanged(boolean hasFocus) { _calls.add("focus " + hasFocus); }
            public void onPointerCaptureChanged(boolean hasCapture) { _calls.add("capture " + hasCapture); }
        });
    }

    /**
     * Builds a one-pointer mouse MotionEvent with the given source, action, button, position and
     * vertical scroll, and returns the listener's result, which is true when the controller
     * consumed the event.
     */
    private boolean dispatch(int source, int action, int actionButton, float x, float y, float vScroll) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, vScroll);
        // obtain takes a button state, not an action button; the same value is passed as the
        // button state here.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, actionButton, 1, 1, 0, 0, source, 0);
        // Press and release events report their button through getActionButton, which obtain does
        // not set, so it is set here.
        event.setActionButton(actionButton);
        // Robolectric grants no capture, so the event goes to the captured-pointer listener that
        // the focused view holds, as the view hands it on while captured.
        View.OnCapturedPointerListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.callInstanceMethod(_view, "getListenerInfo"), "mOnCapturedPointerListener");
        return listener.onCapturedPointer(_view, event);
    }

    @Test
    public void capturedButtonsReachTheHandlerPressedThenReleased() {
        // PRIMARY, SECONDARY and TERTIARY are expected to map to left, right and middle, each
        // reported pressed and then released.
        int[] buttons = {MotionEvent.BUTTON_PRIMARY, MotionEvent.BUTTON_SECONDARY, MotionEvent.BUTTON_TERTIARY};
        for (int button : buttons) {
            dispatch(InputDevice.SOURCE_MOUSE_RELATIVE, MotionEvent.ACTION_BUTTON_PRESS, button, 0, 0, 0);
            dispatch(InputDevice.SOURCE_MOUSE_RELATIVE, MotionEvent.ACTION_BUTTON_RELEASE, button, 0, 0, 0);
        }
        assertEquals(List.of("left true", "left false", "right true", "right false", "middle true", "middle false"), _calls);
    }

    @Test
    public void scrollAndMoveSetTheValuesAndAnotherSourceZeroesThem() {
        assertTrue(dispatch(InputDevice.SOURCE_MOUSE_RELATIVE, MotionEvent.ACTION_SCROLL, 0, 0, 0, 2f));
        assertTrue(dispatch(InputDevice.SOURCE_MOUSE_RELATIVE, MotionEvent.ACTION_MOVE, 0, 5f, -3f, 0));
        // The move carried a scroll of 0, yet the scroll stays 2, so a move must keep the last
        // scroll; the position 5, -3 comes from the move.
        assertEquals(2f, _controller.getMouseScrollY(), 0);
        assertEquals(5f, _controller.getMousePosX(), 0);
        assertEquals(-3f, _controller.getMousePosY(), 0);
        // Handled events must also stamp a positive last-update time.
        assertTrue(_controller.getLastTimeInputUpdated() > 0);

        // A touchscreen event is not consumed and resets scroll and position to 0 instead of
        // taking 7, 7.
        assertFalse(dispatch(InputDevice.SOURCE_TOUCHSCREEN, MotionEvent.ACTION_MOVE, 0, 7f, 7f, 0));
        assertEquals(0f, _controller.getMouseScrollY(), 0);
        assertEquals(0f, _controller.getMousePosX(), 0);
    }

    @Test
    public void focusAndCaptureChangesOfTheActivityReachTheHandler() {
        // The calls go to the activity, which must forward them to the controller's handler in
        // this order.
        _activity.onWindowFocusChanged(false);
        _activity.onPointerCaptureChanged(true);
        assertEquals(List.of("focus false", "capture true"), _calls);
    }

    @Test
    public void lockPointerAndCursorIconWorkOnTheFocusedView() {
        _controller.lockPointer();
        _controller.updateCursorIcon();
        PointerIcon icon = _view.getPointerIcon();
        Bitmap bitmap = icon.getBitmap();
        // The icon's bitmap must match default_cursor decoded from resources.
        assertTrue(bitmap.sameAs(BitmapFactory.decodeResource(_activity.getResources(), com.obtefen.main.R.drawable.default_cursor)));
        // The equality check against an icon made from the same bitmap with its hotspot at half
        // width and half height pins the hotspot to the centre.
        assertEquals(PointerIcon.create(bitmap, bitmap.getWidth() * 0.5f, bitmap.getHeight() * 0.5f), icon);
    }

    @Test
    public void controllerBuiltWithoutFocusLocksAndUnlocksNothing() {
        // Clearing focus before construction leaves the controller with no view: lockPointer must
        // leave it unlocked, and unlockPointer must not throw.
        shadowOf(_activity).setCurrentFocus(null);
        SystemCursorController controller = new SystemCursorController(_activity, _activity);

        controller.lockPointer();
        assertFalse(controller.isPointerLocked());
        controller.unlockPointer();
    }
}
