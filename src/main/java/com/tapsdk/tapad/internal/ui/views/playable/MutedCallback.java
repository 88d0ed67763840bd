/*
 * Receives a single boolean answer saying whether playback is muted.
 */
package com.tapsdk.tapad.internal.ui.views.playable;

public interface MutedCallback {
    void onResult(boolean muted);
}
