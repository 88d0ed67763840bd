/*
 * Mutable record of a deferred action: its runnable, scheduled task, retry count, and pending and
 * cancelled flags.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import com.tapsdk.tapad.internal.runtime.ScheduledTask;

public final class PendingState {

    public Runnable pendingAction;

    public ScheduledTask task;

    public int retryCount;

    public boolean pending;

    public boolean cancelledFlag;

    public PendingState() {
    }
}
