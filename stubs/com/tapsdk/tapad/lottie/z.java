// Stand-in for the embedded animation renderer's drawable (a renderer, not rebuilt): it holds the
// composition, the actions waiting for it, and the frame animator, and draws nothing.
package com.tapsdk.tapad.lottie;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public final class z extends Drawable {

    /** Actions that wait for a composition. */
    public final ArrayList<Runnable> e = new ArrayList<>();
    public final FrameStepper c_2 = new FrameStepper(this);
    public h composition;

    void setComposition(h value) {
        composition = value;
        c_2.setRange(value.j, value.k);
        ArrayList<Runnable> pending = new ArrayList<>(e);
        e.clear();
        for (Runnable action : pending) {
            action.run();
        }
        invalidateSelf();
    }

    /** Resumes playback, once there is a composition. */
    public void e() {
        if (composition == null) {
            e.add(this::e);
            return;
        }
        c_2.resume();
    }

    void setFrame(float frame) {
        if (composition == null) {
            e.add(() -> setFrame(frame));
            return;
        }
        c_2.frame = Math.max(c_2.minFrame, Math.min(c_2.maxFrame, frame));
        invalidateSelf();
    }

    float getProgress() {
        if (composition == null || composition.k <= composition.j) {
            return 0f;
        }
        return (c_2.frame - composition.j) / (composition.k - composition.j);
    }

    @Override
    public int getIntrinsicWidth() {
        return composition == null ? -1 : composition.i.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return composition == null ? -1 : composition.i.height();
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
