package com.tapsdk.tapad.internal.runtime;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A task's result for the runtime, encoded like AssetTask: the fields in constructor order, the
 * two strings as a byte count and UTF-8 bytes.
 */
public final class AssetResult {

    public final int status;
    public final long id;
    public final int httpCode;
    public final int width;
    public final int height;
    public final long bytes;
    public final long durationMs;
    public final String location;
    public final String mimeType;

    public AssetResult(int status, long id, int httpCode, int width, int height, long bytes,
                       long durationMs, String location, String mimeType) {
        this.status = status;
        this.id = id;
        this.httpCode = httpCode;
        this.width = width;
        this.height = height;
        this.bytes = bytes;
        this.durationMs = durationMs;
        this.location = location;
        this.mimeType = mimeType;
    }

    public static AssetResult failure(long id, int status, int httpCode) {
        return new AssetResult(status, id, httpCode, 0, 0, 0, 0, "", "");
    }

    public byte[] encode() {
        byte[] locationBytes = location.getBytes(StandardCharsets.UTF_8);
        byte[] mimeBytes = mimeType.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(48 + locationBytes.length + mimeBytes.length)
                .putInt(status).putLong(id).putInt(httpCode).putInt(width).putInt(height)
                .putLong(bytes).putLong(durationMs)
                .putInt(locationBytes.length).put(locationBytes)
                .putInt(mimeBytes.length).put(mimeBytes)
                .array();
    }
}
