/*
 * Callback that computes and returns one untyped result when run.
 */
package app.math;

public interface ResultTask {
    Object run();
}
