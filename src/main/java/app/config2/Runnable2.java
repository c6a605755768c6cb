package app.config2;

/**
 * Code to run later (on a thread controller, or after a step finished).
 */
public interface Runnable2 extends Runnable, Task2 {
    @Override
    void run();
}
