package app.coroutines3;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.AbstractCoroutine;

/**
 * A coroutine that produces a value of type T; a child of the job in its parent context.
 * active=false makes a lazy coroutine that runs when onStart() resumes its body.
 */
abstract class DeferredCoroutine<T> extends AbstractCoroutine<T> {
    protected DeferredCoroutine(CoroutineContext parentContext, boolean active) {
        super(parentContext, true, active);
    }
}
