// Stand-in for the embedded animation renderer's parse result (a renderer, not rebuilt): the
// composition, or null when the JSON could not be parsed.
package com.tapsdk.tapad.lottie;

public final class LottieResult<V> {

    public final V value;

    public LottieResult(V value) {
        this.value = value;
    }
}
