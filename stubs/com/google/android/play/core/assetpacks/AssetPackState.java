/*
 * Stand-in for Play Asset Delivery's AssetPackState (see AssetPackManager). No store tells of
 * versions or updates here, so the version tags are empty and the update availability is 0
 * (unknown).
 */
package com.google.android.play.core.assetpacks;

public class AssetPackState {
    private final String _name;
    private final int _status;
    private final int _errorCode;
    private final long _bytesDownloaded;
    private final long _totalBytesToDownload;

    AssetPackState(String name, int status, int errorCode, long bytesDownloaded, long totalBytesToDownload) {
        _name = name;
        _status = status;
        _errorCode = errorCode;
        _bytesDownloaded = bytesDownloaded;
        _totalBytesToDownload = totalBytesToDownload;
    }

    public String name() {
        return _name;
    }

    public int status() {
        return _status;
    }

    public int errorCode() {
        return _errorCode;
    }

    public long bytesDownloaded() {
        return _bytesDownloaded;
    }

    public long totalBytesToDownload() {
        return _totalBytesToDownload;
    }

    public int transferProgressPercentage() {
        return _status == AssetPackManager.STATUS_COMPLETED ? 100 : 0;
    }

    public String availableVersionTag() {
        return "";
    }

    public String installedVersionTag() {
        return "";
    }

    public int updateAvailability() {
        return 0;
    }
}
