package com.tapsdk.tapad.internal.runtime.install;

import android.app.Activity;

/**
 * Gives the activity to start the install host from, or null.
 */
public interface ActivityProvider {
    Activity get();
}
