/*
 * Reports whether the view's window is visible and focused. Attach, focus and layout triggers from
 * the watchers are collapsed into one main-thread update. The listener hears only when the result
 * changes, and the first result is always reported. release stops everything and removes the view
 * tag.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.tapsdk.tapad.R;

import java.util.ArrayList;

public final class WindowVisibilityTracker {
    public final VisibilityListener listener;
    /**
     * Main-looper handler, so updates and listener calls run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean released;
    public final ArrayList<WindowFocusWatcher> watchers = new ArrayList<>();
    public final Runnable updateRunnable = this::updateVisibility;
    public final View view;
    /**
     * Null until the first update, so the first result is always reported.
     */
    public Boolean lastVisible;

    public WindowVisibilityTracker(View view, VisibilityListener listener) {
        this.view = view;
        this.listener = listener;
        // The tag lets the view lead back to this tracker; release clears it only if it still
        // points here.
        view.setTag(R.id.tapad_dirichlet_surface_window_focus_tag, this);
        if (released) {
            return;
        }

        for (int i = 0, n = watchers.size(); i < n; i++) {
            if (watchers.get(i).view == view) {
                return;
            }
        }

        watchers.add(new WindowFocusWatcher(this, view));
        scheduleUpdate();
    }

    /**
     * False when released, detached, the window is not VISIBLE, or no watched view has window
     * focus.
     */
    public boolean hasFocusedWindow() {
        if (released) {
            return false;
        }
        if (!view.isAttachedToWindow()) {
            return false;
        }
        if (view.getWindowVisibility() != View.VISIBLE) {
            return false;
        }

        for (int i = 0, n = watchers.size(); i < n; i++) {
            WindowFocusWatcher watcher = watchers.get(i);
            if (watcher.view.isAttachedToWindow() && watcher.view.hasWindowFocus()) {
                return true;
            }
        }
        return false;
    }

    public void updateVisibility() {
        if (released) {
            return;
        }

        boolean visible = hasFocusedWindow();
        // Example: the last value false and a new false returns early, while a null last value and
        // a new false notifies.
        if (lastVisible != null && lastVisible == visible) {
            return;
        }

        lastVisible = visible;
        listener.onVisibilityChanged(visible);
    }

    public void release() {
        if (released) {
            return;
        }
        released = true;
        handler.removeCallbacks(updateRunnable);
        // Detaching each watcher removes its observer and attach listeners, so no more updates are
        // scheduled.
        for (int i = 0, n = watchers.size(); i < n; i++) {
            watchers.get(i).detach();
        }
        watchers.clear();

        Object tag = view == null ? null : view.getTag(R.id.tapad_dirichlet_surface_window_focus_tag);
        if (tag == this) {
            view.setTag(R.id.tapad_dirichlet_surface_window_focus_tag, null);
        }
    }

    public void scheduleUpdate() {
        if (released) {
            return;
        }
        // Removing before posting coalesces bursts: a layout and a focus change in the same frame
        // produce a single update.
        handler.removeCallbacks(updateRunnable);
        handler.post(updateRunnable);
    }
}
