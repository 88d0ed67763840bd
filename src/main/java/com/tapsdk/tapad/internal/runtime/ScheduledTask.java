package com.tapsdk.tapad.internal.runtime;

/**
 * A task that the runtime scheduled for a plug-in's pending state.
 */
public interface ScheduledTask {
}
