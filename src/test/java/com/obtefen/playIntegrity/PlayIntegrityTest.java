/*
 * Checks that PlayIntegrity reports failures through its handlers. Preparing a token where the
 * integrity service cannot be bound must end in onFailure with the library's error code and
 * exception text. Requesting a token before any prepare must fail at once with Integer.MIN_VALUE
 * as the code.
 */
package com.obtefen.playIntegrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayIntegrityTest {
    @Test
    public void prepareWithoutPlayStoreReachesFailureWithTheLibraryCode() throws InterruptedException {
        // A device without the Play Store refuses the binding to its integrity service.
        Application application = RuntimeEnvironment.getApplication();
        // Marks this bind action as unbindable, so the library's attempt to reach the integrity
        // service fails.
        shadowOf(application).declareActionUnbindable("com.google.android.play.core.expressintegrityservice.BIND_EXPRESS_INTEGRITY_SERVICE");
        List<String> events = new ArrayList<>();

        PlayIntegrity playIntegrity = new PlayIntegrity(application);
        playIntegrity.setCloudProjectNumber(123456789);
        playIntegrity.prepareIntegrityToken(new PrepareIntegrityTokenResponseHandler() {
            public void onSuccess() {
                events.add("success");
            }

            public void onFailure(int errorCode, String message) {
                events.add("failure " + errorCode + " " + message);
            }
        });
        // The library binds on a thread of its own, then answers on the main thread.
        for (int wait = 0; wait < 100 && events.isEmpty(); wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Exactly one callback must arrive, with no second answer after the failure.
        assertEquals(1, events.size());
        // The code is passed on unchanged, and the message starts with the exception's class name
        // followed by that same code.
        assertTrue(events.get(0), events.get(0).startsWith("failure -2 com.google.android.play.core.integrity.StandardIntegrityException -2: "));
    }

    @Test
    public void requestBeforePrepareReachesFailure() {
        List<String> events = new ArrayList<>();

        new PlayIntegrity(RuntimeEnvironment.getApplication()).requestIntegrityToken("hash", new RequestIntegrityTokenResponseHandler() {
            public void onSuccess(String token) {
                events.add("success");
            }

            public void onFailure(int errorCode, String message) {
                events.add("failure " + errorCode);
            }
        });

        // No looper idling is needed: the failure must be delivered during the call itself.
        assertEquals(List.of("failure " + Integer.MIN_VALUE), events);
    }
}
