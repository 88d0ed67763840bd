package com.tapsdk.tapad.internal;

import android.util.Log;

/**
 * Logs the ad type a landing page was opened for.
 */
public final class AdTypeLogger {

    private AdTypeLogger() {
    }

    public static void log(String adType) {
        Log.i("TapAdType", "广告类型: " + adType);
    }
}
