/*
 * Declares no members of its own; it offers the same two listener methods under another type.
 */
package async;

public interface LifecycleHooks extends LifecycleCallbacks {
}
