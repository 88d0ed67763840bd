/*
 * Applies one named style property to any View, converting dp-based sizes to pixels with the given
 * density and rounding to the nearest integer. Colour and corner radius both go on a
 * GradientDrawable background, reusing the current one when there is one, so setting either
 * property keeps what the other already set.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * 统一 Style 属性应用逻辑
 */
public abstract class StyleApplier implements StyleTarget {

    /** 处理所有 View 通用 Style 属性 */
    public static boolean applyStyle(View view, String k, String v, float dp) {
        // Returns true when the key was handled and false for any other key; a non-numeric value
        // for elevation, alpha, opacity or borderRadius throws NumberFormatException.
        switch (k) {
            case "elevation":
                // Adding 0.5 before truncating rounds: "4" at dp 2.75 gives 11.5, which becomes 11
                // px.
                view.setElevation((int) (Float.parseFloat(v) * dp + 0.5f));
                return true;
            case "alpha":
            case "opacity":
                view.setAlpha(Float.parseFloat(v));
                return true;
            case "backgroundColor": {
                int bgColor = 0;
                if (v != null && !v.isEmpty()) {
                    try {
                        // An empty or unparsable colour leaves 0, which is fully transparent.
                        bgColor = Color.parseColor(v);
                    } catch (Exception e) {
                        // ignore
                    }
                }
                if (view.getBackground() instanceof GradientDrawable) {
                    ((GradientDrawable) view.getBackground()).setColor(bgColor);
                } else {
                    GradientDrawable gd = new GradientDrawable();
                    gd.setColor(bgColor);
                    view.setBackground(gd);
                }
                return true;
            }
            case "borderRadius": {
                float radius = Float.parseFloat(v);
                GradientDrawable gd;
                // Reusing an existing GradientDrawable keeps its colour; a new one starts
                // transparent.
                if (view.getBackground() instanceof GradientDrawable) {
                    gd = (GradientDrawable) view.getBackground();
                } else {
                    gd = new GradientDrawable();
                    gd.setColor(0);
                }
                gd.setCornerRadius((int) (radius * dp + 0.5f));
                view.setBackground(gd);
                return true;
            }
            default:
                return false;
        }
    }
}
