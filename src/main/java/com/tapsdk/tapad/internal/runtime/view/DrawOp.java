package com.tapsdk.tapad.internal.runtime.view;

/**
 * One CanvasView drawing op; sizes from 0 to 1 are fractions of the view.
 */
public final class DrawOp {

    public int type;
    public int color;
    public float x;
    public float y;
    public float width;
    public float height;
    public float radius;
    public float strokeWidth;
    public float x3;
    public float y3;
    public ValueRef startAngle;
    public ValueRef sweepAngle;
}
