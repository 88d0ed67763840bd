package com.tapsdk.tapad.internal.runtime;

/**
 * An asset is larger than its task allows.
 */
public final class SizeLimitException extends Exception {
}
