// Stand-in for the ad SDK's entry point (an ad service, not rebuilt).
package com.tapsdk.tapad;

import android.content.Context;

public final class TapAdSdk {

    public static TapAdConfig config;

    private TapAdSdk() {
    }

    public static void init(Context context, TapAdConfig adConfig) {
        config = adConfig;
    }

    public static boolean isInitialized() {
        return config != null;
    }
}
