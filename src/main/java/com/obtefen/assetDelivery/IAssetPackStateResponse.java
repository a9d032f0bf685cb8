/*
 * Implemented by Unity's scripts: a pack's state, from AssetDeliveryController.getAssetPacksStates.
 */
package com.obtefen.assetDelivery;

public interface IAssetPackStateResponse {
    /**
     * Reports one pack by assetPackName, with progress both as bytesDownloaded of
     * totalBytesToDownload and as transferProgressPercentage.
     */
    void onSuccess(String assetPackName, int errorCode, int status, long bytesDownloaded, long totalBytesToDownload,
                   int transferProgressPercentage, String availableVersionTag, String installedVersionTag, int updateAvailability);

    /**
     * A failure names its pack too, so one handler can serve several packs.
     */
    void onFailure(String assetPackName, String errorMessage, int errorCode);
}
