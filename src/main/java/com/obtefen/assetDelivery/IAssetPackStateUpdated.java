/*
 * Implemented by Unity's scripts: each state update of the pack a handler was added for with
 * AssetDeliveryController.addDownloadStateUpdateHandler.
 */
package com.obtefen.assetDelivery;

public interface IAssetPackStateUpdated {
    void onStateUpdated(String assetPackName, int errorCode, int status, long bytesDownloaded, long totalBytesToDownload,
                        int transferProgressPercentage, String availableVersionTag, String installedVersionTag, int updateAvailability);
}
