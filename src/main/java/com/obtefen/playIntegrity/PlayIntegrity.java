/*
 * Wraps the Play Integrity standard API in two steps that must run in order. prepareIntegrityToken
 * asks the StandardIntegrityManager for a token provider bound to the configured cloud project
 * number and stores it in _tokenProvider. requestIntegrityToken then uses that stored provider to
 * get a token for a request hash. Each step reports through its own handler interface and turns
 * failures into an error code and a message.
 */
package com.obtefen.playIntegrity;

import android.content.Context;

import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityException;
import com.google.android.play.core.integrity.StandardIntegrityManager;

public class PlayIntegrity {
    public static final String LOG_TAG = "EdkonNativePlugin";


    private final StandardIntegrityManager _standardIntegrityManager;
    /**
     * Null until a prepareIntegrityToken call succeeds; each later successful prepare replaces it.
     * While it is null, requestIntegrityToken reports a failure.
     */
    private StandardIntegrityManager.StandardIntegrityTokenProvider _tokenProvider;
    private final Context _context;
    /**
     * Read only when a prepare request is built, so setCloudProjectNumber must come before
     * prepareIntegrityToken; otherwise 0 is sent.
     */
    private long _cloudProjectNumber = 0;

    public PlayIntegrity(Context context) {
        // Initialize the StandardIntegrityManager provider.
        _context = context;
        _standardIntegrityManager = IntegrityManagerFactory.createStandard(context);
    }

    public void setCloudProjectNumber(long projectNumber) {
        _cloudProjectNumber = projectNumber;
    }

    public void prepareIntegrityToken(PrepareIntegrityTokenResponseHandler responseHandler) {
        // Prepare integrity token provider.
        StandardIntegrityManager.PrepareIntegrityTokenRequest prepareIntegrityTokenRequest =
            StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
               .setCloudProjectNumber(_cloudProjectNumber)
               .build();

        _standardIntegrityManager
            .prepareIntegrityToken(prepareIntegrityTokenRequest)
            .addOnSuccessListener(tokenProvider -> {
                // Can be reused to later get an integrity token.
                _tokenProvider = tokenProvider;
                responseHandler.onSuccess();
            })
            .addOnFailureListener(exception -> {
                String msg = String.format("%s %s", exception.getClass().getName(), exception.getMessage());
                // A StandardIntegrityException supplies its own error code; any other exception is
                // reported with Integer.MIN_VALUE as its code, and both carry the class name and
                // message.
                if(exception instanceof StandardIntegrityException) {
                    StandardIntegrityException integrityEx = (StandardIntegrityException)exception;
                    responseHandler.onFailure(integrityEx.getErrorCode(), msg);
                }
                else {
                    responseHandler.onFailure(Integer.MIN_VALUE, msg);
                }
                exception.printStackTrace();
            });
    }

    /**
     * Requires a provider stored by an earlier successful prepareIntegrityToken, else the handler
     * gets a failure with Integer.MIN_VALUE; requestHash is placed into the token request unchanged.
     */
    public void requestIntegrityToken(String requestHash, RequestIntegrityTokenResponseHandler responseHandler) {
        if (_tokenProvider == null) {
            responseHandler.onFailure(Integer.MIN_VALUE, "[PlayIntegrity.requestIntegrityToken] _tokenProvider is null! prepareIntegrityToken has not succeeded.");
            return;
        }

        StandardIntegrityManager.StandardIntegrityTokenRequest integrityTokenRequest =
            StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
            .setRequestHash(requestHash)
            .build();

        _tokenProvider.request(integrityTokenRequest)
            .addOnSuccessListener(response -> {
                // Only the token string is passed on; failures are mapped to codes the same way as
                // in prepareIntegrityToken.
                String integrityToken = response.token();
                responseHandler.onSuccess(integrityToken);
            })
            .addOnFailureListener(exception -> {
                String msg = String.format("%s %s", exception.getClass().getName(), exception.getMessage());
                if(exception instanceof StandardIntegrityException) {
                    StandardIntegrityException integrityEx = (StandardIntegrityException)exception;
                    responseHandler.onFailure(integrityEx.getErrorCode(), msg);
                }
                else {
                    responseHandler.onFailure(Integer.MIN_VALUE, msg);
                }
                exception.printStackTrace();
            });

    }
}
