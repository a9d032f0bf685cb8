/*
 * Stand-in for Play Asset Delivery's exception (see AssetPackManager), with its error code.
 */
package com.google.android.play.core.assetpacks;

public class AssetPackException extends Exception {
    private final int _errorCode;

    public AssetPackException(int errorCode) {
        super("Asset pack error " + errorCode);
        _errorCode = errorCode;
    }

    public int getErrorCode() {
        return _errorCode;
    }
}
