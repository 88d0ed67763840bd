package com.tapsdk.tapad.internal.runtime;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Limits the whole call, body included, to its time: the call is cancelled when the time is up.
 */
public final class TimeoutInterceptor implements Interceptor {

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DirichletAsset-timeout");
        thread.setDaemon(true);
        return thread;
    });

    private final long timeout;
    private final TimeUnit unit;

    public TimeoutInterceptor(long timeout, TimeUnit unit) {
        this.timeout = timeout;
        this.unit = unit;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Call call = chain.call();
        // Cancelling a call that has finished does nothing.
        TIMER.schedule(call::cancel, timeout, unit);
        return chain.proceed(chain.request());
    }
}
