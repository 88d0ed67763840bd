/*
 * Registers the native ads plugin and then starts the Capacitor bridge activity, so the plugin's
 * methods are reachable from the web layer.
 */
package com.weldetec.zodiacmatch3;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register custom native plugins BEFORE super.onCreate()
        registerPlugin(NativeAdsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
