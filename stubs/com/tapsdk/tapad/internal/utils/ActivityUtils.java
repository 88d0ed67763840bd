// Stand-in for the ad SDK's platform layer (not rebuilt): it follows the app's activities through
// the lifecycle callbacks that TapAdSdk.init registers.
package com.tapsdk.tapad.internal.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public final class ActivityUtils {

    /** The activity resumed last. */
    public static WeakReference<Activity> topActivity = new WeakReference<>(null);

    public static final Application.ActivityLifecycleCallbacks CALLBACKS = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityCreated(Activity activity, Bundle state) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { topActivity = new WeakReference<>(activity); }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    };

    private ActivityUtils() {
    }

    public static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static Activity getTopActivity() {
        return topActivity.get();
    }
}
