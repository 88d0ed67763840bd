/*
 * Keeps an ordered list of draw operations and repaints them onto an offscreen layer on every draw
 * pass. Fills and strokes add colour, and the clear operations erase pixels that earlier
 * operations put on that layer. Positions and sizes between 0 and 1 scale with the view, and arc
 * angles can come from named values in floatValues. animateValue tweens one of those named values
 * and invalidates the view on each tick, so arcs drawn from that value redraw as it changes.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.tapsdk.tapad.internal.runtime.plugin.ClickListenerWrapper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Canvas 渲染视图 — 用 Android Canvas API 直接绘制动态效果
 */
public class CanvasView extends View {

    /**
     * Each constant matches one case of the switch in onDraw on op.type; a type with no matching
     * case draws nothing.
     */
    private static final int OP_FILL_RECT = 1;
    private static final int OP_CLEAR_CIRCLE = 2;
    private static final int OP_FILL_CIRCLE = 3;
    private static final int OP_STROKE_ARC = 4;
    private static final int OP_FILL_ARC = 5;
    private static final int OP_STROKE_RECT = 6;
    private static final int OP_STROKE_CIRCLE = 7;
    private static final int OP_FILL_TRIANGLE = 8;
    private static final int OP_CLEAR_RECT = 9;
    private static final int OP_CLEAR_ARC = 10;

    /**
     * Drawn front to back in list order each frame, so an operation only affects what the
     * operations before it drew on the layer.
     */
    public final ArrayList<DrawOp> drawOps = new ArrayList<>();
    /**
     * Named values that resolveValue reads for arc angles; animateValue's update listener writes
     * them, and a missing key reads as 0.
     */
    public final HashMap<String, Float> floatValues = new HashMap<>();
    /**
     * Holds at most one running animator per key, because animateValue cancels and replaces the
     * previous one.
     */
    public final HashMap<String, ValueAnimator> animators = new HashMap<>();

    /**
     * The paints are shared by all operations and their colour and stroke width are overwritten
     * per operation, so every case must set what it uses before drawing.
     */
    public final Paint fillPaint;
    public final Paint strokePaint;
    public final Paint clearPaint;
    public final Paint strokeClearPaint;
    public final RectF arcBounds = new RectF();
    public final Path trianglePath = new Path();

