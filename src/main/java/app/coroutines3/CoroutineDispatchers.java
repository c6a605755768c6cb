/*
 * Holds coroutine dispatchers created once in the static initializer. getDefaultDispatcher returns
 * the one built by CoroutineContexts, and getDefaultScheduler returns the kotlinx IO dispatcher.
 * getUnconfinedDispatcher returns the main-thread dispatcher loaded by MainDispatcherLoader.
 */
package app.coroutines3;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.MainCoroutineDispatcher;
import kotlinx.coroutines.Unconfined;

public final class CoroutineDispatchers {

    public static final CoroutineDispatchers INSTANCE = new CoroutineDispatchers();
    private static final CoroutineDispatcher defaultDispatcher;
    private static final CoroutineDispatcher defaultScheduler;

    private CoroutineDispatchers() {}

    static {
        defaultDispatcher = CoroutineContexts.createDefaultDispatcher();
        Unconfined unconfined = Unconfined.INSTANCE;
        defaultScheduler = kotlinx.coroutines.Dispatchers.getIO();
    }

    public static final CoroutineDispatcher getDefaultDispatcher() {
        return defaultDispatcher;
    }

    public static final CoroutineDispatcher getDefaultScheduler() {
        return defaultScheduler;
    }

    public static final MainCoroutineDispatcher getUnconfinedDispatcher() {
        return kotlinx.coroutines.internal.MainDispatcherLoader.dispatcher;
    }

}
