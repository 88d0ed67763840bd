/*
 * Callback with no arguments, invoked once a page has finished loading.
 */
package com.tapsdk.tapad.internal.ui.views.playable;

public interface PageFinishedListener {
    void onPageFinished();
}
