// Stand-in for the ad SDK's entry point (an ad service, not rebuilt).
package com.tapsdk.tapad;

import android.app.Application;
import android.content.Context;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.utils.ActivityUtils;

public final class TapAdSdk {

    public static TapAdConfig config;

    private TapAdSdk() {
    }

    public static void init(Context context, TapAdConfig adConfig) {
        config = adConfig;
        // The SDK starts its runtime here.
        DirichletRuntime.getInstance().context = context.getApplicationContext();
        Application application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(ActivityUtils.CALLBACKS);
    }

    public static boolean isInitialized() {
        return config != null;
    }
}
