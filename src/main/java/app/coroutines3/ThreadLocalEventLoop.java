package app.coroutines3;

/**
 * Gives each thread its own EventLoop, made on first use.
 */
public final class ThreadLocalEventLoop {
    public static final ThreadLocalEventLoop INSTANCE = new ThreadLocalEventLoop();

    private final ThreadLocal<EventLoop> loops = new ThreadLocal<EventLoop>();

    private ThreadLocalEventLoop() {
    }

    public EventLoop getEventLoop() {
        EventLoop loop = loops.get();
        if (loop == null) {
            loop = new EventLoop();
            loops.set(loop);
        }
        return loop;
    }
}
