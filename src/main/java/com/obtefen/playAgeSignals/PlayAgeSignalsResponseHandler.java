/*
 * Receives the outcome of one PlayAgeSignals call. One method is called per request, and -1 stands
 * for an unknown age bound.
 */
package com.obtefen.playAgeSignals;

public interface PlayAgeSignalsResponseHandler {

    // The age signals have been verified
    public void onVerificationSuccess(int status, int ageLower, int ageUpper, String installID);

    // The age signals have not been verified. Something went wrong with the request
    public void onVerificationFailure(int errorCode, String message);

    // Verification is not required
    public void onVerificationNotRequired();
}
