package app.coroutines;

import kotlinx.coroutines.internal.f_2;

import l2.l_2;
import l2.m_2;
import l2.v_2;

import o2.d_2;

import v2.p_2;

/**
 * Static entry points that start a continuation and route any failure thrown while starting back
 * to a continuation's resumeWith, so no throwable escapes to the caller.
 */
public final class CoroutineStarter {
    /**
     * A throwable from building or starting the continuation resumes caller, not completion, with
     * the wrapped failure.
     */
    public static final void startCancellable(d_2<? super v_2> completion, final d_2<?> caller) {
        try {
            d_2 cont = p2.b_2.b(completion);
            f_2.c(cont, l_2.a(v_2.a), null, 2, null);
        } catch (Throwable error) {
            Object failure = l_2.a(m_2.a(error));
            caller.resumeWith(failure);
        }

    }

    /**
     * Same as startCancellable, but the block is bound to receiver, and a failure while starting
     * resumes completion itself.
     */
    public static final <R, T> void startWithReceiver(p_2<? super R, ? super d_2<? super T>, ? extends Object> block, R receiver, d_2<? super T> completion, v2.l_2<? super Throwable, v_2> onCancellation) {
        try {
            d_2 cont = p2.b_2.b(p2.b_2.a(block, receiver, completion));
            f_2.b(cont, l_2.a(v_2.a), onCancellation);
        } catch (Throwable error) {
            Object failure = l_2.a(m_2.a(error));
            completion.resumeWith(failure);
        }

    }

    /**
     * Bit 4 of mask means onCancellation was not supplied and is replaced by null; marker is never
     * read.
     */
    public static void startWithReceiverDefault(p_2 block, Object receiver, d_2 completion, v2.l_2 onCancellation, int mask, Object marker) {
        if ((mask & 4) != 0) {
            onCancellation = null;
        }

        startWithReceiver(block, receiver, completion, onCancellation);
    }
}
