/*
 * Builds one coroutine exception handler when the class loads and publishes it as a static field
 * for coroutine contexts to use.
 */
package app.coroutines2;

import app.config2.Log2;

import kotlin.coroutines.AbstractCoroutineContextElement;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class ExceptionHandlers {

    private ExceptionHandlers() {
    }

    public static final CoroutineExceptionHandler exceptionHandler;

    static {
        new ExceptionHandlers();
        // The handler is registered under the standard CoroutineExceptionHandler key, so coroutine
        // code looking up a handler in a context finds this element.
        CoroutineExceptionHandler.Key key = CoroutineExceptionHandler.Key;
        // Logs the failure and rethrows it instead of swallowing it
        final class RethrowingHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
            public RethrowingHandler(CoroutineExceptionHandler.Key handlerKey) {
                super(handlerKey);
            }

            @Override
            public void handleException(CoroutineContext context, Throwable exception) {
                Log2.logError(exception);
                // handleException declares no checked exceptions, so the Throwable is wrapped in a
                // RuntimeException to escape; it is logged first so the failure is recorded even
                // if the rethrow goes uncaught.
                throw new RuntimeException(exception);
            }
        }
        exceptionHandler = new RethrowingHandler(key);
    }
}
