/*
 * A subtype of Callable that declares no members of its own.
 */
package app.reflect;

public interface Invokable<V> extends Callable<V> {}
