package app.coroutines3;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CompletedExceptionally;

/**
 * A pending resume of a continuation (its delegate) with a state, runnable on a dispatcher.
 * resumeMode tells how it may be resumed (see TaskDispatch: 1 and 2 cancellable, 4 undispatched).
 */
public abstract class DispatchedTask<T> implements Runnable {
    public int resumeMode;

    protected DispatchedTask(int resumeMode) {
        this.resumeMode = resumeMode;
    }

    /**
     * The continuation to resume; raw, as callers hold tasks of unknown type.
     */
    @SuppressWarnings("rawtypes")
    public abstract Continuation getDelegate();

    /**
     * The state to resume with; read once per resume.
     */
    public abstract Object takeState();

    /**
     * The exception of a failed state, null for a success.
     */
    public Throwable getExceptionalResult(Object state) {
        return state instanceof CompletedExceptionally ? ((CompletedExceptionally) state).cause : null;
    }

    @SuppressWarnings("unchecked")
    public <R> R getSuccessfulResult(Object state) {
        return (R) state;
    }

    /**
     * An exception thrown while resuming is a bug in the dispatch code: it is rethrown wrapped,
     * with the exception of the finally block (if any) attached.
     */
    public void handleFatalException(Throwable exception, Throwable finallyException) {
        if (exception == null && finallyException == null) return;
        Throwable cause = exception != null ? exception : finallyException;
        if (exception != null && finallyException != null && exception != finallyException) {
            cause.addSuppressed(finallyException);
        }
        throw new IllegalStateException("Fatal exception in coroutines machinery for " + this, cause);
    }

    @Override
    public void run() {
        try {
            TaskDispatch.resumeDirect(this, getDelegate(), false);
        } catch (Throwable e) {
            handleFatalException(e, null);
        }
    }
}
