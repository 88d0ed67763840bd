package com.tapsdk.tapad.internal.runtime.image;

/**
 * How the runtime wants an image shown; handed through to ImageCache as it is.
 */
public final class ImageOptions {
}
