package app.config2;

import kotlin.jvm.functions.Function0;

/**
 * An action that gives a result when invoked (Action&lt;Unit&gt; for a plain action). It is a
 * Kotlin function too, so a lambda can stand for it.
 */
public interface Action<R> extends Function0<R> {
    @Override
    R invoke();
}
