/*
 * Implemented by Unity's scripts: where a file of an asset pack lies, from
 * AssetDeliveryController.getAssetPacksData.
 */
package com.obtefen.assetDelivery;

public interface IAssetPackDataResponse {
    void onSuccess(String assetPackName, String path, long offset, long size);

    void onFailure(String assetPackName, String errorMessage);
}