    public CanvasView(Context context) {
        super(context);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokeClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initPaints();
    }

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokeClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initPaints();
    }

    public CanvasView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokeClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initPaints();
    }

    /**
     * Sets up the two clear paints with the CLEAR transfer mode, so shapes drawn with them remove
     * pixels instead of adding colour; strokeClearPaint has butt caps so an erased arc ends flush
     * at its angles.
     */
    public final void initPaints() {
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        strokeClearPaint.setStyle(Paint.Style.STROKE);
        strokeClearPaint.setStrokeCap(Paint.Cap.BUTT);
        strokeClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Switches to software rendering each time the view is attached.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops every animator so none keeps writing floatValues or invalidating a detached view;
        // animateValue creates new ones after reattach.
        for (ValueAnimator animator : animators.values()) {
            animator.cancel();
        }
        animators.clear();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Skips the layer entirely when there is no size or nothing to draw.
        if (w == 0 || h == 0 || drawOps.isEmpty()) return;

        // Use saveLayer so that CLEAR xfermode works against accumulated layer content
        int save = canvas.saveLayer(0, 0, w, h, null);

        // x is resolved against the width and y against the height, so x = 0.5 on a 400 px wide
        // view gives 200, while x = 12 stays 12 px.
        for (DrawOp op : drawOps) {
            float x = resolveSize(op.x, w);
            float y = resolveSize(op.y, h);

            switch (op.type) {
                case OP_CLEAR_CIRCLE: {
                    // Radii scale against the shorter side: on a 300 × 200 view a radius of 0.25
                    // gives 0.25 × 200 = 50 px.
                    float radius = resolveSize(op.radius, Math.min(w, h));
                    canvas.drawCircle(x, y, radius, clearPaint);
                    break;
                }
                case OP_CLEAR_ARC: {
                    strokeClearPaint.setStrokeWidth(resolveSize(op.strokeWidth, Math.min(w, h)));
                    float radius = resolveSize(op.radius, Math.min(w, h));
                    arcBounds.set(x - radius, y - radius, x + radius, y + radius);
                    float startDeg = resolveValue(op.startAngle);
                    float sweepDeg = resolveValue(op.sweepAngle);
                    // Unlike OP_STROKE_ARC, this passes startDeg unshifted, so 0 degrees is at the
                    // right of the circle.
                    canvas.drawArc(arcBounds, startDeg, sweepDeg, false, strokeClearPaint);
                    break;
                }
                case OP_FILL_RECT: {
                    fillPaint.setColor(op.color);
                    float rw = resolveSize(op.width, w);
                    float rh = resolveSize(op.height, h);
                    // The rectangle grows right and down from (x, y) by the resolved width and
                    // height.
                    canvas.drawRect(x, y, x + rw, y + rh, fillPaint);
                    break;
                }
                case OP_CLEAR_RECT: {
                    float rw = resolveSize(op.width, w);
                    float rh = resolveSize(op.height, h);
                    canvas.drawRect(x, y, x + rw, y + rh, clearPaint);
                    break;
                }
                case OP_FILL_CIRCLE: {
                    fillPaint.setColor(op.color);
                    float radius = resolveSize(op.radius, Math.min(w, h));
                    canvas.drawCircle(x, y, radius, fillPaint);
                    break;
                }
                case OP_STROKE_ARC: {
                    strokePaint.setColor(op.color);
                    strokePaint.setStrokeWidth(resolveSize(op.strokeWidth, Math.min(w, h)));
                    float radius = resolveSize(op.radius, Math.min(w, h));
                    arcBounds.set(x - radius, y - radius, x + radius, y + radius);
                    float startDeg = resolveValue(op.startAngle);
                    float sweepDeg = resolveValue(op.sweepAngle);
                    // Canvas arcs start at the right of the circle, so subtracting 90 makes a
                    // start angle of 0 begin at the top.
                    canvas.drawArc(arcBounds, startDeg - 90f, sweepDeg, false, strokePaint);
                    break;
                }
                case OP_FILL_ARC: {
                    fillPaint.setColor(op.color);
                    float radius = resolveSize(op.radius, Math.min(w, h));
                    arcBounds.set(x - radius, y - radius, x + radius, y + radius);
                    float startDeg = resolveValue(op.startAngle);
                    float sweepDeg = resolveValue(op.sweepAngle);
                    // useCenter = true closes the arc through the centre, giving a filled pie
                    // slice.
                    canvas.drawArc(arcBounds, startDeg, sweepDeg, true, fillPaint);
                    break;
                }
                case OP_STROKE_RECT: {
                    strokePaint.setColor(op.color);
                    // The stroke width here is taken as pixels and is not passed through
                    // resolveSize, unlike the arc cases.
                    strokePaint.setStrokeWidth(op.strokeWidth);
                    float rw = resolveSize(op.width, w);
                    float rh = resolveSize(op.height, h);
                    canvas.drawRect(x, y, x + rw, y + rh, strokePaint);
                    break;
                }
                case OP_STROKE_CIRCLE: {
                    strokePaint.setColor(op.color);
                    strokePaint.setStrokeWidth(op.strokeWidth);
                    float radius = resolveSize(op.radius, Math.min(w, h));
                    canvas.drawCircle(x, y, radius, strokePaint);
                    break;
                }
                case OP_FILL_TRIANGLE: {
                    fillPaint.setColor(op.color);
                    // For triangles, the width and height fields hold the second vertex (x2, y2),
                    // resolved as positions and not as sizes.
                    float x2 = resolveSize(op.width, w);
                    float y2 = resolveSize(op.height, h);
                    float x3 = resolveSize(op.x3, w);
                    float y3 = resolveSize(op.y3, h);
                    // The shared Path is reset first so that earlier triangles are not redrawn.
                    trianglePath.reset();
                    trianglePath.moveTo(x, y);
                    trianglePath.lineTo(x2, y2);
                    trianglePath.lineTo(x3, y3);
                    trianglePath.close();
                    canvas.drawPath(trianglePath, fillPaint);
                    break;
                }
            }
        }

        // Restore saveLayer: draws composite result back to parent canvas
        canvas.restoreToCount(save);
    }

    /**
     * Values from 0 to 1 inclusive are fractions of the dimension, and anything else is taken as
     * pixels, so 1.0 gives the full dimension while 1.5 gives 1.5 px.
     */
    public static float resolveSize(float value, int dimension) {
        if (value >= 0f && value <= 1f) {
            return value * dimension;
        }
        return value;
    }

    /**
     * Returns 0 for a null ref; a keyed ref returns the current named value times ref.scale (key
     * value 0.5 with scale 360 gives 180), with an unset key counting as 0; otherwise returns the
     * fixed ref.value.
     */
    public final float resolveValue(ValueRef ref) {
        if (ref == null) return 0f;
        if (ref.key != null) {
            Float v = floatValues.get(ref.key);
            return (v != null ? v : 0f) * ref.scale + 0f;
        }
        return ref.value;
    }


    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(ClickListenerWrapper.wrapClickListener(l, this));
    }

    /**
     * Tweens a named value from its current value (or 0 if unset) to the target, so a new call
     * takes over smoothly from an animation still in progress on the same key.
     */
    public final void animateValue(String key, float to, int durationMs, String easing) {
        ValueAnimator existing = animators.get(key);
        // Cancelling first leaves only one animator writing this key.
        if (existing != null) existing.cancel();

        Float current = floatValues.get(key);
        float from = current != null ? current : 0f;

        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(durationMs);

        // A null or unrecognised easing name falls back to linear interpolation.
        if (easing == null) easing = "linear";
        switch (easing) {
            case "ease_in":
                animator.setInterpolator(new AccelerateInterpolator());
                break;
            case "ease_out":
                animator.setInterpolator(new DecelerateInterpolator());
                break;
            case "ease_in_out":
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                break;
            default:
                animator.setInterpolator(new LinearInterpolator());
                break;
        }

        // Each frame stores the interpolated value and requests a redraw, which is how onDraw
        // picks up the change through resolveValue.
        animator.addUpdateListener(anim -> {
            float value = (float) anim.getAnimatedValue();
            floatValues.put(key, value);
            invalidate();
        });
        animators.put(key, animator);
        animator.start();
    }
}
