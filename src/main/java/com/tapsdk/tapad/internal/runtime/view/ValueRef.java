package com.tapsdk.tapad.internal.runtime.view;

/**
 * A literal value, or a keyed one that reads CanvasView's animated value times scale.
 */
public final class ValueRef {

    public String key;
    public float scale = 1f;
    public float value;
}
