/*
 * Callback that receives the new value each time tracked visibility changes.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

public interface VisibilityListener {
    void onVisibilityChanged(boolean visible);
}
