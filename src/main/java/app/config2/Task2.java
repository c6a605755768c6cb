/*
 * A callback with no arguments and no result, which TaskQueue accepts for scheduling.
 */
package app.config2;

public interface Task2 {
    void run();
}
