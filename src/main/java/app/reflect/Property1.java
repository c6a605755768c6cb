/*
 * A receiver-based property, read through get or its getter, and also a one-argument Kotlin
 * function.
 */
package app.reflect;

import kotlin.jvm.functions.Function1;

public interface Property1<T, V> extends Invokable<V>, Function1<T, V> {

    Getter<T, V> getGetter();

    V get(T receiver);

    interface Getter<T, V> extends Function<V>, Function1<T, V> {}
}
