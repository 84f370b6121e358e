/*
 * Process-wide singleton exposing one cached pool. Its threads are daemons named "lpvr-pool", so
 * idle threads get reused and none of them keeps the JVM alive.
 */
package com.zentalia.lpvr.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtil {
    private static final ThreadPoolUtil INSTANCE = new ThreadPoolUtil();
    private final ExecutorService cachedThread = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "lpvr-pool");
        thread.setDaemon(true);
        return thread;
    });

    public static ThreadPoolUtil getInstance() {
        return INSTANCE;
    }

    public ExecutorService getCachedThread() {
        return cachedThread;
    }
}
