/*
 * Keeps one static ThreadLocal of Calendar2, so each thread stores and reads its own value; the
 * private constructor leaves INSTANCE as the only instance.
 */
package app.context;

import app.datetime.Calendar2;

public final class ThreadContext {
    public static final ThreadContext INSTANCE = new ThreadContext();

    public final static ThreadLocal<Calendar2> context = new ThreadLocal<Calendar2>();

    private ThreadContext() {
        //restrict creating instances of the class
    }

    public static ThreadLocal<Calendar2> getContext() {
        return context;
    }
}
