/*
 * Stand-in for Play Asset Delivery's AssetLocation (see AssetPackManager): where a file of a pack
 * lies on the device.
 */
package com.google.android.play.core.assetpacks;

public class AssetLocation {
    private final String _path;
    private final long _offset;
    private final long _size;

    AssetLocation(String path, long offset, long size) {
        _path = path;
        _offset = offset;
        _size = size;
    }

    public String path() {
        return _path;
    }

    public long offset() {
        return _offset;
    }

    public long size() {
        return _size;
    }
}
