package rs.lib.mp.event;

/**
 * Receives what a dispatcher sends. A Java interface, so Kotlin listeners may take the argument
 * as nullable or not.
 */
public interface EventListener<T> {
    void onEvent(T e);
}
