/*
 * Deferred coroutine that wraps its block into a continuation in the constructor. The coroutine
 * itself serves as both receiver scope and completion. The block runs only when onStart starts
 * that continuation cancellably.
 */
package app.coroutines3;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import app.coroutines.CoroutineStarter;

import kotlin.jvm.functions.Function2;

import kotlin.Unit;

import kotlinx.coroutines.CoroutineScope;

import coroutine.CoroutineHelpersKt;

final class ScopedCoroutine<T> extends DeferredCoroutine<T> {

    private final Continuation<Unit> body;

    public ScopedCoroutine(CoroutineContext context, Function2<? super CoroutineScope, ? super Continuation<? super T>, ? extends Object> block) {
        super(context, false);
        body = CoroutineHelpersKt.createCoroutine(block, this, this);
    }

    @Override
    protected void onStart() {
        CoroutineStarter.startCancellable(body, this);
    }
}
