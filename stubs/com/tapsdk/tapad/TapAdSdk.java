// Stand-in for the ad SDK's entry point (an ad service, not rebuilt).
package com.tapsdk.tapad;

import android.content.Context;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

public final class TapAdSdk {

    public static TapAdConfig config;

    private TapAdSdk() {
    }

    public static void init(Context context, TapAdConfig adConfig) {
        config = adConfig;
        // The SDK starts its runtime here.
        DirichletRuntime.getInstance().context = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return config != null;
    }
}
