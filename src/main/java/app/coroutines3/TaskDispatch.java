/*
 * Resumes a DispatchedTask after its result is ready. Mode values: 1 and 2 are cancellable, 2 is
 * also atomic, 4 means resume in place, and -1 is rejected when assertions are on. dispatchResume
 * sends the task through its continuation's dispatcher when possible. If that dispatcher needs no
 * dispatch, it runs the task in the thread's event loop, and otherwise it resumes directly.
 * resumeDirect turns the task's state into a Result and resumes the continuation, setting and
 * restoring the coroutine's thread context on the in-place path.
 */
package app.coroutines3;
import app.config2.DebugFlags;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import app.lang.Result;
import app.lang.Results;
import kotlin.Unit;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.UndispatchedCoroutine;

public final class TaskDispatch {

    public static final <T> void dispatchResume(DispatchedTask<? super T> task, int mode) {
        boolean assertionsEnabled = DebugFlags.assertionsEnabled();
        if (assertionsEnabled && mode == -1) {
            throw new AssertionError();
        }
        Continuation<? super T> delegate = task.getDelegate();
        // mode 4 resumes in place instead of going through the dispatcher
        boolean undispatched = mode == 4;
        // The dispatcher path needs a DispatchedContinuation delegate and the same
        // cancellable-ness as the task's own mode. Example: mode 0 on a task whose resumeMode is 1
        // differs, so the task is resumed directly without undispatched handling.
        if (!undispatched && (delegate instanceof kotlinx.coroutines.internal.DispatchedContinuation) && isCancellableMode(mode) == isCancellableMode(task.resumeMode)) {
            CoroutineDispatcher dispatcher = ((kotlinx.coroutines.internal.DispatchedContinuation) delegate).dispatcher;
            CoroutineContext context = delegate.getContext();
            // When no dispatch is needed, the task runs on the current thread's event loop rather
            // than being dispatched.
            if (dispatcher.isDispatchNeeded(context)) {
                dispatcher.dispatch(context, task);
            } else {
                resumeInEventLoop(task);
            }
        } else {
            resumeDirect(task, delegate, undispatched);
        }
    }

    public static final boolean isCancellableMode(int mode) {
        return mode == 1 || mode == 2;
    }

    public static final boolean isAtomicMode(int mode) {
        return mode == 2;
    }

    public static final <T> void resumeDirect(DispatchedTask<? super T> task, Continuation<? super T> continuation, boolean undispatched) {
        // The state yields either an exception, turned into a failure result, or the successful
        // value.
        Object state = task.takeState();
        Throwable exception = task.getExceptionalResult(state);
        Object resultValue;
        if (exception != null) {
            Result.Companion companion = Result.COMPANION;
            resultValue = Results.createFailure(exception);
        } else {
            Result.Companion companion = Result.COMPANION;
            resultValue = task.getSuccessfulResult(state);
        }
        Object result = Result.of(resultValue);
        if (undispatched) {
            kotlinx.coroutines.internal.DispatchedContinuation dispatched = (kotlinx.coroutines.internal.DispatchedContinuation) continuation;
            Continuation delegateContinuation = dispatched.continuation;
            Object countOrElement = dispatched.countOrElement;
            CoroutineContext context = delegateContinuation.getContext();
            // Installs the coroutine's thread-context elements and keeps the previous value.
            // NO_THREAD_ELEMENTS means there is no undispatched completion to register.
            Object oldValue = kotlinx.coroutines.internal.ThreadContextKt.updateThreadContext(context, countOrElement);
            UndispatchedCoroutine undispatchedCoroutine;
            if (oldValue != kotlinx.coroutines.internal.ThreadContextKt.NO_THREAD_ELEMENTS) {
                undispatchedCoroutine = CoroutineContexts.updateUndispatchedCompletion(delegateContinuation, context, oldValue);
            } else {
                undispatchedCoroutine = null;
            }
            try {
                dispatched.continuation.resumeWith(result);
                Unit unit = Unit.INSTANCE;
            } finally {
                // The old context is restored here unless an undispatched coroutine is registered
                // and its clearThreadContext returns false.
                if (undispatchedCoroutine == null || undispatchedCoroutine.clearThreadContext()) {
                    kotlinx.coroutines.internal.ThreadContextKt.restoreThreadContext(context, oldValue);
                }
            }
        } else {
            continuation.resumeWith(result);
        }
    }

    /**
     * If an unconfined loop is already running on this thread, the task is queued on it instead of
     * nesting. Otherwise the loop is marked in use, the task is resumed, and any queued unconfined
     * events are drained. The use count is decremented on every exit, including when
     * handleFatalException itself throws.
     */
    private static final void resumeInEventLoop(DispatchedTask<?> task) {
        EventLoop eventLoop = ThreadLocalEventLoop.INSTANCE.getEventLoop();
        if (eventLoop.isUnconfinedLoopActive()) {
            eventLoop.dispatchUnconfined(task);
        } else {
            eventLoop.incrementUseCount(true);
            try {
                // The delegate is cast to DispatchedContinuation on this path; dispatchResume
                // checks that before calling here.
                resumeDirect(task, task.getDelegate(), true);
                while (eventLoop.processUnconfinedEvent()) {
                }
            } catch (Throwable e) {
                try {
                    task.handleFatalException(e, null);
                } catch (Throwable fatal) {
                    eventLoop.decrementUseCount(true);
                    throw fatal;
                }
            }
            eventLoop.decrementUseCount(true);
        }
    }
}
