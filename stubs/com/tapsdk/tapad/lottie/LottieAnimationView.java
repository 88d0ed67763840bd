// Stand-in for the embedded animation renderer's view (a renderer, not rebuilt): an ImageView
// whose drawable steps frames and draws nothing of the animation.
package com.tapsdk.tapad.lottie;

import android.content.Context;
import android.widget.ImageView;

public class LottieAnimationView extends ImageView {

    public final z c_2 = new z();

    public LottieAnimationView(Context context) {
        super(context);
        setImageDrawable(c_2);
    }

    /** Cancels playback. */
    public void a() {
        c_2.e.clear();
        c_2.c_2.c(true);
    }

    /** Pauses playback. */
    public void c() {
        c_2.e.clear();
        c_2.c_2.c(false);
    }

    public h getComposition() {
        return c_2.composition;
    }

    public void setComposition(h composition) {
        c_2.setComposition(composition);
        // The drawable's size changes with its composition.
        setImageDrawable(null);
        setImageDrawable(c_2);
    }

    public void setRepeatCount(int count) {
        c_2.c_2.repeatCount = count;
    }

    public int getRepeatCount() {
        return c_2.c_2.repeatCount;
    }

    public void setSpeed(float speed) {
        c_2.c_2.speed = speed;
    }

    public float getSpeed() {
        return c_2.c_2.speed;
    }

    public void setProgress(float progress) {
        h composition = c_2.composition;
        if (composition == null) {
            c_2.e.add(() -> setProgress(progress));
            return;
        }
        c_2.setFrame(composition.j + progress * (composition.k - composition.j));
    }

    public float getProgress() {
        return c_2.getProgress();
    }

    public float getMinFrame() {
        return c_2.c_2.minFrame;
    }

    public float getMaxFrame() {
        return c_2.c_2.maxFrame;
    }

    public void setFrame(int frame) {
        c_2.setFrame(frame);
    }
}
