package app.config2;

/**
 * Code to run later, e.g. when the host has loaded.
 */
public interface MpRunnable extends Runnable, Task2 {
    @Override
    void run();
}
