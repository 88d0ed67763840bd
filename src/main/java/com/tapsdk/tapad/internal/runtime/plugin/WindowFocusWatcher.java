/*
 * Watches one view's attachment, window focus and global layout, and asks its
 * WindowVisibilityTracker to schedule an update on each change. The ViewTreeObserver listeners are
 * moved on every attach, because a view attached to a window can hand out a different observer;
 * they are removed on window detach. detach removes all three listeners for good.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.View;
import android.view.ViewTreeObserver;

public final class WindowFocusWatcher implements View.OnAttachStateChangeListener, ViewTreeObserver.OnWindowFocusChangeListener, ViewTreeObserver.OnGlobalLayoutListener {

    public final WindowVisibilityTracker owner;
    /**
     * The observer the listeners were added to; removal must target this same instance. It is
     * touched only while isAlive, since a dead observer throws IllegalStateException.
     */
    public ViewTreeObserver observer;

    public WindowFocusWatcher(WindowVisibilityTracker owner, View view) {
        this.owner = owner;
        this.view = view;
        view.addOnAttachStateChangeListener(this);
        // A view already attached gets no attach callback, so the listeners are registered here.
        if (view.isAttachedToWindow()) {
            if (observer != null && observer.isAlive()) {
                observer.removeOnWindowFocusChangeListener(this);
                observer.removeOnGlobalLayoutListener(this);
            }
            observer = view.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.addOnWindowFocusChangeListener(this);
                observer.addOnGlobalLayoutListener(this);
            }
        }
    }

    public final View view;

    /**
     * Ends watching permanently; no further attach will re-register.
     */
    public void detach() {
        if (observer != null && observer.isAlive()) {
            observer.removeOnWindowFocusChangeListener(this);
            observer.removeOnGlobalLayoutListener(this);
        }
        observer = null;
        view.removeOnAttachStateChangeListener(this);
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        if (observer != null && observer.isAlive()) {
            observer.removeOnWindowFocusChangeListener(this);
            observer.removeOnGlobalLayoutListener(this);
        }
        observer = view.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnWindowFocusChangeListener(this);
            observer.addOnGlobalLayoutListener(this);
        }
        // The update is scheduled after re-registering, so the check sees the new window state.
        owner.scheduleUpdate();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        if (observer != null && observer.isAlive()) {
            observer.removeOnWindowFocusChangeListener(this);
            observer.removeOnGlobalLayoutListener(this);
        }
        observer = null;
        // An update runs so the tracker can report the loss of window visibility.
        owner.scheduleUpdate();
    }

    @Override
    public void onGlobalLayout() {
        owner.scheduleUpdate();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        owner.scheduleUpdate();
    }
}
