/*
 * Callbacks for PlayIntegrity.requestIntegrityToken, delivering either the token string or an
 * error code and message.
 */
package com.obtefen.playIntegrity;

public interface RequestIntegrityTokenResponseHandler {

    public void onSuccess(String token);

    public void onFailure(int errorCode, String message);
}
