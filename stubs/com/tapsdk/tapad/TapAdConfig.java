// Stand-in for the ad SDK's configuration (an ad service, not rebuilt).
package com.tapsdk.tapad;

public final class TapAdConfig {

    public long mediaId;
    public String mediaName;
    public String mediaKey;
    public TapAdCustomController customController;
    public boolean debug;
    public boolean shakeEnabled;

    public static final class Builder {
        private final TapAdConfig config = new TapAdConfig();

        public Builder withMediaId(long mediaId) { config.mediaId = mediaId; return this; }
        public Builder withMediaName(String mediaName) { config.mediaName = mediaName; return this; }
        public Builder withMediaKey(String mediaKey) { config.mediaKey = mediaKey; return this; }
        public Builder withCustomController(TapAdCustomController controller) { config.customController = controller; return this; }
        public Builder enableDebug(boolean debug) { config.debug = debug; return this; }
        public Builder shakeEnabled(boolean enabled) { config.shakeEnabled = enabled; return this; }
        public TapAdConfig build() { return config; }
    }
}
