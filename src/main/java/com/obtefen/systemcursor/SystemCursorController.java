/*
 * Tracks mouse input while the pointer is captured and forwards button, focus and capture changes
 * to an ISystemCursorCallbacksHandler. The constructor registers this object with the activity
 * events bridge and as the captured-pointer listener of whichever view has focus at that moment.
 * lockPointer and unlockPointer request and release capture on that same view. Captured events
 * flow from onCapturedPointer into processMouseMotionEvent, which stores position and scroll in
 * fields read back through the getters and turns button changes into callback calls. Callbacks are
 * skipped while no handler is set.
 */
package com.obtefen.systemcursor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;

import com.obtefen.activityeventsbridge.IActivityEventsBridge;
import com.obtefen.activityeventsbridge.IActivityEventsListener;

public class SystemCursorController implements IActivityEventsListener, View.OnCapturedPointerListener {
    public static final String LOG_TAG = "EdkonNativePlugin";


    private final Activity _activity;
    private final IActivityEventsBridge _activityEventsBridge;
    /**
     * Fixed at construction from getCurrentFocus and never reassigned; null when no view had focus
     * then, and lockPointer, unlockPointer and updateCursorIcon then do nothing while
     * isPointerLocked reports false.
     */
    private final View _focusedView;
    /**
     * Optional; every callback site checks it for null, so events that arrive before
     * setCallbacksHandler still update the position fields but reach no handler.
     */
    private ISystemCursorCallbacksHandler _callbacksHandler;


    private final Bitmap _cursorBitmap;
    private final PointerIcon _cursorPointerIcon;

    // The last position of the mouse cursor
    // from mouse motion events.
    private float _mousePosX;
    /**
     * With relative capture, getX and getY report the movement of each event rather than a screen
     * position, so these hold the last delta.
     */
    private float _mousePosY;
    
    // The last mouse scroll values
    // from mouse scroll events.
    private float _mouseScrollX;
    /**
     * Written only by scroll events and by the reset in onCapturedPointer, so a scroll value keeps
     * its last reading through later move and button events.
     */
    private float _mouseScrollY;
    
    // The last time a mouse event other than scroll or button press/release was processed
    private long _lastTimeInputUpdated;

    public SystemCursorController(Activity activity, IActivityEventsBridge activityEventsBridge) {
        Log.i(LOG_TAG, "[SystemCursorController.ctor]");

        _activity = activity;
        _activityEventsBridge = activityEventsBridge;
        // Setup activity events listener
        activityEventsBridge.registerListener(this);
        // Setup pointer captured listener
        _focusedView = activity.getCurrentFocus();
        // Without a focused view, no captured-pointer listener is installed and onCapturedPointer
        // never runs.
        if(_focusedView != null)
            _focusedView.setOnCapturedPointerListener(this);
        
        // Load mouse cursor icon
        int defaultCursorIcon = activity.getResources().getIdentifier("default_cursor", "drawable", activity.getPackageName());
        Log.i(LOG_TAG, String.format("[SystemCursorController.ctor] packageName=%s, defaultCursorIcon=%s", activity.getPackageName(), defaultCursorIcon));
        _cursorBitmap = BitmapFactory.decodeResource(_activity.getResources(), defaultCursorIcon);
        // The hotspot is the centre of the bitmap: a 32x32 bitmap gets its hotspot at (16, 16).
        _cursorPointerIcon = PointerIcon.create(_cursorBitmap, _cursorBitmap.getWidth() * 0.5f, _cursorBitmap.getHeight() * 0.5f);
        Log.i(LOG_TAG, String.format("[SystemCursorController.ctor] hasWindowFocus()=%s, focusedView=%s", activity.hasWindowFocus(), _focusedView));
    }

    public void setCallbacksHandler(ISystemCursorCallbacksHandler callbacksHandler) {
        _callbacksHandler = callbacksHandler;
    }


    // Event processing functions

    private boolean processMouseMotionEvent(int inputSource, MotionEvent motionEvent) {
        // Only handle events coming from the given input source.
        boolean isMouseEvent = motionEvent.isFromSource(inputSource);
        // Position is updated for every matching event before the action switch, so scroll and
        // button events also overwrite it.
        if(isMouseEvent) {
            _mousePosX=motionEvent.getX();
            _mousePosY=motionEvent.getY();

            // Only scroll, button press and button release get their own handling; every other
            // action, such as a move, just stamps the time.
            int action = motionEvent.getAction();
            switch(action) {
                case MotionEvent.ACTION_SCROLL:
                {
                    _mouseScrollX = motionEvent.getAxisValue(MotionEvent.AXIS_HSCROLL);
                    _mouseScrollY = motionEvent.getAxisValue(MotionEvent.AXIS_VSCROLL);
                    break;
                }
                case MotionEvent.ACTION_BUTTON_PRESS:
                {
                    onMouseButtonPressed(motionEvent);
                    break;
                }
                case MotionEvent.ACTION_BUTTON_RELEASE:
                {
                    onMouseButtonReleased(motionEvent);
                    break;
                }
                default:
                {
                    // elapsedRealtime counts milliseconds since boot, including deep sleep, so
                    // readers must compare against the same clock.
                    _lastTimeInputUpdated = SystemClock.elapsedRealtime();
                    break;
                }
            }
        }

        return isMouseEvent;
    }

