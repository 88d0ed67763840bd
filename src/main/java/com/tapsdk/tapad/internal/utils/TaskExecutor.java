/*
 * Runs tasks on a shared pool of daemon threads and posts tasks to the main looper. A background
 * task the pool refuses is reported through the return value rather than thrown.
 */
package com.tapsdk.tapad.internal.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Background work for the runtime's plug-ins, and the way back to the main thread.
 */
public final class TaskExecutor {

    /**
     * A cached pool creates threads on demand and reuses idle ones, so short loads do not queue
     * behind each other.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "tapad-task");
        // Daemon threads never keep the process alive for a load nobody waits for.
        thread.setDaemon(true);
        return thread;
    });

    private TaskExecutor() {
    }

    /** Answers false when the executor refuses the task, so the caller can undo its state. */
    public static boolean runInBackground(Runnable task) {
        try {
            BACKGROUND.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    public static void runOnMain(Runnable task) {
        // Always posts, even when called on the main thread, so the task runs after the current
        // message rather than inline.
        new Handler(Looper.getMainLooper()).post(task);
    }
}
