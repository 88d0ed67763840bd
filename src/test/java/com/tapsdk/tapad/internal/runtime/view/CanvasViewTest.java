/*
 * Robolectric native-graphics tests that draw a CanvasView into a 400x300 bitmap and read pixels
 * back. op() builds a DrawOp whose x, y, width and height are fractions of the view size. The
 * second test binds an arc's sweep to an animated key and checks that detaching the view cancels
 * its animators.
 */
package com.tapsdk.tapad.internal.runtime.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasViewTest {

    /**
     * Positions and sizes are fractions, so x 0.5 on a 400-wide view is 200 px.
     */
    public static DrawOp op(int type, int color, float x, float y, float width, float height) {
        DrawOp op = new DrawOp();
        op.type = type;
        op.color = color;
        op.x = x;
        op.y = y;
        op.width = width;
        op.height = height;
        return op;
    }

    /**
     * The bitmap is the same 400x300 size as the view layout, so pixel coordinates match view
     * coordinates.
     */
    private static Bitmap render(CanvasView view) {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void drawsOpsAgainstViewSizeAndClearsWhatCameBefore() {
        CanvasView view = new CanvasView(Robolectric.buildActivity(Activity.class).get());
        view.layout(0, 0, 400, 300);
        // Type 1 at 0,0 with size 1,1 fills the whole view red.
        view.drawOps.add(op(1, Color.RED, 0f, 0f, 1f, 1f));
        // Type 9 clears x 200 to 400, so (300,150) ends up transparent, while (180,20) to its left
        // stays red.
        view.drawOps.add(op(9, 0, 0.5f, 0f, 0.5f, 1f));
        // The circle's centre is at 0.25*400 = 100 and 0.5*300 = 150; its radius of 20 is in
        // pixels, so (100,185), 35 px below the centre, stays red.
        DrawOp circle = op(3, Color.BLUE, 0.25f, 0.5f, 0f, 0f);
        circle.radius = 20f;
        view.drawOps.add(circle);

        Bitmap bitmap = render(view);
        assertEquals(Color.RED, bitmap.getPixel(180, 20));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(300, 150));
        assertEquals(Color.BLUE, bitmap.getPixel(100, 150));
        assertEquals(Color.RED, bitmap.getPixel(100, 185));
    }

    @Test
    public void animatedKeyMovesOpsAndDetachCancels() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        CanvasView view = new CanvasView(activity);
        root.addView(view, new FrameLayout.LayoutParams(400, 300));
        view.layout(0, 0, 400, 300);
        // The arc is centred at (200,150) with radius 100.
        DrawOp arc = op(5, Color.GREEN, 0.5f, 0.5f, 0f, 0f);
        arc.radius = 100f;
        arc.startAngle = new ValueRef();
        arc.sweepAngle = new ValueRef();
        // A sweep bound to key "sweep" with scale 2 draws twice the key's value, so 45 gives a 90
        // degree arc.
        arc.sweepAngle.key = "sweep";
        arc.sweepAngle.scale = 2f;
        view.drawOps.add(arc);
        // The key has no value yet, so the arc draws nothing and (250,170) is still empty.
        assertEquals(Color.TRANSPARENT, render(view).getPixel(250, 170));

        view.animateValue("sweep", 45f, 500, "ease_in_out");
        // Idling for 600 ms runs the 500 ms ease_in_out animation to its end, so the key holds 45.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(45f, view.floatValues.get("sweep"), 0.01f);
        // The arc now sweeps 90 degrees from 3 o'clock to 6 o'clock.
        Bitmap bitmap = render(view);
        // (250,170) lies 50 px right of and 20 px below the centre, inside the 0 to 90 degree
        // sweep; (150,170) lies to the left, outside it.
        assertEquals(Color.GREEN, bitmap.getPixel(250, 170));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(150, 170));

        // A 10 s animation is still running when the view is detached, which shows that the detach
        // itself cancels it and empties the animators map.
        view.animateValue("sweep", 0f, 10_000, null);
        ValueAnimator running = view.animators.get("sweep");
        assertTrue(running.isRunning());
        root.removeView(view);
        assertFalse(running.isRunning());
        assertTrue(view.animators.isEmpty());
    }
}
