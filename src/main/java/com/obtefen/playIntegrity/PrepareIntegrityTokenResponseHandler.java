/*
 * Callbacks for PlayIntegrity.prepareIntegrityToken; onSuccess means a token provider is now
 * stored.
 */
package com.obtefen.playIntegrity;

public interface PrepareIntegrityTokenResponseHandler {

    public void onSuccess();

    public void onFailure(int errorCode, String message);
}
