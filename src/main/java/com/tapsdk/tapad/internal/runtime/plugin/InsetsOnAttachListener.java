/*
 * Waits for the view to be attached, requests insets once, then unregisters itself so later
 * attaches do nothing.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.View;

public final class InsetsOnAttachListener implements View.OnAttachStateChangeListener {
    @Override
    public void onViewAttachedToWindow(View v) {
        v.removeOnAttachStateChangeListener(this);
        v.requestApplyInsets();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // no-op
    }
}
