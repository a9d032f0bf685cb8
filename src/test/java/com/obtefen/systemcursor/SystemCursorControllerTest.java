package com.obtefen.systemcursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.InputDevice;
import android.view.MotionEvent;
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
        _activity = activityController.get();
        _view = new CapturingView(_activity);
        _view.setFocusableInTouchMode(true);
        _activity.setContentView(_view);
        activityController.start().resume().visible();
        _view.requestFocus();
        shadowOf(_activity).setCurrentFocus(_view);

        _controller = new SystemCursorController(_activity, _activity);
        _view.requestPointerCapture();
        _controller.setCallbacksHandler(new ISystemCursorCallbacksHandler() {
            public void onLeftBtnPressed(boolean isPressed) { _calls.add("left " + isPressed); }
            public void onRightBtnPressed(boolean isPressed) { _calls.add("right " + isPressed); }
            public void onMiddleBtnPressed(boolean isPressed) { _calls.add("middle " + isPressed); }
            public void onWindowFocusChanged(boolean hasFocus) { _calls.add("focus " + hasFocus); }
            public void onPointerCaptureChanged(boolean hasCapture) { _calls.add("capture " + hasCapture); }
        });
    }

    /** The focused view, with the capture that the window manager would grant or release. */
    private static class CapturingView extends View {
        private boolean _hasCapture;

        CapturingView(android.content.Context context) {
            super(context);
        }

        @Override
        public void requestPointerCapture() {
            _hasCapture = true;
        }

        @Override
        public void releasePointerCapture() {
            _hasCapture = false;
        }

        @Override
        public boolean hasPointerCapture() {
            return _hasCapture;
        }
    }

    private boolean dispatch(int source, int action, int actionButton, float x, float y, float vScroll) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, vScroll);
        MotionEvent event = MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, actionButton, 1, 1, 0, 0, source, 0);
        event.setActionButton(actionButton);
        return _view.dispatchCapturedPointerEvent(event);
    }

    @Test
    public void capturedButtonsReachTheHandlerPressedThenReleased() {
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
        assertEquals(2f, _controller.getMouseScrollY(), 0);
        assertEquals(5f, _controller.getMousePosX(), 0);
        assertEquals(-3f, _controller.getMousePosY(), 0);
        assertTrue(_controller.getLastTimeInputUpdated() > 0);

        assertFalse(dispatch(InputDevice.SOURCE_TOUCHSCREEN, MotionEvent.ACTION_MOVE, 0, 7f, 7f, 0));
        assertEquals(0f, _controller.getMouseScrollY(), 0);
        assertEquals(0f, _controller.getMousePosX(), 0);
    }

    @Test
    public void focusAndCaptureChangesOfTheActivityReachTheHandler() {
        _activity.onWindowFocusChanged(false);
        _activity.onPointerCaptureChanged(true);
        assertEquals(List.of("focus false", "capture true"), _calls);
    }

    @Test
    public void lockAndUnlockRequestAndReleaseCaptureOnTheFocusedView() {
        _view.releasePointerCapture();
        _controller.lockPointer();
        assertTrue(_controller.isPointerLocked());
        _controller.unlockPointer();
        assertFalse(_controller.isPointerLocked());
    }
}
