package coroutine;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

/**
 * Java access to the coroutine intrinsics of the Kotlin library.
 */
public final class CoroutineIntrinsics {

    private CoroutineIntrinsics() {
    }

    /**
     * Makes the coroutine of block with receiver and completion without running it; resuming the
     * returned continuation (with Unit) runs the block.
     */
    public static <R, T> Continuation<Unit> createCoroutine(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver, Continuation<? super T> completion) {
        return IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion);
    }

    /**
     * The continuation wrapped by its context's dispatcher, so resuming it dispatches.
     */
    public static <T> Continuation<T> intercept(Continuation<? super T> continuation) {
        return IntrinsicsKt.intercepted(continuation);
    }
}
