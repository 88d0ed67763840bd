/*
 * Wraps a single view reference fixed at construction.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.View;

public final class ViewHolder {

    public final View view;

    public ViewHolder(View view) {
        this.view = view;
    }
}
