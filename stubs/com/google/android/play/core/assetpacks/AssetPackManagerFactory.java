/*
 * Stand-in for Play Asset Delivery's factory (com.google.android.play.core.assetpacks), not served
 * in the version AssetDeliveryController calls. See AssetPackManager.
 */
package com.google.android.play.core.assetpacks;

import android.content.Context;

public final class AssetPackManagerFactory {
    private AssetPackManagerFactory() {
    }

    public static AssetPackManager getInstance(Context context) {
        return new AssetPackManager(context);
    }
}
