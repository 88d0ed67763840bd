// Stand-in for the embedded animation renderer's parser (a renderer, not rebuilt): it reads only
// the size (w, h) and the frame range (ip, op).
package com.tapsdk.tapad.lottie;

import android.graphics.Rect;

import org.json.JSONObject;

public final class LottieCompositionFactory {

    private LottieCompositionFactory() {
    }

    public static LottieResult<LottieComposition> fromJsonStringSync(String json) {
        try {
            JSONObject root = new JSONObject(json);
            int width = root.getInt("w");
            int height = root.getInt("h");
            float in = (float) root.getDouble("ip");
            float out = (float) root.getDouble("op");
            if (width <= 0 || height <= 0 || out < in) {
                throw new IllegalArgumentException("无效的动画尺寸或帧范围");
            }
            return new LottieResult<>(new LottieComposition(new Rect(0, 0, width, height), in, out));
        } catch (Exception ignored) {
            return new LottieResult<>(null);
        }
    }
}
