// Stand-in for the embedded animation renderer's drawable (a renderer, not rebuilt): it holds the
// composition, the actions waiting for it, and the frame animator, and draws nothing.
package com.tapsdk.tapad.lottie;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public final class LottieDrawable extends Drawable {

    /** Actions that wait for a composition. */
    public final ArrayList<Runnable> lazyCompositionTasks = new ArrayList<>();
    public final FrameStepper animator = new FrameStepper(this);
    public LottieComposition composition;

    void setComposition(LottieComposition value) {
        composition = value;
        animator.setRange(value.startFrame, value.endFrame);
        ArrayList<Runnable> pending = new ArrayList<>(lazyCompositionTasks);
        lazyCompositionTasks.clear();
        for (Runnable action : pending) {
            action.run();
        }
        invalidateSelf();
    }

    /** Resumes playback, once there is a composition. */
    public void resumeAnimation() {
        if (composition == null) {
            lazyCompositionTasks.add(this::resumeAnimation);
            return;
        }
        animator.resume();
    }

    void setFrame(float frame) {
        if (composition == null) {
            lazyCompositionTasks.add(() -> setFrame(frame));
            return;
        }
        animator.frame = Math.max(animator.minFrame, Math.min(animator.maxFrame, frame));
        invalidateSelf();
    }

    float getProgress() {
        if (composition == null || composition.endFrame <= composition.startFrame) {
            return 0f;
        }
        return (animator.frame - composition.startFrame) / (composition.endFrame - composition.startFrame);
    }

    @Override
    public int getIntrinsicWidth() {
        return composition == null ? -1 : composition.bounds.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return composition == null ? -1 : composition.bounds.height();
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
