/*
 * Queries Google Play Age Signals for the current user and turns the asynchronous result into one
 * of three callbacks on a PlayAgeSignalsResponseHandler. request sends a default AgeSignalsRequest
 * through the manager built in the constructor. The Task's success listener routes to
 * onCheckAgeSignalsSuccess and its failure listener to onCheckAgeSignalsFailure, so each request
 * reaches one handler method. The request_Test_ methods feed preset results or errors through a
 * FakeAgeSignalsManager into those same two private methods, so the handler sees the same value
 * shapes as in a real call.
 */
package com.obtefen.playAgeSignals;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.model.AgeSignalsVerificationStatus;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;

public class PlayAgeSignals {
    public static final String LOG_TAG = "EdkonNativePlugin";


    /**
     * Created once per instance; the test methods build their own fake managers, so they never
     * touch this one or the real requests made through it.
     */
    private final AgeSignalsManager _ageSignalsManager;
    private final Context _context;

    public PlayAgeSignals(Context context) {
        _context = context;

        // Initialize the AgeSignalsManager provider.
        _ageSignalsManager = AgeSignalsManagerFactory.create(context.getApplicationContext());
    }


    /**
     * Returns at once; the handler is called later from the Task listeners, which run on the main
     * thread because no executor is given.
     */
    public void request(PlayAgeSignalsResponseHandler responseHandler) {
        // Create a request.
        AgeSignalsRequest request = AgeSignalsRequest.builder().build();

        // Execute the checkAgeSignals() call.
        _ageSignalsManager
            .checkAgeSignals(request)
            .addOnSuccessListener(result -> onCheckAgeSignalsSuccess(result, responseHandler))
            .addOnFailureListener(exception -> onCheckAgeSignalsFailure(exception, responseHandler));
    }

    /**
     * A non-null userStatus is forwarded as a verified response with the age bounds and install
     * ID; a null one becomes onVerificationNotRequired, and no other field of the result is read.
     */
    private void onCheckAgeSignalsSuccess(AgeSignalsResult result, PlayAgeSignalsResponseHandler responseHandler) {

        // A missing user status means no verification is required.
        Integer outUserStatus = result.userStatus();
        // These stay null unless a user status is present, so the not-required branch never reads
        // the bounds or install ID.
        Integer outAgeLower = null;
        Integer outAgeUpper = null;
        String outInstallID = null;

        if(outUserStatus != null) {
            outAgeLower = result.ageLower();
            outAgeUpper = result.ageUpper();
            outInstallID = result.installId();

            Log.i(LOG_TAG, String.format("[PlayAgeSignals.onCheckAgeSignalsSuccess] userStatus=%s, installID=%s", outUserStatus, outInstallID)); 

            // Handle ageLower
            int age_lower = -1;
            // The handler takes plain ints, so a missing bound is sent as -1: a result with status
            // 1, ageLower 13 and no ageUpper reaches the handler as (1, 13, -1, installID).
            if(outAgeLower != null) {
                age_lower = outAgeLower;
            }


            // Handle ageUpper
            int age_upper = -1;
            if(outAgeUpper != null) {
                age_upper = outAgeUpper;
            }


            // Invoke the callback
            responseHandler.onVerificationSuccess(outUserStatus, age_lower, age_upper, outInstallID);
        }
        // Not required
        else {
            responseHandler.onVerificationNotRequired();
        }
    }

    /*
        checkAgeSignals() call returned an error
    */
    private void onCheckAgeSignalsFailure(Exception e, PlayAgeSignalsResponseHandler responseHandler) {
        // -100 is the code reported for any exception that is neither an AgeSignalsException nor
        // an ApiException.
        int errorCode = -100;

        // AgeSignalsException is tested first, so its getErrorCode value is used whenever it
        // matches; ApiException falls back to getStatusCode.
        if(e instanceof AgeSignalsException) {
            AgeSignalsException ageSignalsException = (AgeSignalsException) e;
            errorCode = ageSignalsException.getErrorCode();
        }
        else if(e instanceof ApiException) {
            ApiException apiEx = (ApiException)e;
            errorCode = apiEx.getStatusCode();
        }

        // The same text is both logged and passed to the handler, so the caller gets the numeric
        // code along with the exception's class name and message.
        String msg = String.format("[PlayAgeSignals.onCheckAgeSignalsFailure] errorCode=%s. Exception=%s. ExceptionMsg=%s", errorCode, e.getClass().getName(), e.getMessage());
        Log.e(LOG_TAG, msg);
        responseHandler.onVerificationFailure(errorCode, msg);

        e.printStackTrace();
    }



    /*
        TESTING functions, DO NOT use in production
    */
    // Test case: VERIFIED
    public void request_Test_VERIFIED(PlayAgeSignalsResponseHandler responseHandler) {
        // User is verified by Play (status 0).
        AgeSignalsResult nextAgeSignalsResult = 
            AgeSignalsResult
            .builder()                      
            .setUserStatus(AgeSignalsVerificationStatus.VERIFIED).build();
        // A fresh fake per call holds only this preset result, so presets from earlier test calls
        // cannot leak into this one.
        FakeAgeSignalsManager fakeAgeSignalsManager = new FakeAgeSignalsManager();
        fakeAgeSignalsManager.setNextAgeSignalsResult(nextAgeSignalsResult);

        // Execute the checkAgeSignals() call.
        AgeSignalsRequest request = AgeSignalsRequest.builder().build();
        // Uses the same listeners as request, so status 0 with no ages or install ID arrives as
        // onVerificationSuccess(0, -1, -1, null).
        fakeAgeSignalsManager
            .checkAgeSignals(request)
            .addOnSuccessListener(result -> onCheckAgeSignalsSuccess(result, responseHandler))
            .addOnFailureListener(exception -> onCheckAgeSignalsFailure(exception, responseHandler));
    }

