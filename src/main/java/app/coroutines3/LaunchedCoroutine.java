package app.coroutines3;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.AbstractCoroutine;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;

/**
 * A coroutine run for its effect (no value); a child of the job in its parent context.
 * active=false makes a lazy coroutine that runs when onStart() resumes its body. An uncaught
 * exception goes to the context's exception handler.
 */
abstract class LaunchedCoroutine extends AbstractCoroutine<Unit> {
    protected LaunchedCoroutine(CoroutineContext parentContext, boolean active) {
        super(parentContext, true, active);
    }

    @Override
    protected boolean handleJobException(Throwable exception) {
        CoroutineExceptionHandlerKt.handleCoroutineException(getContext(), exception);
        return true;
    }
}
