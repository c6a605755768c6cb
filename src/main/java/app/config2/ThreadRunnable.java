package app.config2;

/**
 * Code posted to a thread controller.
 */
public abstract class ThreadRunnable implements Runnable, Task2 {
    @Override
    public abstract void run();
}
