package app;

/**
 * App-wide frame timing.
 */
public class App {
    /**
     * Frames per second the landscape animations are made for (a 33 ms frame).
     */
    public static int targetFps = 30;
}
