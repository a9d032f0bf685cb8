/*
 * Stand-in for Play Asset Delivery's AssetPackStates (see AssetPackManager): the states by pack
 * name.
 */
package com.google.android.play.core.assetpacks;

import java.util.Map;

public class AssetPackStates {
    private final Map<String, AssetPackState> _packStates;

    AssetPackStates(Map<String, AssetPackState> packStates) {
        _packStates = packStates;
    }

    public Map<String, AssetPackState> packStates() {
        return _packStates;
    }
}
