package com.tapsdk.tapad.internal.runtime;

/**
 * Receives AssetLoader's encoded results; the runtime hands it in.
 */
public interface AssetListener {
    void onResult(byte[] result);
}
