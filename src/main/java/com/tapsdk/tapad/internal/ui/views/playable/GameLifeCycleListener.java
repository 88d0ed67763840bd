/*
 * Callbacks that pass on the game page's state changes, one method per state.
 */
package com.tapsdk.tapad.internal.ui.views.playable;

/**
 * The game page's life cycle, as MraidBridge hears it.
 */
public interface GameLifeCycleListener {
    void onGamePlay();

    void onGamePause();

    void onGameReady();

    void onGameEnd();
}
