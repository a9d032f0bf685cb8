/*
 * Checks that PlayAgeSignals maps Play age-signal results onto its three handler callbacks. Test
 * requests with preset results must give not-required, or success with status, age bounds and
 * install id. A real request on a device without the Play Store must give failure with the
 * library's error code. Results arrive on the main looper, so each test idles it before asserting.
 */
package com.obtefen.playAgeSignals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.play.agesignals.model.AgeSignalsErrorCode;
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayAgeSignalsTest {
    private final List<String> _events = new ArrayList<>();
    private final List<String> _messages = new ArrayList<>();

    /**
     * Records each callback with its arguments; failure messages are also kept apart so their text
     * can be checked.
     */
    private final PlayAgeSignalsResponseHandler _handler = new PlayAgeSignalsResponseHandler() {
        public void onVerificationSuccess(int status, int ageLower, int ageUpper, String installID) {
            _events.add("success " + status + " " + ageLower + " " + ageUpper + " " + installID);
        }

        public void onVerificationFailure(int errorCode, String message) {
            _events.add("failure " + errorCode);
            _messages.add(message);
        }

        public void onVerificationNotRequired() {
            _events.add("not required");
        }
    };

    private PlayAgeSignals ageSignals() {
        return new PlayAgeSignals(RuntimeEnvironment.getApplication());
    }

    @Test
    public void resultsReachSuccessWithStatusAndBoundsOrNotRequired() {
        PlayAgeSignals ageSignals = ageSignals();
        // The three requests are queued in this order, and the expected list requires their
        // callbacks to arrive in the same order.
        ageSignals.request_Test_Empty(_handler);
        ageSignals.request_Test_SUPERVISED(13, 17, "install-1", _handler);
        ageSignals.request_Test_VERIFIED(_handler);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("not required", "success " + AgeSignalsVerificationStatus.SUPERVISED + " 13 17 install-1",
                "success " + AgeSignalsVerificationStatus.VERIFIED + " -1 -1 null"), _events);
    }

    @Test
    public void errorsReachFailureWithTheLibraryCode() {
        // There is no Play Store on this device, and the library says so.
        ageSignals().request(_handler);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("failure " + AgeSignalsErrorCode.PLAY_STORE_NOT_FOUND), _events);
        // The message must name AgeSignalsException; it is also passed as the assertion message so
        // that a failure shows the actual text.
        assertTrue(_messages.get(0), _messages.get(0).contains("AgeSignalsException"));
    }
}
