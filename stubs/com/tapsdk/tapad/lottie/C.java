// Stand-in for the embedded animation renderer's parse result (a renderer, not rebuilt): the
// composition, or the error.
package com.tapsdk.tapad.lottie;

public final class C {

    public final Object a;
    public final Throwable b;

    public C(Object value, Throwable error) {
        this.a = value;
        this.b = error;
    }
}
