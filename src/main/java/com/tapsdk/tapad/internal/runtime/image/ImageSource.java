package com.tapsdk.tapad.internal.runtime.image;

/**
 * Where an image comes from: a URI (https or a local file), or given bytes under a cache key.
 */
public final class ImageSource {

    public final String key;
    public final byte[] bytes;

    private ImageSource(String key, byte[] bytes) {
        this.key = key;
        this.bytes = bytes;
    }

    public static ImageSource fromUri(String uri) {
        return new ImageSource(uri, null);
    }

    public static ImageSource fromBytes(String key, byte[] bytes) {
        return new ImageSource(key, bytes);
    }
}
