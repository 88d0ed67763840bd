package com.tapsdk.tapad.internal.runtime;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A task message from the runtime. Big-endian: int type, long id, int assetKind, long timeoutMs,
 * long maxBytes, then source and stagingPath, each an int byte count and that many UTF-8 bytes.
 */
public final class AssetTask {

    public int type;
    public long id;
    public int assetKind;
    public long timeoutMs;
    public long maxBytes;
    public String source;
    public String stagingPath;

    /** Throws a RuntimeException for a payload that is short, has a negative count or bytes left over. */
    public static AssetTask parse(byte[] payload) {
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        AssetTask task = new AssetTask();
        task.type = buffer.getInt();
        task.id = buffer.getLong();
        task.assetKind = buffer.getInt();
        task.timeoutMs = buffer.getLong();
        task.maxBytes = buffer.getLong();
        task.source = readString(buffer);
        task.stagingPath = readString(buffer);
        if (buffer.hasRemaining()) {
            throw new IllegalArgumentException("asset task has trailing bytes");
        }
        return task;
    }

    private static String readString(ByteBuffer buffer) {
        int count = buffer.getInt();
        if (count < 0) {
            throw new IllegalArgumentException("negative string length");
        }
        byte[] bytes = new byte[count];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
