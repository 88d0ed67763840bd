/*
 * Abstract base for pre-draw and attach-state listeners that are attached to a ViewHolder and
 * later detached.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.View;
import android.view.ViewTreeObserver;

public abstract class PreDrawWatcher implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {

    public abstract void detach();

    public abstract void attach(ViewHolder holder);
}
