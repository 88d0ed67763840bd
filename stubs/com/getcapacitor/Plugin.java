// Stand-in for Capacitor's Plugin (the web-shell framework, not to be had here).
package com.getcapacitor;

import android.app.Activity;

public class Plugin {

    // Handed in by BridgeActivity when it creates the plug-in.
    Activity activity;

    public Activity getActivity() {
        return activity;
    }
}
