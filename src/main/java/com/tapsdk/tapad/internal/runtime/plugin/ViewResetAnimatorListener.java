/*
 * Resets a view's translationX to 0 and alpha to 1 when an animation ends, unless it was
 * cancelled.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class ViewResetAnimatorListener extends AnimatorListenerAdapter {

    public final View view;

    public boolean cancelled;

    public ViewResetAnimatorListener(View view) {
        this.view = view;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Animator calls onAnimationEnd after onAnimationCancel, so this flag skips the reset; it
        // is never cleared, so one cancel suppresses every later reset.
        if (!cancelled) {
            view.setTranslationX(0f);
            view.setAlpha(1f);
        }
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        cancelled = true;
    }
}
