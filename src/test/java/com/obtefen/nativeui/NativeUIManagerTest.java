/*
 * Checks NativeUIManager as CustomMainUnityActivity exposes it. Info and ask popups must call back
 * with their request id when a button is clicked and then close, a toast must show its text, and
 * the consent and rate-us flows must each end in one expected callback. Events go into one list
 * per test, and the main looper is idled after each action so that posted callbacks have run
 * before the assertions.
 */
package com.obtefen.nativeui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.obtefen.main.ExitTrap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeUIManagerTest {
    @Rule
    public final TestRule exitTrap = ExitTrap.rule();

    private final List<String> _events = new ArrayList<>();
    private NativeUIManager _manager;

    @Before
    public void setUp() {
        // The activity is started and resumed so that dialogs and toasts have a running window;
        // the returned interface is cast to the concrete manager to reach its methods.
        _manager = (NativeUIManager) ExitTrap.createMainActivity(new Intent()).start().resume().get().getNativeUIManager();
    }

    /**
     * Records which button each popup reported, together with its request id.
     */
    private final InfoPopupResultHandler _popupHandler = new InfoPopupResultHandler() {
        public void onOKBtnClickedHandler(int requestID) { _events.add("ok " + requestID); }
        public void onNOBtnClickedHandler(int requestID) { _events.add("no " + requestID); }
    };

    /**
     * Clicks a button on the most recently shown dialog and runs pending main-thread work, so the
     * click's callback and dismissal happen before the caller checks the returned dialog.
     */
    private AlertDialog clickLatest(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void popupButtonsCallBackWithTheirRequestIdAndClose() {
        _manager.showInfoPopup("Info", "msg", "OK", 7, _popupHandler);
        // The info popup's positive button for id 7 must log "ok 7" and close the dialog.
        assertFalse(clickLatest(DialogInterface.BUTTON_POSITIVE).isShowing());

        _manager.showAskPopup("Ask", "msg", "Yes", "No", 8, _popupHandler);
        // The ask popup's negative button for id 8 must log "no 8"; a positive click would have
        // logged "ok 8" instead.
        assertFalse(clickLatest(DialogInterface.BUTTON_NEGATIVE).isShowing());

        assertEquals(List.of("ok 7", "no 8"), _events);
    }

    @Test
    public void toastShowsItsText() {
        _manager.showToast("Saved", Toast.LENGTH_SHORT);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void consentFlowEndsDismissed() {
        _manager.requestConsentInformationForm(new ConsentInformationUpdateHandler() {
            public void onRequestConsentError(int errorCode, String errorMsg) { _events.add("request error " + errorCode); }
            public void onLoadAndShowConsentFormError(int errorCode, String errorMsg) { _events.add("form error " + errorCode); }
            public void onConsentFormDismissed() { _events.add("dismissed"); }
        });
        // The consent flow completes through posted tasks; after idling, only the dismissal is
        // expected and neither error callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("dismissed"), _events);
    }

    @Test
    public void rateUsFlowWithoutPlayStoreEndsInFailure() {
        _manager.requestRateUsPopup(new RequestRateUsPopupHandler() {
            public void onSuccess() { _events.add("success"); }
            public void onFailure() { _events.add("failure"); }
        });
        // With no Play Store present, the flow must report only onFailure, never onSuccess.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("failure"), _events);
    }
}
