package com.tapsdk.tapad.internal.ui.views.playable;

/**
 * Where a playable view's telemetry goes; the plug-in's PluginContext.
 */
public interface TelemetryListener {
}
