/*
 * Static entry points that forward coroutine creation, interception and the suspended-marker
 * lookup unchanged to CoroutineIntrinsics and CoroutineBase, returning their results directly.
 */
package coroutine;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public final class CoroutineHelpersKt extends CoroutineBase {
    public static <R, T> Continuation<Unit> createCoroutine(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver, Continuation<? super T> completion) {
        return CoroutineIntrinsics.createCoroutine(block, receiver, completion);
    }

    public static <T> Continuation<T> intercept(Continuation<? super T> continuation) {
        return CoroutineIntrinsics.intercept(continuation);
    }

    public static Object getSuspendedMarker() {
        return CoroutineBase.getSuspendedMarker();
    }
}
