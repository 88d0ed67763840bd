/*
 * Immutable copy of a SettingsSnapshot's four values. The constructor copies each primitive field,
 * so later writes to the mutable snapshot do not change what gets restored.
 */
package com.tapsdk.tapad.internal.ui.views.playable;

/**
 * The settings that MRAIDWebView restores when it is destroyed.
 */
public final class SavedSettings {

    public final boolean javaScriptEnabled;
    public final boolean domStorageEnabled;
    public final boolean mediaPlaybackRequiresUserGesture;
    public final int mixedContentMode;

    /**
     * The snapshot must be filled before this runs, since its values are read only once.
     */
    public SavedSettings(SettingsSnapshot snapshot) {
        this.javaScriptEnabled = snapshot.javaScriptEnabled;
        this.domStorageEnabled = snapshot.domStorageEnabled;
        this.mediaPlaybackRequiresUserGesture = snapshot.mediaPlaybackRequiresUserGesture;
        this.mixedContentMode = snapshot.mixedContentMode;
    }
}