    // Test case: SUPERVISED
    public void request_Test_SUPERVISED(int lower_age, int upper_age, String installID, PlayAgeSignalsResponseHandler responseHandler) {
        // User is supervised (status 1).
        AgeSignalsResult nextAgeSignalsResult = 
            AgeSignalsResult
            .builder()                      
            .setUserStatus(AgeSignalsVerificationStatus.SUPERVISED)
            .setAgeLower(lower_age)
            .setAgeUpper(upper_age)
            .setInstallId(installID)
            .build();
        // Both bound setters are called, so the -1 substitution never applies here and lower_age
        // and upper_age reach the handler exactly as passed, with status 1.
        FakeAgeSignalsManager fakeAgeSignalsManager = new FakeAgeSignalsManager();
        fakeAgeSignalsManager.setNextAgeSignalsResult(nextAgeSignalsResult);

        // Execute the checkAgeSignals() call.
        AgeSignalsRequest request = AgeSignalsRequest.builder().build();
        fakeAgeSignalsManager
            .checkAgeSignals(request)
            .addOnSuccessListener(result -> onCheckAgeSignalsSuccess(result, responseHandler))
            .addOnFailureListener(exception -> onCheckAgeSignalsFailure(exception, responseHandler));
    }

        // Test case: SUPERVISED_APPROVAL_PENDING
    public void request_Test_SUPERVISED_APPROVAL_PENDING(int lower_age, int upper_age, String installID, PlayAgeSignalsResponseHandler responseHandler) {
        // User is supervised with a pending approval (status 2).
        AgeSignalsResult nextAgeSignalsResult = 
            AgeSignalsResult
            .builder()                      
            .setUserStatus(AgeSignalsVerificationStatus.SUPERVISED_APPROVAL_PENDING)
            .setAgeLower(lower_age)
            .setAgeUpper(upper_age)
            .setInstallId(installID)
            .build();
        // Same flow as the supervised case, differing only in the status of 2.
        FakeAgeSignalsManager fakeAgeSignalsManager = new FakeAgeSignalsManager();
        fakeAgeSignalsManager.setNextAgeSignalsResult(nextAgeSignalsResult);

        // Execute the checkAgeSignals() call.
        AgeSignalsRequest request = AgeSignalsRequest.builder().build();

        fakeAgeSignalsManager
            .checkAgeSignals(request)
            .addOnSuccessListener(result -> onCheckAgeSignalsSuccess(result, responseHandler))
            .addOnFailureListener(exception -> onCheckAgeSignalsFailure(exception, responseHandler));
    }

    // Test case: UNKNOWN
    public void request_Test_UNKNOWN(PlayAgeSignalsResponseHandler responseHandler) {
        // The user's age can't be determined based on their age signals (status 4).
        AgeSignalsResult nextAgeSignalsResult = 
            AgeSignalsResult
            .builder()                      
            .setUserStatus(AgeSignalsVerificationStatus.UNKNOWN).build();
        // Like the verified case, no bounds or install ID are set, so the handler receives (4, -1,
        // -1, null).
        FakeAgeSignalsManager fakeAgeSignalsManager = new FakeAgeSignalsManager();
        fakeAgeSignalsManager.setNextAgeSignalsResult(nextAgeSignalsResult);

        // Execute the checkAgeSignals() call.
        AgeSignalsRequest request = AgeSignalsRequest.builder().build();
        fakeAgeSignalsManager
            .checkAgeSignals(request)
            .addOnSuccessListener(result -> onCheckAgeSignalsSuccess(result, responseHandler))
            .addOnFailureListener(exception -> onCheckAgeSignalsFailure(exception, responseHandler));
    }

    // Test case: AgeSignalsErrorCode
    public void request_Test_AgeSignalsErrorCode(int errorCode, PlayAgeSignalsResponseHandler responseHandler) {
        // Returns error code
        FakeAgeSignalsManager fakeAgeSignalsManager = new FakeAgeSignalsManager();
        // The code passes through unchanged: onCheckAgeSignalsFailure reads it back with
        // getErrorCode, so an errorCode of 7 leads to onVerificationFailure(7, msg).
        AgeSignalsException testException = new AgeSignalsException(errorCode);
        fakeAgeSignalsManager.setNextAgeSignalsException(testException);

        // Execute the checkAgeSignals() call.
        AgeSignalsRequest request = AgeSignalsRequest.builder().build();
        fakeAgeSignalsManager
            .checkAgeSignals(request)
            .addOnSuccessListener(result -> onCheckAgeSignalsSuccess(result, responseHandler))
            .addOnFailureListener(exception -> onCheckAgeSignalsFailure(exception, responseHandler));
    }

    // Test case: Empty
    public void request_Test_Empty(PlayAgeSignalsResponseHandler responseHandler) {
        // Returns nothing
        responseHandler.onVerificationNotRequired();
    }
}
