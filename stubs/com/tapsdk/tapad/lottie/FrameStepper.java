// Stand-in for the embedded animation renderer's frame animator (a renderer, not rebuilt): it
// steps the frame between the composition's first and last frame at the speed and repeat count
// set.
package com.tapsdk.tapad.lottie;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

public final class FrameStepper implements Runnable {

    private static final float FRAMES_PER_SECOND = 60f;
    private static final long STEP_MS = 16;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Drawable target;
    public float minFrame;
    public float maxFrame;
    public float frame;
    public float speed = 1f;
    public int repeatCount;
    private int repeated;
    /** Whether it runs. */
    public boolean running;

    FrameStepper(Drawable target) {
        this.target = target;
    }

    void setRange(float min, float max) {
        minFrame = min;
        maxFrame = max;
        frame = Math.max(min, Math.min(max, frame));
    }

    void resume() {
        if (!running) {
            running = true;
            handler.postDelayed(this, STEP_MS);
        }
    }

    /** Stops stepping; a reset also forgets the repeats done. */
    public void stop(boolean reset) {
        handler.removeCallbacks(this);
        running = false;
        if (reset) {
            repeated = 0;
        }
    }

    @Override
    public void run() {
        if (!running) {
            return;
        }
        frame += speed * FRAMES_PER_SECOND * STEP_MS / 1000f;
        if (frame > maxFrame || frame < minFrame) {
            if (repeatCount < 0 || repeated < repeatCount) {
                repeated++;
                frame = speed < 0f ? maxFrame : minFrame;
            } else {
                frame = speed < 0f ? minFrame : maxFrame;
                running = false;
            }
        }
        target.invalidateSelf();
        if (running) {
            handler.postDelayed(this, STEP_MS);
        }
    }
}
