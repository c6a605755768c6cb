/*
 * Abstract queue that accepts Task2 callbacks and reports whether it is idle.
 */
package app.config2;

public abstract class TaskQueue {
   public abstract void schedule(Task2 task);

   public abstract boolean isIdle();
}
