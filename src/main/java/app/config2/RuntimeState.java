package app.config2;

/**
 * A short description of the process state for error reports.
 */
public final class RuntimeState {
    private RuntimeState() {
    }

    /** Thread, memory and the error reporter's keys. */
    public static String snapshot() {
        Runtime rt = Runtime.getRuntime();
        long mb = 1024 * 1024;
        return "thread=" + Thread.currentThread().getName()
                + ", heapUsed=" + (rt.totalMemory() - rt.freeMemory()) / mb + "MB"
                + ", heapMax=" + rt.maxMemory() / mb + "MB"
                + ", keys=" + ErrorReporter.getKeys();
    }
}
