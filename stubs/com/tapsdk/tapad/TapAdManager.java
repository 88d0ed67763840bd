// Stand-in for the ad SDK's manager (an ad service, not rebuilt).
package com.tapsdk.tapad;

import android.app.Activity;

import com.tapsdk.tapad.internal.platform.ActivityTracker;

import java.lang.ref.WeakReference;

public final class TapAdManager {

    private static final TapAdManager INSTANCE = new TapAdManager();

    public static TapAdManager get() {
        return INSTANCE;
    }

    public TapAdNative createAdNative(Activity activity) {
        ActivityTracker.INSTANCE.activityRef = new WeakReference<>(activity);
        return new TapAdNative(activity);
    }
}
