/*
 * Implemented by Unity's scripts: how the download confirmation dialog of
 * AssetDeliveryController.showConfirmationDialog ended.
 */
package com.obtefen.assetDelivery;

public interface IConfirmationDialogResponse {
    void onAccepted();

    void onCanceled();

    void onError(int resultCode);
}
