package app.coroutines3;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.UndispatchedCoroutine;

/**
 * Context helpers of the coroutines library, for the Java dispatch code of this package.
 */
public final class CoroutineContexts {

    private CoroutineContexts() {
    }

    /**
     * The dispatcher used when a context names none: the library's default (CPU) dispatcher.
     */
    public static CoroutineDispatcher createDefaultDispatcher() {
        return Dispatchers.getDefault();
    }

    /**
     * When the continuation belongs to an undispatched coroutine, records the thread context it
     * has to restore and returns that coroutine; otherwise null.
     */
    public static UndispatchedCoroutine<?> updateUndispatchedCompletion(Continuation<?> continuation, CoroutineContext context, Object oldValue) {
        return kotlinx.coroutines.CoroutineContextKt.updateUndispatchedCompletion(continuation, context, oldValue);
    }
}