    private void onMouseButtonPressed(MotionEvent motionEvent) {
        if(_callbacksHandler != null) {
            // getActionButton gives the button that changed in this event; buttons other than
            // primary, secondary and tertiary are ignored.
            int actionButton = motionEvent.getActionButton();
            switch (actionButton) {
                case MotionEvent.BUTTON_PRIMARY:
                {
                    _callbacksHandler.onLeftBtnPressed(true);
                    break;
                }
                case MotionEvent.BUTTON_SECONDARY:
                {
                    _callbacksHandler.onRightBtnPressed(true);
                    break;
                }
                case MotionEvent.BUTTON_TERTIARY:
                {
                    _callbacksHandler.onMiddleBtnPressed(true);
                    break;
                }
                default:
                	break;
            }
        }
    }

    private void onMouseButtonReleased(MotionEvent motionEvent) {
        if(_callbacksHandler != null) {
            // Mirrors onMouseButtonPressed but sends false, so the handler clears the same button
            // it set on the press.
            int actionButton = motionEvent.getActionButton();
            switch (actionButton) {
                case MotionEvent.BUTTON_PRIMARY:
                {
                    _callbacksHandler.onLeftBtnPressed(false);
                    break;
                }
                case MotionEvent.BUTTON_SECONDARY:
                {
                    _callbacksHandler.onRightBtnPressed(false);
                    break;
                }
                case MotionEvent.BUTTON_TERTIARY:
                {
                    _callbacksHandler.onMiddleBtnPressed(false);
                    break;
                }
                default:
                    break;
            }
        }
    }



    public void updateCursorIcon() {
        Log.i(LOG_TAG, "[SystemCursorController.updateCursorIcon]");
        if(_focusedView != null)
            _focusedView.setPointerIcon(_cursorPointerIcon);
    }



    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStop() {
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus changes come through the activity events bridge registered in the constructor
        // rather than from the view.
        if (_callbacksHandler != null)
            _callbacksHandler.onWindowFocusChanged(hasFocus);
    }



    // Mouse pointer lock

    public void lockPointer() {
        Log.i(LOG_TAG, "[SystemCursorController.lockPointer]");
        // Capture is requested only on the view stored at construction; once it is granted, events
        // arrive in onCapturedPointer and onPointerCaptureChanged reports true.
        if(_focusedView != null)
            _focusedView.requestPointerCapture();
    }

    public void unlockPointer() {
        Log.i(LOG_TAG, "[SystemCursorController.unlockPointer]");
        if(_focusedView != null)
            _focusedView.releasePointerCapture();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        Log.i(LOG_TAG, String.format("[SystemCursorController.onPointerCaptureChanged] hasCapture=%s, focusedView=%s", hasCapture, _focusedView));
        if(_callbacksHandler != null)
            _callbacksHandler.onPointerCaptureChanged(hasCapture);
    }

    @Override
    public boolean onCapturedPointer(View view, MotionEvent motionEvent) {
        // Only relative mouse events are accepted. For any other source, all four position and
        // scroll values are zeroed and false is returned, so the event is not consumed.
        boolean didProcessMouseMotionEvent = processMouseMotionEvent(InputDevice.SOURCE_MOUSE_RELATIVE, motionEvent);
        if(!didProcessMouseMotionEvent) {
            _mousePosX = 0;
            _mousePosY = 0;
            _mouseScrollX = 0;
            _mouseScrollY = 0;
            return false;
        }

        return true;
    }


    public float getMousePosX() {
        return _mousePosX;
    }


    public float getMousePosY() {
        return _mousePosY;
    }

    
    public float getMouseScrollX() {
        return _mouseScrollX;
    }


    public float getMouseScrollY() {
        return _mouseScrollY;
    }


    public boolean isPointerLocked() {
        // Asks the view each time instead of keeping a flag, so capture released by the system is
        // reported as well.
        return _focusedView != null && _focusedView.hasPointerCapture();
    }


    /**
     * 0 until the first relative mouse event whose action is not scroll, button press or button
     * release.
     */
    public long getLastTimeInputUpdated() {
        return _lastTimeInputUpdated;
    }
}
