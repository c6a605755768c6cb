package net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sets up the pool that network requests run on (three threads).
 */
public final class NetSetup {

    private static ExecutorService executor;

    private NetSetup() {
    }

    public static synchronized void init() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(3);
        }
    }

    public static synchronized ExecutorService getExecutor() {
        init();
        return executor;
    }
}
