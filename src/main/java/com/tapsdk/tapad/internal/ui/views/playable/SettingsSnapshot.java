/*
 * Mutable holder whose public fields are filled one at a time, then copied into SavedSettings.
 */
package com.tapsdk.tapad.internal.ui.views.playable;

/**
 * The WebView settings read before MRAIDWebView changes them.
 */
public final class SettingsSnapshot {

    public boolean javaScriptEnabled;
    public boolean domStorageEnabled;
    public boolean mediaPlaybackRequiresUserGesture;
    public int mixedContentMode;
}
