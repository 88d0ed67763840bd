package com.tapsdk.tapad.internal.runtime.plugin;

import com.tapsdk.tapad.internal.ui.views.playable.MRAIDWebView;
import com.tapsdk.tapad.internal.ui.views.playable.TelemetryListener;

/**
 * Ties a playable view to the dispatcher that sends its telemetry.
 */
public final class PluginContext implements TelemetryListener {

    public final EventDispatcher dispatcher;
    public final MRAIDWebView webView;

    public PluginContext(EventDispatcher dispatcher, MRAIDWebView webView) {
        this.dispatcher = dispatcher;
        this.webView = webView;
    }
}
