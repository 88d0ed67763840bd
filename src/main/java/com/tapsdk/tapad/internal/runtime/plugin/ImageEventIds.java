package com.tapsdk.tapad.internal.runtime.plugin;

/**
 * The runtime events of an image slot; a negative id is not dispatched.
 */
public final class ImageEventIds {

    public final int successEventId;
    public final int failureEventId;
    public final int releaseEventId;

    public ImageEventIds(int successEventId, int failureEventId, int releaseEventId) {
        this.successEventId = successEventId;
        this.failureEventId = failureEventId;
        this.releaseEventId = releaseEventId;
    }
}
