package com.tapsdk.tapad.internal.runtime.plugin;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Owns the views of the runtime's plug-ins on one surface, by slot, and sends their events to the
 * runtime.
 */
public final class EventDispatcher {

    public static final AtomicInteger requestIdCounter = new AtomicInteger(1);

    public final DirichletRuntime runtime;
    public final SparseArray<ImageRequestTarget> imageTargets = new SparseArray<>();
    public final SparseArray<ImageView> imageViews = new SparseArray<>();
    public final SparseArray<ImageEventIds> imageEvents = new SparseArray<>();

    public EventDispatcher(DirichletRuntime runtime) {
        this.runtime = runtime;
    }

    /** Attached to a window, and shown. */
    public boolean isViewVisible(View view) {
        return view.isAttachedToWindow() && view.isShown();
    }
}
