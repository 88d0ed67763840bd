// Stand-in for the embedded animation renderer's composition (a renderer, not rebuilt): its
// bounds, first frame and last frame.
package com.tapsdk.tapad.lottie;

import android.graphics.Rect;

public final class h {

    public final Rect i;
    public final float j;
    public final float k;

    public h(Rect bounds, float startFrame, float endFrame) {
        this.i = bounds;
        this.j = startFrame;
        this.k = endFrame;
    }
}
