// Stand-in for the embedded animation renderer's parse result (a renderer, not rebuilt): the
// composition, or the error.
package com.tapsdk.tapad.lottie;

public final class LottieResult<V> {

    public final V value;
    public final Throwable exception;

    public LottieResult(V value, Throwable error) {
        this.value = value;
        this.exception = error;
    }
}
