// Stand-in for the embedded animation renderer's view (a renderer, not rebuilt): an ImageView
// whose drawable steps frames and draws nothing of the animation.
package com.tapsdk.tapad.lottie;

import android.content.Context;
import android.widget.ImageView;

public class LottieAnimationView extends ImageView {

    public final LottieDrawable lottieDrawable = new LottieDrawable();

    public LottieAnimationView(Context context) {
        super(context);
        setImageDrawable(lottieDrawable);
    }

    /** Cancels playback. */
    public void cancelAnimation() {
        lottieDrawable.lazyCompositionTasks.clear();
        lottieDrawable.animator.stop(true);
    }

    /** Pauses playback. */
    public void pauseAnimation() {
        lottieDrawable.lazyCompositionTasks.clear();
        lottieDrawable.animator.stop(false);
    }

    public LottieComposition getComposition() {
        return lottieDrawable.composition;
    }

    public void setComposition(LottieComposition composition) {
        lottieDrawable.setComposition(composition);
        // The drawable's size changes with its composition.
        setImageDrawable(null);
        setImageDrawable(lottieDrawable);
    }

    public void setRepeatCount(int count) {
        lottieDrawable.animator.repeatCount = count;
    }

    public int getRepeatCount() {
        return lottieDrawable.animator.repeatCount;
    }

    public void setSpeed(float speed) {
        lottieDrawable.animator.speed = speed;
    }

    public float getSpeed() {
        return lottieDrawable.animator.speed;
    }

    public void setProgress(float progress) {
        LottieComposition composition = lottieDrawable.composition;
        if (composition == null) {
            lottieDrawable.lazyCompositionTasks.add(() -> setProgress(progress));
            return;
        }
        lottieDrawable.setFrame(composition.startFrame + progress * (composition.endFrame - composition.startFrame));
    }

    public float getProgress() {
        return lottieDrawable.getProgress();
    }

    public float getMinFrame() {
        return lottieDrawable.animator.minFrame;
    }

    public float getMaxFrame() {
        return lottieDrawable.animator.maxFrame;
    }

    public void setFrame(int frame) {
        lottieDrawable.setFrame(frame);
    }
}
