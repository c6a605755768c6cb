/*
 * Joins Property1 and Invokable and declares no further members.
 */
package app.reflect;

public interface Property2<T, V> extends Property1<T, V>, Invokable<V> {}
