// Stand-in for the embedded animation renderer's composition (a renderer, not rebuilt): its
// bounds, first frame and last frame.
package com.tapsdk.tapad.lottie;

import android.graphics.Rect;

public final class LottieComposition {

    public final Rect bounds;
    public final float startFrame;
    public final float endFrame;

    public LottieComposition(Rect bounds, float startFrame, float endFrame) {
        this.bounds = bounds;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }
}
