/*
 * Starts coroutines through the kotlinx dispatcher with cancellation support, resuming them with
 * Unit. Any exception thrown while creating, intercepting or dispatching is wrapped with Result.of
 * into a failure. That failure is delivered to a continuation instead of propagating to the
 * caller.
 */
package app.coroutines;

import app.lang.Result;
import app.lang.Results;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public final class CoroutineStarter {
    /**
     * Resumes an already created completion continuation; a start failure is reported to caller,
     * not to completion.
     */
    public static final void startCancellable(Continuation<? super Unit> completion, final Continuation<?> caller) {
        try {
            Continuation cont = IntrinsicsKt.intercepted(completion);
            DispatchedContinuationKt.resumeCancellableWith(cont, Result.of(Unit.INSTANCE));
        } catch (Throwable error) {
            Object failure = Result.of(Results.createFailure(error));
            caller.resumeWith(failure);
        }

    }

    /**
     * Builds the coroutine from block with receiver, with completion as its final continuation, so
     * a start failure is reported to completion.
     */
    public static final <R, T> void startWithReceiver(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver, Continuation<? super T> completion, Function1<? super Throwable, Unit> onCancellation) {
        try {
            Continuation cont = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
            // The coroutines library no longer takes an onCancellation handler when resuming.
            DispatchedContinuationKt.resumeCancellableWith(cont, Result.of(Unit.INSTANCE));
        } catch (Throwable error) {
            Object failure = Result.of(Results.createFailure(error));
            completion.resumeWith(failure);
        }

    }

    /**
     * When mask has the 4 bit set, onCancellation becomes null before delegating, e.g. mask 4 or 6
     * clears it and mask 3 keeps it.
     */
    public static void startWithReceiverDefault(Function2 block, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object marker) {
        if ((mask & 4) != 0) {
            onCancellation = null;
        }

        startWithReceiver(block, receiver, completion, onCancellation);
    }
}
